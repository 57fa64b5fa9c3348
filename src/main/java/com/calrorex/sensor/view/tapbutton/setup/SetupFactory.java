package com.calrorex.sensor.view.tapbutton.setup;

import androidx.fragment.app.Fragment;

/**
 * Factory for initializing the fragments to be used by the Setup Page.
 */
public final class SetupFactory {
    /**
     * Static-only factory; not meant to be instantiated.
     */
    private SetupFactory() {
    }

    /**
     * Creates and initializes the fragments to be used in the Tap Button setup, setting
     * the same SetupManager object in all the fragments.
     * The last fragment finalizes the setup.
     */
    public static Fragment[] getSetupFragments(SetupManager setupManager) {

        // Order defines the setup steps: welcome, search, finish. Callers index into this array,
        // so reordering changes the flow.
        Fragment[] result = new Fragment[]{
                new WelcomeFragment().setSetupManager(setupManager),
                new SearchTapButtonFragment().setSetupManager(setupManager),
                new FinishFragmentTap().setSetupManager(setupManager)
        };

        return result;
    }
}
