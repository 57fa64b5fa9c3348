/*
 * Instrumentation test case bound to the Application class; it declares no test methods.
 */
package com.zenlavik.player.fnplayerlib;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
