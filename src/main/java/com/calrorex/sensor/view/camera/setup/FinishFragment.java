/*
 * Final step of the camera setup: inflates the finish layout and, once startSetup is called, waits
 * three seconds on the main thread, then passes the setup manager's current camera back to
 * onFinishSetup.
 */
package com.calrorex.sensor.view.camera.setup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.model.CalrorexCamera;

public class FinishFragment extends Fragment {

    private ISetupManager setupManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_camera, container, false);
    }

    /**
     * Nothing in this fragment calls this, so the host must trigger it; without a manager from the
     * setter or the activity, nothing is scheduled.
     */
    public void startSetup() {
        if (setupManager == null) {
            if (getActivity() instanceof ISetupManager) {
                setupManager = (ISetupManager) getActivity();
            }
        }
        if (setupManager == null) return;

        // The 3000 ms delayed task is never cancelled, so it runs even if the step is left during
        // the wait.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                CalrorexCamera calrorexCamera = setupManager.getCurrentCamera();
                setupManager.onFinishSetup(calrorexCamera);
            }
        }, 3000);
    }

    public FinishFragment setSetupManager(ISetupManager setupManager) {
        this.setupManager = setupManager;

        return this;
    }
}
