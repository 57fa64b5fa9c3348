/*
 * Callbacks through which the setup fragments report each step to their host and read the button
 * being set up.
 */
package com.calrorex.sensor.view.tapbutton.setup;

import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexTapButton;

public interface SetupManager {
    void onWelcomeDone();
    void onTapButtonSelected(String deviceAdress, String name, DeviceInfo deviceInfo);
    CalrorexTapButton getCurrentTapButton();
    void onFinishSetup(CalrorexTapButton calrorexTapButton);
    void onAbortSetup();
}
