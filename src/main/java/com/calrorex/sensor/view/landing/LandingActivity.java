package com.calrorex.sensor.view.landing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calrorex.sensor.R;
import com.calrorex.sensor.view.register.RegisterFragment;

/**
 * Shown while nobody is signed in; holds the registration form.
 */
public class LandingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first: it holds fragment_container, which the transaction puts
        // the form into.
        setContentView(R.layout.activity_landing);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new RegisterFragment())
                    .commit();
        }
    }
}
