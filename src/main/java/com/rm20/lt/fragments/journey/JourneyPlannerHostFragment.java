/*
 * Hosts the journey planner as a three-page ViewPager: saved plans at page 0, the request form at
 * page 1 and results at page 2. The three child fragments are created once per host and kept when
 * the view is rebuilt. Other code drives the host through showPlan, showResults and showLocation,
 * which hand data to the matching child and switch pages. The options menu forwards swap, reset,
 * save and preferences actions to the form, the saved-plans page or a preferences dialog. A plan
 * id passed in the arguments under "PlanID" is forwarded to the saved-plans page once the view
 * exists.
 */
package com.rm20.lt.fragments.journey;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.interop.TJourneyRequest;
import com.rm20.lt.interop.TJourneyResponse;
import com.toson.londontransportfree.R;

import java.util.ArrayList;

public class JourneyPlannerHostFragment extends BaseDialogFragment {
    /**
     * Timer(true) runs its thread as a daemon, so that thread alone does not keep the JVM from
     * exiting.
     */
    static final java.util.Timer scheduler = new java.util.Timer(true);
    /**
     * The child pages are final fields, so the adapter and every caller refer to the same
     * instances for the host's whole life.
     */
    private final JourneyPlannerFragment formFragment = new JourneyPlannerFragment();
    private final JourneyResultsFragment resultsFragment = new JourneyResultsFragment();
    private final SavedPlansFragment savedPlansFragment = new SavedPlansFragment();

    private ViewPager pager;
    private DrawerLayout drawerLayout;

    private PlannerPagerAdapter pagerAdapter;
    /**
     * Forwards the "PlanID" argument to the saved-plans page only when visible is true. A missing
     * key gives null, which openPlan stores as pending and which that page's onViewCreated then
     * skips as empty.
     */
    private void restorePlan(Bundle args,boolean visible) {

        if(args!=null && visible) {
            String planId=args.getString("PlanID");
            savedPlansFragment.openPlan(planId);
        }
    }
    /**
     * Loads the request into the form and slides to page 1; with immediatePlan set, the form also
     * starts planning before the switch. pager is used unchecked here, so the view must exist.
     */
    public void showPlan(TJourneyRequest plan,boolean immediatePlan) {
        formFragment.setRequest(plan);
        if(immediatePlan) formFragment.planJourney();
        pager.setCurrentItem(1,true);
    }

    /**
     * The response is passed to the results page even without a view; only the switch to page 2
     * waits for pager.
     */
    public void showResults(TJourneyResponse response) {
        Logger.logDebug(response.title);
        resultsFragment.showResponse(response,true);
        if(pager!=null) pager.setCurrentItem(2);
    }

    public void showLocation(String title, DBPoint location) {
        if(pager!=null && pagerAdapter!=null) {
            pager.setCurrentItem(1);
        }
        formFragment.setLocation(title,location);
    }

    /**
     * Returns true after moving to the form page when another page is showing, and false when the
     * form is already current.
     */
    @Override
    public boolean isFullScreen() {
        // Go back to the planner page first
        if(pager.getCurrentItem()!=1) {
            pager.setCurrentItem(1);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.jp,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jp, container, false);
    }

    @Override
    public void onDestroyView() {
        drawerLayout=null;
        pager=null;
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()) {
            case R.id.miSwapLocations:
                pager.setCurrentItem(1);
                formFragment.swapLocations();
                return true;
            case R.id.miReset:
                formFragment.setRequest(null);
                return true;
            case R.id.miSavePlan:
                savedPlansFragment.showSavePlanDialog(formFragment.request);
                formFragment.scheduleSave();
                return true;
            case R.id.miOptions:
                new JourneyPreferencesDialog().show(getChildFragmentManager(),"jp_prefs");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        drawerLayout = view.findViewById(R.id.drawer_layout_right);
        pager=view.findViewById(R.id.pager);

        // The adapter is built only once, so a rebuilt view reuses it. The order of the
        // addFragment calls fixes the page indices 0, 1 and 2 used elsewhere in this class.
        if(pagerAdapter==null) {
            pagerAdapter = new PlannerPagerAdapter(getChildFragmentManager());
            pagerAdapter.addFragment(savedPlansFragment);
            pagerAdapter.addFragment(formFragment);
            pagerAdapter.addFragment(resultsFragment);
        }

        pager.setAdapter(pagerAdapter);
        // A limit of 3 covers all three pages, so no page is destroyed when the user swipes away
        // from it.
        pager.setOffscreenPageLimit(3);
        // Stays on page 0 only when the stored default screen is "plans"; the fallback "planner"
        // and any other value open the form.
        if(!TextUtils.equals(LTApp.preferences.getDefaultJPScreen("planner"),"plans")) {
            pager.setCurrentItem(1,false);
        }

        // Keeps the right drawer shut and stops the user from swiping it open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        setTitle("Journey Planner");
        setIconChar('\ue007');
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated and passes visible as true, so a plan id set before the
        // view existed is handed over now.
        restorePlan(getArguments(),true);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Before the fragment is shown, isVisible() is false, so arguments set early wait until
        // onViewCreated.
        restorePlan(args,isVisible());
    }

    private class PlannerPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private final ArrayList<BaseDialogFragment> fragments;

        PlannerPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments=new ArrayList<>();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).getTabTitle().toUpperCase();
        }

        void addFragment(BaseDialogFragment f) {
            this.fragments.add(f);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
