/*
 * Walks the user onto the camera's own Wi-Fi network and hands its SSID to the setup manager.
 * While resumed it listens to the scanner and the Wi-Fi controller. The first scan result matching
 * the camera SSID pattern gets one automatic connect attempt. Connection reports update the shown
 * SSID and enable Next only on a matching network. Having been on the camera network and then
 * landing elsewhere sends the host activity back a step.
 */
package com.calrorex.sensor.view.camera.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.WiFiScannerController;
import com.calrorex.sensor.controller.wifi.WifiController;
import com.calrorex.sensor.view.camera.AddCameraActivity;

import java.util.ArrayList;

public class ConnectCameraFragment extends Fragment implements
        View.OnClickListener,
        WiFiScannerController.WiFiScannerListener,
        WifiController.OnWiFiUpdateListener {

    /**
     * Required part of a camera SSID; isValidWifi also checks the total length.
     */
    private static final String CAMERA_SSID_NAME = "TYPE_S_1080P_BUC_";

    private ISetupManager setupManager;

    private Button buttonNext;
    private TextView textViewCurrentWifi;
    private String currentWifi;

    /**
     * Set only once, when the automatic connect is attempted, and never cleared, so each fragment
     * instance tries auto-connecting at most once.
     */
    private boolean isCameraWifiFound = false;
    /**
     * Records that the phone has been on the camera network, so a later switch to another network
     * can be treated as the user leaving it.
     */
    private boolean isCameraWifiConnected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_camera, container, false);

        view.findViewById(R.id.button_open_wifi).setOnClickListener(this);

        textViewCurrentWifi = view.findViewById(R.id.text_view_current_wifi);

        buttonNext = view.findViewById(R.id.button_next);
        buttonNext.setOnClickListener(this);

        return view;
    }

    /**
     * Returns this so SetupFactory can chain it at construction; when left null, onClick falls
     * back to the activity if it implements ISetupManager.
     */
    public ConnectCameraFragment setSetupManager(ISetupManager setupManager) {
        this.setupManager = setupManager;

        return this;
    }

    /**
     * The prefix is 17 characters, so a valid SSID holds it plus one or two more characters;
     * because contains is used, those extra characters may sit before or after it, e.g. one
     * leading character plus the prefix gives length 18 and passes.
     */
    private boolean isValidWifi(String wifi) {
        return (wifi.contains(CAMERA_SSID_NAME) &&
                    (wifi.length() == 19 || wifi.length() == 18));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so scan and connection callbacks reach the
        // fragment only while it is in the foreground.
        WiFiScannerController.getInstance().unregisterListener(this);
        WifiController.getInstance().unregisterWifiUpdateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        WiFiScannerController.getInstance().registerListener(this);
        WifiController.getInstance().registerWifiUpdateListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the current SSID directly because a network joined before this screen appeared
        // produces no connection callback here.
        onWifiRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onClick(View v) {
        // The manager may be unset if the fragment was recreated outside SetupFactory, so the
        // activity is used when it implements the interface; with neither, clicks do nothing.
        if (setupManager == null) {
            if (getActivity() instanceof ISetupManager) {
                setupManager = (ISetupManager) getActivity();
            }
        }
        if (setupManager == null) return;

        if (v.getId() == R.id.button_open_wifi) {
            setupManager.onConnectCameraRequested();
        } else if (v.getId() == R.id.button_next) {
            // Validity is checked again at click time rather than trusting the button state alone.
            if (isValidWifi(currentWifi)) {
                setupManager.onCameraWifiSelected(currentWifi);
            } else {
                Toast.makeText(getContext(), R.string.invalid_camera_wifi, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onWifiConnected(final String ssid) {
        currentWifi = ssid;
        textViewCurrentWifi.setText(currentWifi);

        // Enabling Next and setting the connected flag go together, so only a camera network arms
        // the leave-detection below.
        if (isValidWifi(currentWifi)) {
            buttonNext.setEnabled(true);
            isCameraWifiConnected = true;
        } else {
            buttonNext.setEnabled(false);

            // returned without sending camera wifi
            if (isCameraWifiConnected) {
                // Clearing the flag before onBack means one departure from the camera network
                // triggers only one back step.
                isCameraWifiConnected = false;
                ((AddCameraActivity) getActivity()).onBack();
            }
        }
    }

    /**
     * Disconnects are ignored; state changes only when a new connection is reported.
     */
    @Override
    public void onWifiDisconnected(String ssid) {

    }

    private void onWifiRefresh() {
        currentWifi = WifiController.getInstance().getCurrentSsid(getContext());
        textViewCurrentWifi.setText(currentWifi);

        buttonNext.setEnabled(isValidWifi(currentWifi));

        // Unlike onWifiConnected, this path sets the flag but never clears it or navigates back.
        if (isValidWifi(currentWifi)) {
            isCameraWifiConnected = true;
        }
    }

    @Override
    public void onDevicesFound(ArrayList<String> ssids, Boolean majorChanges) {
        // Camera wifi found quickly connect to it
        if (isCameraWifiFound) {
            return;
        }

        // Networks already joined are skipped. Within one batch only the first matching SSID is
        // tried.
        for (String scanResult : ssids) {
            if (WifiController.getInstance().isConnectedToWifi(getContext(), scanResult)) {
                continue;
            }

            // The found flag is set before connecting, so later scan batches return early even if
            // this attempt does not succeed.
            if (isValidWifi(scanResult)) {

                isCameraWifiFound = true;
                WifiController.getInstance().connectToWifi(getContext(), scanResult);
                break;
            }
        }
    }
}
