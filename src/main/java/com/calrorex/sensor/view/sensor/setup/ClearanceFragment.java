/*
 * A setup step where the user picks a clearance from 0 to 30. The value is only passed to
 * SetupManager when the next button is pressed. onValueChange just tracks the latest value.
 */
package com.calrorex.sensor.view.sensor.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;

public class ClearanceFragment extends Fragment implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    private SetupManager setupManager;
    /**
     * Starts at 0, so the picker first opens at 0. Because the field outlives the view, a
     * recreated view reopens at the last value.
     */
    private int clearance = 0;
    private NumberPicker numberPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clearance, container, false);

        view.findViewById(R.id.button_next).setOnClickListener(this);

        numberPicker = view.findViewById(R.id.number_picker_clearance);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(30);
        numberPicker.setValue(clearance);

        numberPicker.setOnValueChangedListener(this);

        return view;
    }

    public ClearanceFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Reads the picker directly, so the value handed on is what is on screen even if no change
        // event came in.
        clearance = numberPicker.getValue();
        setupManager.onClearanceSelected(clearance);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        clearance = newVal;
    }
}
