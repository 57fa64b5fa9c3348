/*
 * Shows a live RTSP stream from the first stored camera by walking a connection chain. If the
 * phone is already on the camera's Wi-Fi, the player starts at once. Otherwise a BLE scan and a
 * Wi-Fi scan run side by side. A Bluetooth connect to the camera's address leads to a connect to
 * its SSID, and a confirmed connect to that SSID starts the player. Each delayed step is a
 * Runnable posted on one main-looper handler and kept in a field so stopRunnables can cancel it.
 * onStart registers the controller listeners and starts the chain, and onStop unregisters them and
 * tears the player down. A drag handle also resizes the distance image and saves its height in
 * preferences.
 */
package com.calrorex.sensor.view.camera;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.asha.vrlib.MDVRLibrary;
import com.calrorex.sensor.AppPreference;
import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.WiFiScannerController;
import com.calrorex.sensor.controller.bluetooth.CameraBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.wifi.WifiController;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexCamera;
import com.calrorex.sensor.utils.BluetoothUtils;
import com.calrorex.sensor.utils.WifiUtils;
import com.zenlavik.player.fnplayerlib.FN360Player.FNVRVideoView;
import com.zenlavik.player.fnplayerlib.FN360Player.OnFN360PlayerListener;

import java.util.ArrayList;

/**
 * The listener interfaces let callbacks from the singleton scanner, Bluetooth and Wi-Fi
 * controllers move the fragment from one step of the connection chain to the next.
 */
public class CameraFragment extends Fragment implements DialogInterface.OnClickListener,
        BLEScannerController.BLEScannerListener,
        CameraBluetoothController.OnDeviceUpdatedListener,
        WifiController.OnWiFiUpdateListener, WiFiScannerController.WiFiScannerListener, View.OnClickListener {

    private final static String TAG = "CAMERA_VIEW";

    /**
     * Because this flag is static, it is shared by all instances and outlives a recreated
     * fragment. The add-camera dialog is therefore shown at most once while the process lives.
     */
    private static boolean dialogShown = false;

    /**
     * Delay before a play attempt once the camera Wi-Fi is known to be connected. The player
     * watchdog also uses it when it restarts the player.
     */
    private final static int PLAY_VIDEO_INITIAL_MS = 500;
    /**
     * Longer delay used before retrying after the player reports completion or an error.
     */
    private final static int PLAY_VIDEO_RETRY_MS = 4000;
    private final static int PLAY_VIDEO_MS = 500;
    /**
     * Time allowed for the Bluetooth connect callback to arrive before the attempt is dropped and
     * BLE scanning resumes.
     */
    private final static int BT_VERIFY_MS = 4 * 1000; // 4s
    private final static int CONNECT_WIFI_MS = 1 * 1000; // 1s
    /**
     * If onPlaying does not arrive within this window after play(), the watchdog tears the player
     * down and schedules a new start.
     */
    private final static int PLAY_VIDEO_VERIFY_MS = 4 * 1000; // 4s
    private final static int WIFI_RESCAN_MS = 3 * 1000; // 3s

    private LinearLayout videoLayout;
    private FNVRVideoView fnvrVideoView;
    private View loadingView;
    private ImageView imageViewDistance;
    private TextView textViewLoading;
    private CalrorexCamera currentCamera;

    /**
     * Blocks onDeviceFound from starting a second connect while one attempt is running. It is
     * cleared on disconnect, on failure, when info is received, or when the verify timeout fires.
     */
    private boolean cameraBTFound = false;
    /**
     * Set only by onCameraBTConnected and read by the verify runnable to decide whether the
     * attempt succeeded.
     */
    private boolean cameraBTConnected = false;
    private boolean wifiFound = false;
    /**
     * Each scheduler removes its previous runnable before posting a new one, so at most one step
     * of each kind is pending at a time.
     */
    private Runnable connectWifiRunnable;
    private Runnable playVideoRunnable;
    private Runnable scanWifiRunnable;
    private Runnable verifyBTConnectRunnable;
    private Runnable verifyPlayerRunnable;

    /**
     * Bound to the main looper, so every delayed step runs on the UI thread and may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private View view_resize;
    /**
     * Last touch y that was applied, used to work out how far the finger moved during a drag.
     */
    private float mPrevY;

    /**
     * These three values are passed in order as the minimum fps, the check interval and the
     * maximum low count to setTcpDropFrameParameters. The maximum low count is 10 * 30 = 300.
     */
    private static final int LOW_VFPS_MAX_COUNT = 10 * 30;
    private static final int MINIMUM_VFPS = 0;
    private static final int CHECK_STATUS_INTERVAL = 3;

    /**
     * Stops startPlayer(String) from starting a second stream. It is reset in onStart and in
     * stopPlayerAndRemoveViewLayout.
     */
    private boolean isPlaying;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera, container, false);
        videoLayout = v.findViewById(R.id.video_layout);

        loadingView = v.findViewById(R.id.progress_bar_loading);
        textViewLoading = v.findViewById(R.id.text_view_loading);
        imageViewDistance = v.findViewById(R.id.image_view_distance);
        view_resize = v.findViewById(R.id.view_resize);

        v.findViewById(R.id.image_view_settings).setOnClickListener(this);

        setLoadingStatus(R.string.searching_camera, true);

        // The default 0 means no drag has ever been saved, so the layout height stays as it is. A
        // saved height is applied 500 ms later on a new Handler tied to the calling (main) looper.
        int backupRangeSize = AppPreference.getInt("BACKUP_RANGE_SIZE", 0);
        if (backupRangeSize > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBackupRangeSize(backupRangeSize);
                }
            }, 500);
        }

        view_resize.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPrevY = 0;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        mPrevY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A delta is applied only when it exceeds 3 px, and mPrevY moves only
                        // then, so small moves add up. For example, with a prior y of 100, y=102
                        // changes nothing, while y=104 resizes by -4 and sets mPrevY to 104.
                        float diff = y - mPrevY;
                        if (Math.abs(diff) > 3) {
                            resizingBackupRange(diff);
                            mPrevY = y;
                        }
                        break;
                }
                // Consuming every event keeps the MOVE events coming after DOWN.
                return true;
            }
        });

        // Stored cameras are loaded only when the DAO cache is empty, so a loaded list is not read
        // again.
        if (CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty())
            CalrorexCameraDAO.getInstance().loadAll(getContext());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_camera);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Resets the chain state so that each stop/start cycle begins from scratch.
        isPlaying = false;
        cameraBTFound = false;
        wifiFound = false;

        // With Wi-Fi off, no listeners are registered and no step starts; only the settings dialog
        // is shown.
        if (!WifiUtils.isEnabled(getContext())) {
            WifiUtils.showSettingsDialog(getActivity(), false);
        } else {
            WifiController.getInstance().registerWifiUpdateListener(this);
            CameraBluetoothController.getInstance().registerDeviceUpdateListener(this);
            BLEScannerController.getInstance().registerListener(this);
            WiFiScannerController.getInstance().registerListener(this);

            // BLE scanning stays blocked until it is known to be needed, which is only when the
            // phone is not already on the camera Wi-Fi.
            stopScanBT();

            if (CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty()) {
                if (!dialogShown) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.title_add_camera);
                    builder.setMessage(R.string.message_add_camera);
                    builder.setPositiveButton(R.string.add_sensor, this);
                    builder.setNegativeButton(R.string.cancel, this);
                    builder.create().show();
                }
                // Set whether or not this call showed the dialog, so a later start with no cameras
                // shows nothing.
                dialogShown = true;

            } else {
                // Only the first stored camera is ever used. Later steps read currentCamera's SSID
                // and device id.
                currentCamera = CalrorexCameraDAO.getInstance().getCalrorexCameras().get(0);
                boolean isConnected = WifiController.getInstance().isConnectedToWifi(getContext(), currentCamera.getSsid());
                // When already connected, Bluetooth is skipped entirely. Otherwise the BLE scan
                // and the Wi-Fi scan run together, and whichever finds the camera first drives the
                // next step.
                if (isConnected) {
                    setLoadingStatus(R.string.starting_camera_stream, true);
                    startPlayer(currentCamera.getSsid(), PLAY_VIDEO_INITIAL_MS);
                } else {
                    startScanBT();
                    setLoadingStatus(R.string.searching_camera, true);
                    WiFiScannerController.getInstance().singleScan(getContext());
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending steps are cancelled before the teardown so that no delayed step can re-create
        // the player after the fragment stops.
        stopRunnables();
        stopPlayerAndRemoveViewLayout();

        WifiController.getInstance().unregisterWifiUpdateListener(this);
        CameraBluetoothController.getInstance().unregisterDeviceUpdateListener(this);
        BLEScannerController.getInstance().unregisterListener(this);
        WiFiScannerController.getInstance().unregisterListener(this);

        // The text id is ignored when loading is false.
        setLoadingStatus(-1, false);
    }

    /**
     * Every caller, including startPlayer and onDeviceFound, cancels all five kinds of step at
     * once. For example, a pending Wi-Fi rescan is dropped when the Bluetooth path or the player
     * takes over. Nulling the fields marks them as not pending.
     */
    private void stopRunnables() {
        if (connectWifiRunnable != null) {
            handler.removeCallbacks(connectWifiRunnable);
            connectWifiRunnable = null;
        }

        if (playVideoRunnable != null) {
            handler.removeCallbacks(playVideoRunnable);
            playVideoRunnable = null;
        }

        if (scanWifiRunnable != null) {
            handler.removeCallbacks(scanWifiRunnable);
            scanWifiRunnable = null;
        }

        if (verifyBTConnectRunnable != null) {
            handler.removeCallbacks(verifyBTConnectRunnable);
            verifyBTConnectRunnable = null;
        }

        if (verifyPlayerRunnable != null) {
            handler.removeCallbacks(verifyPlayerRunnable);
            verifyPlayerRunnable = null;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the distance image's layout space while loading, so the
     * screen does not shift.
     */
    public void setLoadingStatus(int textId, boolean loading) {
        if (loading) {
            loadingView.setVisibility(View.VISIBLE);
            imageViewDistance.setVisibility(View.INVISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            textViewLoading.setText(textId);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
            imageViewDistance.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.INVISIBLE);
            textViewLoading.setText("");
        }
    }

    /**
     * A downward drag (positive diff) shrinks the image and an upward drag grows it. For example,
     * a height of 300 with a diff of -10 gives 310.
     */
    private void resizingBackupRange(float diff) {
        int newHeight = imageViewDistance.getHeight() - (int) diff;
        setBackupRangeSize(newHeight);
    }

    private void setBackupRangeSize(int size) {
        // Sizes of 200 or below are neither applied nor saved. A drag that would give 150 leaves
        // the height and the preference unchanged.
        if (size > 200) {
            ViewGroup.LayoutParams ivParams = imageViewDistance.getLayoutParams();
            ivParams.height = size;
            imageViewDistance.setLayoutParams(ivParams);

            AppPreference.setInt("BACKUP_RANGE_SIZE", size);
        }
    }

    /**
     * Builds a TCP-mode RTSP view that fills videoLayout and has live decoding and black-view
     * frame dropping. Its boolean result is always true.
     */
    private boolean initFNVRVideoView() {
        fnvrVideoView = new FNVRVideoView(getContext(), FNVRVideoView.RTSP_MODE_TCP);

        int matchParent = FrameLayout.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(matchParent, matchParent);
        fnvrVideoView.setLayoutParams(layoutParams);
        fnvrVideoView.setBackground(getResources().getDrawable(R.color.cameraViewBackgroundColor));
        fnvrVideoView.setLiveDecoding(true);
        fnvrVideoView.setTcpVideoDropFrameWithBlackView(true);
        fnvrVideoView.setTcpDropFrameParameters(MINIMUM_VFPS, CHECK_STATUS_INTERVAL, LOW_VFPS_MAX_COUNT);

        videoLayout.addView(fnvrVideoView);
        // The projection and interactive modes are switched after the view has been added to the
        // layout.
        fnvrVideoView.getVRLibrary().switchProjectionMode(getActivity(), MDVRLibrary.PROJECTION_MODE_PLANE_FIT);
        fnvrVideoView.getVRLibrary().switchInteractiveMode(getActivity(), MDVRLibrary.INTERACTIVE_MODE_MOTION_WITH_TOUCH);
        return true;
    }

    private void stopPlayerAndRemoveViewLayout() {
        // Clearing isPlaying here lets the next startPlayer build a fresh view. The view is
        // removed from the layout before it is stopped and destroyed.
        isPlaying = false;
        Log.e(TAG, "Stop Player");
        if (videoLayout != null) {
            videoLayout.removeAllViews();
        }

        if (fnvrVideoView != null) {
            fnvrVideoView.stop();
            fnvrVideoView.destroy();
            fnvrVideoView = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The camera list is reloaded first, so the positive button opens AddCameraActivity only
        // if the list is still empty after the reload.
        CalrorexCameraDAO.getInstance().loadAll(getContext());
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty()) {
                    // Add New Camera
                    startActivity(new Intent(getContext(), AddCameraActivity.class));
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    private void startScanBT() {
        Log.d(TAG, "Start BT Scanning");
        // BlockBLEScanning is cleared before the scan starts, and stopScanBT sets it again before
        // stopping.
        BLEScannerController.getInstance().BlockBLEScanning = false;
        BLEScannerController.getInstance().startScan(getContext());
    }

    private void stopScanBT() {
        Log.d(TAG, "Stop BT Scanning");
        BLEScannerController.getInstance().BlockBLEScanning = true;
        BLEScannerController.getInstance().stopScan(getContext());
    }

    /**
     * Start connecting to the wi-fi hotspot (camera SSID) after a delay.
     */
    private void startConnectWifi(final String ssid, int delayMilis) {
        // Replacing a pending connect means that only the latest SSID and delay take effect.
        if (connectWifiRunnable != null) {
            handler.removeCallbacks(connectWifiRunnable);
            connectWifiRunnable = null;
        }

        connectWifiRunnable = new Runnable() {
            @Override
            public void run() {
                // The connection is checked again when the step runs, because it may have come up
                // during the delay. connectToWifi is called only when it has not.
                boolean isConnected = WifiController.getInstance().isConnectedToWifi(getContext(), ssid);
                if (!isConnected) {
                    Log.d(TAG, "Wifi: Connecting");
                    WifiController.getInstance().connectToWifi(getContext(), ssid);
                } else {
                    Log.d(TAG, "Wifi: Already connected");
                }
            }
        };

        handler.postDelayed(connectWifiRunnable, delayMilis);
    }

    /**
     * Scan for the hotspot again after a delay.
     */
    private void startScanWifi(int delayMilis) {
        // A not-found scan result schedules another scan, so this forms a 3 s scan loop. The loop
        // ends when the camera SSID is seen or when stopRunnables runs.
        if (scanWifiRunnable != null) {
            handler.removeCallbacks(scanWifiRunnable);
            scanWifiRunnable = null;
        }

        scanWifiRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "WifiL Start Wifi Scan");
                WiFiScannerController.getInstance().singleScan(getContext());
            }
        };

        handler.postDelayed(scanWifiRunnable, delayMilis);
    }

    /**
     * Does nothing while a stream is playing. Otherwise it creates the view if needed, plays the
     * fixed RTSP address and attaches the listener, and then arms the watchdog as the only pending
     * step.
     */
    public void startPlayer(String ssid) {
        if (isPlaying) {
            Log.d(TAG, "Player: Is Playing");
        } else {
            isPlaying = true;
            String url_timeshift = "rtsp://192.168.1.1:8554/live";

            if (fnvrVideoView == null) {
                Log.d(TAG, "Player: Initialise");
                initFNVRVideoView();
            } else {
                Log.d(TAG, "Player: Already initialised");
            }

            Log.d(TAG, "Player: Starting");
            fnvrVideoView.play(Uri.parse(url_timeshift));
            fnvrVideoView.setOnFN360PlayerListener(mOnFN360PlayerListener);
            // playVideoRunnable is already running at this point, so removing it only clears the
            // field. Other steps, such as a Wi-Fi rescan, are cancelled so they cannot disturb the
            // stream.
            stopRunnables();

            // The watchdog is cancelled by onPlaying through stopRunnables. Without onPlaying, the
            // cycle repeats about every 4.5 s (4000 ms watchdog plus 500 ms start delay) until the
            // stream plays.
            verifyPlayerRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Player: Restarting player");
                    stopRunnables();
                    stopPlayerAndRemoveViewLayout();
                    startPlayer(currentCamera.getSsid(), PLAY_VIDEO_INITIAL_MS);
                }
            };
            handler.postDelayed(verifyPlayerRunnable, PLAY_VIDEO_VERIFY_MS);
        }
    }

    /**
     * Start player after a delay.
     */
    public void startPlayer(final String ssid, int delayMilis) {
        if (playVideoRunnable != null) {
            handler.removeCallbacks(playVideoRunnable);
            playVideoRunnable = null;
        }

        playVideoRunnable = new Runnable() {
            @Override
            public void run() {
                startPlayer(ssid);
            }
        };

        handler.postDelayed(playVideoRunnable, delayMilis);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] data) {
        // Only one attempt runs at a time. A device counts as the camera only if its Bluetooth
        // address equals the camera's device id.
        if (cameraBTFound) {
            Log.d(TAG, "Bluetooth: Camera BT already found");
        } else if (currentCamera == null || !currentCamera.getDeviceId().equals(device.getAddress())) {
            // not our camera, ignore
        } else {
            cameraBTFound = true;
            // A new attempt: only its own connect callback may count as connected.
            cameraBTConnected = false;
            // Cancels pending steps, such as Wi-Fi rescans, so the Bluetooth path takes over. The
            // BLE scan itself keeps running until the connect callback arrives.
            stopRunnables();

            Log.d(TAG, "Bluetooth: device found: " + device.getName());
            setLoadingStatus(R.string.turning_camera_wifi_on, true);
            Log.d(TAG, "Bluetooth: connecting to: " + device.getName());
            CameraBluetoothController.getInstance().connectNewCameraBT(getContext(), device);

            // After 4 s without a connect callback, the found flag is cleared and scanning
            // restarts, so the next matching advertisement starts a new attempt.
            verifyBTConnectRunnable = new Runnable() {
                @Override
                public void run() {
                    if (cameraBTConnected) {
                        Log.d(TAG, "Bluetooth: Camera connected.");
                    } else {
                        Log.d(TAG, "Bluetooth: Camera not connected");
                        cameraBTFound = false;
                        startScanBT();
                    }
                }
            };
            handler.postDelayed(verifyBTConnectRunnable, BT_VERIFY_MS);
        }
    }

    @Override
    public void onCameraBTConnected(final String address) {
        Log.d(TAG, "Bluetooth: connected to: " + address);
        // The verify runnable reads this flag if it fires. Cancelling the runnable right after
        // setting the flag makes the success path final.
        cameraBTConnected = true;

        if (verifyBTConnectRunnable != null) {
            handler.removeCallbacks(verifyBTConnectRunnable);
            verifyBTConnectRunnable = null;
        }

        // Bluetooth is released and scanning stops, because the next step relies on the camera
        // Wi-Fi rather than Bluetooth.
        CameraBluetoothController.getInstance().disconnectAll();
        stopScanBT();

        // run on UIThread
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraBTFound = false;
                setLoadingStatus(R.string.searching_camera_wifi, true);
                startConnectWifi(currentCamera.getSsid(), CONNECT_WIFI_MS);
            }
        });
    }

    @Override
    public void onCameraBTDisconnected(String address) {
        // Clearing the flag lets a later scan result start a new attempt. A pending verify
        // runnable still fires and restarts the scan.
        cameraBTFound = false;
    }

    @Override
    public void onCameraBTConnectionFailed(String address) {
        cameraBTFound = false;
    }

    @Override
    public void onCameraBTInfoReceived(String address, DeviceInfo info) {
        // Receiving info also ends the attempt as far as this fragment is concerned.
        cameraBTFound = false;
    }

    @Override
    public void onWifiConnected(String ssid) {
        if (currentCamera == null) {
            // Ignore updates while no camera has been selected
            return;
        }
        Log.d(TAG, "Wifi: Connected: " + ssid);
        // A match stops pending steps and starts the stream after 500 ms. Any other network
        // resumes BLE scanning and rescans Wi-Fi in 3 s, because the camera is not yet reachable.
        if (currentCamera.getSsid().equals(ssid)) {
            stopRunnables();
            setLoadingStatus(R.string.starting_camera_stream, true);
            startPlayer(currentCamera.getSsid(), PLAY_VIDEO_INITIAL_MS);
        } else {
            startScanBT();
            startScanWifi(WIFI_RESCAN_MS);
        }
    }

    @Override
    public void onWifiDisconnected(String ssid) {
        // Only logged; no step is scheduled here.
        Log.i(TAG, "Wifi: disconnected: " + ssid);
    }

    @Override
    public void onDevicesFound(ArrayList<String> ssids, Boolean majorChanges) {
        if (currentCamera == null) {
            // Ignore scan results while no camera has been selected
            return;
        }

        // The result is recomputed from scratch for each scan, so a stale match from an earlier
        // scan is not carried over.
        wifiFound = false;
        for (String ssid : ssids) {
            if (ssid.equals(currentCamera.getSsid())) {
                wifiFound = true;
            }
        }

        // Seeing the SSID means the camera Wi-Fi is already on, so the BLE path stops and the
        // connect runs without delay. Otherwise the next scan is queued while the BLE scan started
        // in onStart continues.
        if (wifiFound) {
            stopScanBT();
            Log.d(TAG, "Wifi: Wifi for camera found");
            startConnectWifi(currentCamera.getSsid(), 0);
        } else {
            Log.d(TAG, "Wifi: Wifi for camera not found");
            startScanWifi(WIFI_RESCAN_MS);
        }
    }

    @Override
    public void onClick(View view) {
        // The settings icon is the only view using this listener, and it opens the system Wi-Fi
        // settings.
        WifiUtils.openWifiSettings(getActivity());
    }

    private boolean btWasEnabled = false;

    /**
     * The player callbacks close the loop: onPlaying ends the loading state, and completion or an
     * error restarts the play cycle.
     */
    OnFN360PlayerListener mOnFN360PlayerListener = new OnFN360PlayerListener() {
        @Override
        public void onPlaying() {
            Log.d(TAG, "Player: Start playing");
            // Cancelling the steps removes the watchdog, so a stream that is already playing is
            // not restarted.
            stopRunnables();
            setLoadingStatus(-1, false);
        }

        @Override
        public void onTimeChange(long currentPos, long duration) {
            Log.d(TAG, "Player: Time changed");
        }

        @Override
        public void onPause() {
            Log.d(TAG, "Player: Paused");
        }

        @Override
        public void onStop() {
            Log.d(TAG, "Player: Stopped");
        }

        @Override
        public void onCompletion() {
            Log.d(TAG, "Player: Completed");
            // Completion tears the player down and retries after 4 s. It also calls
            // BluetoothUtils.enableBluetooth.
            stopRunnables();
            stopPlayerAndRemoveViewLayout();
            startPlayer(currentCamera.getSsid(), PLAY_VIDEO_RETRY_MS);
            BluetoothUtils.enableBluetooth(getContext());
        }

        @Override
        public void onError() {
            Log.d(TAG, "Player: Error");
            // Same retry path as completion, with a toast shown instead of the Bluetooth call.
            stopRunnables();
            stopPlayerAndRemoveViewLayout();
            startPlayer(currentCamera.getSsid(), PLAY_VIDEO_RETRY_MS);
            Toast.makeText(getContext(), "Error playing stream, retrying", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBlackView(boolean toWait, float currentFPS) {
            // Black-view reports are only logged here. Frame dropping itself is set up in
            // initFNVRVideoView.
            Log.d(TAG, "VFPS:" + currentFPS);
        }
    };


}
