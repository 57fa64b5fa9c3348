package com.calrorex.sensor.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Pushes sub-screens into a container so that back or Up returns to the previous one.
 */
public class FragmentNavigator {

    private final FragmentManager fragmentManager;

    public FragmentNavigator(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Replaces the container's fragment and records the step under tag on the back stack.
     */
    public void pushFragmentWithBackstack(int containerId, Fragment fragment, String tag) {
        // The tag names both the fragment and the back stack entry. commit() runs later, so the
        // fragment cannot be found by tag right away, and it throws if the activity state is
        // already saved.
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
