/*
 * Starts CalrorexSensorService whenever this receiver gets a broadcast, picking the start call
 * that matches the platform level.
 */
package com.calrorex.sensor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CALROREX_BOOT", "BOOTED");
        Intent serviceIntent = new Intent(context, CalrorexSensorService.class);
        // On Android 8.0 (API 26) and later, services are started with startForegroundService,
        // which the platform expects when starting in the background; earlier versions use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
