/*
 * Builds the fragment arrays for sensor setup and for sensor editing, wiring every fragment to the
 * same SetupManager. The setup array holds six steps, from the welcome screen to the finish step.
 * The edit array holds only the clearance editor.
 */
package com.calrorex.sensor.view.sensor.setup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.view.sensor.edit.ClearanceEditFragment;

public final class SetupFactory {

    private SetupFactory() {

    }

    public static Fragment[] getSetupFragments(SetupManager setupManager) {
        // Each setter returns its own fragment, so the array can be filled in one expression. The
        // array order is the order of the steps.
        Fragment[] fragments = {
                new WelcomeFragment().setSetupManager(setupManager),
                new InstallLocationFragment().setSetupManager(setupManager),
                new InstallInfoFragment().setSetupManager(setupManager),
                new ClearanceFragment().setSetupManager(setupManager),
                new SearchSensorFragment().setSetupManager(setupManager),
                new FinishFragment().setSetupManager(setupManager)
        };

        return fragments;
    }

    public static Fragment[] getEditFragments(SetupManager setupManager) {
        // Editing uses ClearanceEditFragment, which reports each change at once, rather than the
        // setup's ClearanceFragment with its next button.
        Fragment[] fragments = {
                new ClearanceEditFragment().setSetupManager(setupManager)
        };

        return fragments;
    }
}
