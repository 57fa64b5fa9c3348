/*
 * A setup step that shows installation instructions and tells SetupManager when the next button is
 * pressed.
 */
package com.calrorex.sensor.view.sensor.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;

public class InstallInfoFragment extends Fragment implements View.OnClickListener {

    private SetupManager setupManager;

    public InstallInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_install_info, container, false);

        // The next button is the only view wired to this listener.
        view.findViewById(R.id.button_next).setOnClickListener(this);

        return view;
    }

    public InstallInfoFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onClick(View v) {
        // No value is passed on; the call only moves the setup forward.
        setupManager.onInstallInfoDone();
    }
}
