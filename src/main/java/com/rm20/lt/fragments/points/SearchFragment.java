/*
 * Lists the points whose search index matches a text query, with distances from the supplied
 * location. The query comes from the fragment arguments when the view is created, and later from
 * each submit in the toolbar search box. Both paths run through applyArguments, which stores the
 * query, sets the title and icon and starts a load. Loading waits for that call, because automatic
 * loading on view creation is turned off.
 */
package com.rm20.lt.fragments.points;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;
import com.toson.londontransportfree.R;

import java.util.List;

public class SearchFragment extends PointListFragment {

    private String query;
    /**
     * Built from query by applyQuery and kept only while query is non-empty; queryPoints reads it
     * only in that case.
     */
    private String filter;

    /**
     * Stores the raw query and derives the lowercase search filter. An empty query returns early
     * and leaves the filter unchanged, but queryPoints then returns null without reading it.
     */
    private void applyQuery(String text){
        query = text;
        if(TextUtils.isEmpty(text)){
            return;
        }
        // For example "Bank and Monument" becomes "bank monument", which queryPoints sends as
        // "*bank monument*". " and " is replaced only with a space on each side, so "andover" is
        // left as it is.
        filter = text.toLowerCase().replace(" and ", " ");
    }

    @Override
    protected List<DBPoint> queryPoints(PlaceDao dao, Location place) {
        if(TextUtils.isEmpty(query)){
            // An empty or unset query gives null and no database call.
            return null;
        }
        List<DBPoint> l = dao.searchIndex("*" + filter + "*");
        l = DBPoint.loadDistances(l, place);
        return l;
    }

    @Override
    public boolean loadOnViewCreated() { return false; }

    @Override
    public boolean usesGps() { return false; }

    public void applyArguments(Bundle args){
        // Null arguments leave any earlier query as it was, so the title and the reload below use
        // the previous search.
        if(args != null){
            applyQuery(args.getString("QUERY", ""));
        }
        setTitle(query);
        setIconChar('\ue005');
        load();
    }


    /**
     * The search box runs the query it is given, in place of filtering the shown rows.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        SearchView view = (SearchView) menu.findItem(R.id.search).getActionView();
        view.setQueryHint("Search...");
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true marks typing as handled, so the list does not change until the
                // text is submitted.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submit builds the same bundle shape as the fragment arguments, so a typed
                // search follows exactly the path of an opening search.
                Bundle args = new Bundle();
                args.putString("QUERY", s);
                applyArguments(args);
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyArguments(getArguments());
    }

}
