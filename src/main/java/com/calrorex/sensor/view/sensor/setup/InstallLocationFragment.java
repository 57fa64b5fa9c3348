/*
 * A setup step where the user picks FRONT or BACK by tapping one of two cards, and the choice is
 * passed to SetupManager. Before the cards are shown, each stored sensor greys out and disables
 * the card for the location it uses. This means a location already taken cannot be picked again.
 */
package com.calrorex.sensor.view.sensor.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.InstallLocation;

import java.util.List;

public class InstallLocationFragment extends Fragment implements View.OnClickListener {

    private SetupManager setupManager;

    public InstallLocationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_install_location, container, false);

        CardView cardViewFront = view.findViewById(R.id.card_view_front);
        cardViewFront.setOnClickListener(this);

        CardView cardViewBack = view.findViewById(R.id.card_view_back);
        cardViewBack.setOnClickListener(this);

        // Fade out used locations
        List<CalrorexSensor> sensors = CalrorexSensorDAO.getInstance().getCalrorexSensors();
        // Any location other than FRONT disables the back card. For example, one stored sensor at
        // FRONT and one at BACK disable both cards, leaving nothing to tap.
        for (CalrorexSensor sensor : sensors) {
            if (sensor.getInstallLocation() == InstallLocation.FRONT) {
                cardViewFront.setAlpha(0.5f);
                cardViewFront.setEnabled(false);
            } else {
                cardViewBack.setAlpha(0.5f);
                cardViewBack.setEnabled(false);
            }
        }

        return view;
    }

    public InstallLocationFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id. A click from any other view is ignored.
        if (v.getId() == R.id.card_view_front) {
            setupManager.onInstallLocationSelected(InstallLocation.FRONT);
        } else if (v.getId() == R.id.card_view_back) {
            setupManager.onInstallLocationSelected(InstallLocation.BACK);
        }
    }
}
