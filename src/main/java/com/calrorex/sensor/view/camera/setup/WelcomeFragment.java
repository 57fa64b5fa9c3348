/*
 * First step of the camera setup: the setup button reports onWelcomeDone to the setup manager, and
 * the second text view opens a product web page in the browser for users who have no camera yet.
 */
package com.calrorex.sensor.view.camera.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    private ISetupManager setupManager;

    /**
     * Returns this so SetupFactory can chain it; when null, onClick falls back to the activity.
     */
    public WelcomeFragment setSetupManager(ISetupManager setupManager) {
        this.setupManager = setupManager;

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_camera, container, false);

        view.findViewById(R.id.button_setup).setOnClickListener(this);
        view.findViewById(R.id.text_view_no_calrorex).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_setup) {
            // Used when the fragment was recreated without the setter; without a manager the click
            // is ignored.
            if (setupManager == null) {
                if (getActivity() instanceof ISetupManager) {
                    setupManager = (ISetupManager) getActivity();
                }
            }
            if (setupManager == null) return;

            setupManager.onWelcomeDone();
        } else if (view.getId() == R.id.text_view_no_calrorex) {
            // An ACTION_VIEW intent with an https URI, handled by whatever app opens web links.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/products/100-smart-wireless-backup-camera")));
        }
    }
}
