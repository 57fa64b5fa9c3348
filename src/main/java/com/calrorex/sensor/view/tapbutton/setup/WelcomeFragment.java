package com.calrorex.sensor.view.tapbutton.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;

/**
 * First screen in the setup process of a new Tap Button. Here, the user is presented with the
 * introductory view and information related to the button connection procedure.
 */

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    private SetupManager setupManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_tap_button, container, false);


        rootView.findViewById(R.id.button_setup).setOnClickListener(this);

        return rootView;
    }

    /**
     * Returns this so the factory can chain it onto construction. It must be set before the button
     * can be clicked.
     */
    public WelcomeFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;

        return this;
    }

    @Override
    public void onClick(View view) {
        // Leaves advancing to the next page to the setup manager; this fragment holds no state of
        // its own.
        setupManager.onWelcomeDone();
    }
}
