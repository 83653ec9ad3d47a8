package com.rm20.lt.fragments.arrivals;

import com.rm20.lt.fragments.BaseDialogFragment;

/**
 * Base of PointFragment and of its tabs; PointFragment.newFragmentInstance creates them with the
 * point as their "dbp" argument.
 */
public class TrackerDetailFragment extends BaseDialogFragment {
}
