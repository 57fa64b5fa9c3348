/*
 * Serves as a base activity whose window can appear over the lock screen. On creation it adds
 * window flags that show it while locked, turn the screen on, keep it on and dismiss the keyguard,
 * then disables the keyguard through KeyguardManager.
 */
package com.calrorex.sensor.view.components;

import android.app.KeyguardManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Základná aktivita, ktorá slúži ako vzor pre prekrytie zámky
 */
public class OverLockscreenActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // Any exception from the flag or keyguard calls is caught and printed, so a failure there
        // does not stop the activity from being created.
        try {
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


            }

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
            keyguardLock.disableKeyguard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
