/*
 * First setup screen. A tap on the setup button hands control to the SetupManager through
 * onWelcomeDone, and a tap on the no-device text opens a shop page in a browser. setSetupManager
 * must be called before the setup button is tapped, because onClick calls the manager without a
 * null check.
 */
package com.calrorex.sensor.view.sensor.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    private SetupManager setupManager;

    public WelcomeFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_welcome_sensor, container, false);
        root.findViewById(R.id.button_setup).setOnClickListener(this);
        root.findViewById(R.id.text_view_no_calrorex).setOnClickListener(this);
        return root;
    }

    /**
     * Returns this so that creating the fragment and attaching its manager can be chained in one
     * expression.
     */
    public WelcomeFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Only two views register this listener, so every click other than the shop text is the
        // setup button.
        if (v.getId() == R.id.text_view_no_calrorex){
            Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
            openURL.setData(Uri.parse("https://shop.example/products/parking-sensor"));
            startActivity(openURL);
        } else {
            setupManager.onWelcomeDone();
        }
    }
}
