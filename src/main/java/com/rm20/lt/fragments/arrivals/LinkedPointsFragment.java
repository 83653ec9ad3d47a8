/*
 * Shows the points linked to the parent PointFragment's point in a list. On the first view
 * creation it builds the adapter and queries the database for linked points by group id,
 * journey-planner reference and naptan id. The query runs on an io thread and is delivered on the
 * main thread to accept. Later view recreations reattach the same adapter without querying again.
 * Tapping a point opens it through the activity.
 */
package com.rm20.lt.fragments.arrivals;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.DBPointAdapter;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.database.entities.DBPoint;
import com.toson.londontransportfree.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LinkedPointsFragment extends TrackerDetailFragment implements Consumer<List<DBPoint>> {
    private DBPointAdapter pointAdapter;

    /**
     * Runs on the main thread because of observeOn below; the whole point list is replaced and the
     * whole list redrawn.
     */
    @Override public void accept(List<DBPoint> dbPoints) {
        pointAdapter.setPoints(dbPoints);
        pointAdapter.notifyDataSetChanged();
    }

    @Override public String getTabTitle() { return "Linked Points"; }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rv, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter doubles as a run-once flag: the query is issued only for a new fragment
        // instance, and a recreated view reuses the adapter's points.
        if (pointAdapter == null) {
            pointAdapter = new DBPointAdapter(activity,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, LTApp.displayMetrics)) {
                @Override public void onPointClick(DBPoint point) {
                    activity.openPoint(point);
                }
            };

            // The cast requires this tab to be hosted by a PointFragment; its point was already
            // deserialized in that fragment's onCreate.
            DBPoint dbPoint = ((PointFragment) getParentFragment()).point;
            activity.addDisposable(activity.database.findLinkedPoints(dbPoint.groupId, dbPoint.jpReference, dbPoint.naptanId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this, Logger.errorHandler));
        }

        ((RecyclerView)view.findViewById(R.id.rv)).setAdapter(pointAdapter);
    }
}
