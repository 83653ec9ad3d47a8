/*
 * Base class for screens that show a list of points with a swipe-to-refresh spinner, header,
 * footer, status alert and filter box. load gets rows either from a subclass's createSource Single
 * or by running queryPoints on an io thread. It sorts them on the main thread and passes them to
 * onResults, which fills the adapter or holds them until the view exists. The adapter outlives the
 * view, so values set beforehand (points, highlighted ids, header, footer, status) are kept in
 * fields and applied again in onViewCreated.
 */
package com.rm20.lt.fragments.points;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jay.widget.StickyHeadersLinearLayoutManager;
import com.rm20.lt.DBPointAdapter;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.MapData;
import com.rm20.lt.controls.AlertView;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.interop.TStatusEntry;
import com.toson.londontransportfree.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class PointListFragment extends BaseDialogFragment implements io.reactivex.functions.Consumer<List<DBPoint>> {

	/**
	 * load emits this shared value whenever queryPoints returns null, so every such query yields
	 * the same empty list.
	 */
	private final static ArrayList<DBPoint> emptyPoints = new ArrayList<>();
	private String sortOrder = "DISTANCE";
	// control
	private boolean loading;
	private boolean waitForGps;
	private TextView headerView;
	private String headerText;
	private LinearLayout hintView;
	private TextView footerView;
	private String footerText;
	private AlertView alertView;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private io.reactivex.disposables.Disposable disposable;
	private Runnable timeoutRunnable;
	/**
	 * The flag is static, so a request affects every instance. onViewCreated reads it when a view
	 * is recreated around an existing adapter.
	 */
	private static boolean refreshRequested;
	DBPointAdapter adapter;
	private List<DBPoint> pendingPoints;
	private List<String> pendingHighlightedIds;
	MapData mapData;
	private TStatusEntry status;
	/**
	 * A failed load still goes through onResults, so the spinner stops and loading resets. Because
	 * the points are null, the adapter keeps its current rows.
	 */
	private io.reactivex.functions.Consumer<Throwable> errorHandler = e -> {
		Logger.logError("rx", e);
		onResults(null);
	};

	public static void requestRefresh() {
		refreshRequested = true;
	}

	protected abstract List<DBPoint> queryPoints(PlaceDao database, Location location);

	private void showLoading() {
		loading = true;
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(true);
			// This is set only when the view exists. Waiting for a fix also needs the subclass to
			// use GPS and the waitforgps preference to be on.
			waitForGps = usesGps() && LTApp.preferences.getBooleanPreference("waitforgps");
		}
	}

	void setHeader(String text) {
		// The text is stored so onViewCreated can apply it again. The view change is posted to the
		// UI thread because subclasses call this from queryPoints on a background thread, and
		// empty text hides the view.
		headerText = text;
		if (headerView != null && activity != null) activity.runOnUiThread(() -> {
			headerView.setText(text);
			headerView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		});
	}

	void setFooter(String text) {
		footerText = text;
		if (footerView != null && activity != null) activity.runOnUiThread(() -> {
			footerView.setText(text);
			footerView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		});
	}

	/**
	 * The default null makes load fall back to queryPoints. A subclass may instead return a ready
	 * Single, which load calls with a null location.
	 */
	public io.reactivex.Single<List<DBPoint>> createSource(PlaceDao database, Location location) {
		return null;
	}

	public void showStatus(Activity activity, TStatusEntry status) {
		if (activity != null)
			activity.runOnUiThread(() -> alertView.setStatus(status));
		this.status = status;
	}

	public List<DBPoint> sortResults(List<DBPoint> points) {
		sortPoints(points, sortOrder);
		return points;
	}

	/**
	 * Distances are measured from the given coordinates rather than from the user, and the list is
	 * then sorted with DBPoint.distanceComparator. A null list is returned unchanged.
	 */
	public List<DBPoint> withDistances(List<DBPoint> points, double lat, double lng) {
		if (points == null)
			return points;
		DBPoint.loadDistances(points, lat, lng);
		Collections.sort(points, DBPoint.distanceComparator);
		return points;
	}

	@Override
	public void accept(List<DBPoint> points) {
		onResults(points);
	}

	void onResults(List<DBPoint> points) {
		if (disposable != null && !disposable.isDisposed()) disposable.dispose();
		if (refreshLayout != null && timeoutRunnable != null) refreshLayout.removeCallbacks(timeoutRunnable);
		timeoutRunnable = null;
		if (refreshLayout != null) refreshLayout.setRefreshing(false);
		loading = false;

		// Points that arrive before the adapter exists, and null results, go to pendingPoints,
		// which onViewCreated applies.
		if (adapter != null && points != null)
			adapter.setPoints(points);
		else
			pendingPoints = points;
		onLoaded();
	}

	void onLoaded() {}

	@Override
	public void onPrepare() {
		load();
	}

	boolean isRefreshable() {
		return true;
	}

	boolean isSortable() {
		return true;
	}

	void load() {
		// A second call while a load is still running is ignored.
		if (loading || activity == null)
			return;
		loading = true;
		io.reactivex.Single<List<DBPoint>> source =
			createSource(activity.database, null);
		if (source == null)
			source = io.reactivex.Maybe.<List<DBPoint>>fromCallable(() -> {
				if (activity == null) return null;
				return queryPoints(activity.database, currentLocation());
			})
				.toSingle(emptyPoints);

		if (source != null) {
			// showLoading must run before subscribing, because it sets waitForGps, which the
			// callable reads through currentLocation.
			showLoading();
			// The query runs on the io scheduler, while sorting and onResults run on the main
			// thread. The activity receives the subscription so it can dispose of it.
			io.reactivex.disposables.Disposable subscription = source
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(points -> sortResults(points))
				.subscribe(this, errorHandler);
			if (activity != null)
				activity.addDisposable(subscription);
		}
	}

	Location currentLocation() {
		// This is called from load's callable on the io thread, so calling awaitLocation(10000L)
		// does not run on the UI thread.
		if (waitForGps)
			return activity.locationTracker.awaitLocation(10000L);
		else
			return activity.locationTracker.getLastLocation();
	}

	void setHighlightedIds(List<String> ids) {
		if (adapter != null)
			adapter.setHighlightedIds(ids);
		else
			pendingHighlightedIds = ids;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dbps, menu);
		if (!isSortable())
			menu.removeItem(R.id.miSort);
		if (!isRefreshable())
			menu.removeItem(R.id.miRefresh);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_points, container, false);
	}

	public void onDestroyView() {
		if (disposable != null && !disposable.isDisposed())
			disposable.dispose();
		headerView = null;
		footerView = null;
		alertView = null;
		// The adapter is kept for the next view, so it is detached here rather than discarded.
		recyclerView.setAdapter(null);
		recyclerView = null;
		refreshLayout = null;
		hintView = null;
		super.onDestroyView();
	}

	/**
	 * Only RouteFragment.queryPoints assigns mapData.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.miLoadOnMap: {
				activity.showMap(mapData, adapter.getAllPoints());
				return true;
			}
			case R.id.miRefresh: {
				load();
				return true;
			}
			case R.id.miSortName: {
				applySort("NAME");
				return true;
			}
			case R.id.miSortDistance: {
				applySort("DISTANCE");
				return true;
			}
			case R.id.miSortType: {
				applySort("TYPE");
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		if (disposable != null && !disposable.isDisposed())
			disposable.dispose();
		super.onPause();
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.search);
		if (item == null)
			return;

		SearchView view = (SearchView) item.getActionView();
		if (view == null)
			return;
		view.setQueryHint("Filter...");
		view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {
				// Typing filters the adapter's rows. Submit returns false so the search view
				// handles it in its usual way.
				adapter.setSearchText(s);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}
		});
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		recyclerView = view.findViewById(R.id.rvPoints);
		refreshLayout = view.findViewById(R.id.srl);
		alertView = view.findViewById(R.id.avAlert);
		showStatus(getActivity(), status);

		headerView = view.findViewById(R.id.tvHeader);
		setHeader(headerText);

		footerView = view.findViewById(R.id.tvFooter);
		setFooter(footerText);

		// The first pull also removes the hint and records dbpprompt so the hint is not shown
		// again. On non-refreshable screens the pull only stops the spinner.
		refreshLayout.setOnRefreshListener(() -> {
			if (hintView != null) {
				LTApp.preferences.setHas("dbpprompt");
				((ViewGroup) hintView.getParent()).removeView(hintView);
				hintView = null;
			}
			if (isRefreshable())
				load();
			else if (refreshLayout != null)
				refreshLayout.setRefreshing(false);
		});
		if (!isRefreshable())
			refreshLayout.setEnabled(false);
		// The hint is shown only while dbpprompt is unset and pull-to-refresh is enabled.
		if (LTApp.preferences.not("dbpprompt") && refreshLayout != null && refreshLayout.isEnabled()) {
			ViewStub stub = view.findViewById(R.id.vsHint);
			hintView = (LinearLayout) stub.inflate();
		}

		if (adapter == null) {
			// 4 dp converted to pixels with the display metrics, for example 8.0 px at a density
			// of 2.0.
			adapter = new DBPointAdapter(activity, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, LTApp.displayMetrics));
			if (pendingHighlightedIds != null)
				adapter.setHighlightedIds(pendingHighlightedIds);
			pendingHighlightedIds = null;

			if (loadOnViewCreated())
				load();

		} else if (refreshRequested) {
			load();
		}
		if (pendingPoints != null) {
			adapter.setPoints(pendingPoints);
			pendingPoints = null;
		}
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new StickyHeadersLinearLayoutManager<>(view.getContext()));
		super.onViewCreated(view, savedInstanceState);
	}

	boolean loadOnViewCreated() {
		return true;
	}

	protected abstract boolean usesGps();

	private void sortPoints(List<DBPoint> points, String order) {
		// Unsortable screens, null lists and the NONE key keep the query's own order. A null
		// comparator from getComparator also leaves the order unchanged.
		if (!isSortable() || points == null || "NONE".equals(order)) return;

		sortOrder = order;

		Comparator<DBPoint> comparator = DBPoint.getComparator(order);
		if (comparator != null)
			Collections.sort(points, comparator);
	}

	private void applySort(String order) {
		if (!isSortable()) return;
		sortOrder = order;
		// The key is also stored for later loads, and the adapter receives it for the rows it
		// already holds.
		adapter.setSortKey(order);
	}
}
