/*
 * Lets the user change the clearance of the sensor being edited, using a NumberPicker limited to 0
 * to 30. Every change of the picker is passed straight to SetupManager. setSetupManager must be
 * called before the view is created, because onCreateView reads the current sensor from the
 * manager.
 */
package com.calrorex.sensor.view.sensor.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.view.sensor.setup.SetupManager;

public class ClearanceEditFragment extends Fragment implements NumberPicker.OnValueChangeListener {

    private SetupManager setupManager;
    private int clearance = 0;
    private NumberPicker numberPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clearance_edit, container, false);

        CalrorexSensor currentSensor = setupManager.getCurrentSensor();
        // With no current sensor, the picker opens at 15.
        clearance = currentSensor != null? currentSensor.getClearance() : 15;

        numberPicker = view.findViewById(R.id.number_picker_clearance);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(30);
        numberPicker.setValue(clearance);

        numberPicker.setOnValueChangedListener(this);

        return view;
    }

    public ClearanceEditFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Each step of the picker is reported at once; there is no confirm button.
        setupManager.onClearanceSelected(newVal);
    }
}
