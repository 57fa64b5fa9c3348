/*
 * Lists the saved tap buttons and lets the user delete one or start the add wizard. The list
 * adapter is built over the list the DAO returns, and after DAO changes only notifyDataSetChanged
 * is called. A delete checks the network, shows a progress dialog and asks the server. The network
 * listener then either removes the button from the user, disconnects it, deletes and saves it
 * locally and closes the dialog, or on failure reloads data and shows a message. Bluetooth device
 * updates are received only between onStart and onStop and redraw rows with new battery info.
 */
package com.calrorex.sensor.view.tapbutton;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.TapButtonNetworkController;
import com.calrorex.sensor.controller.network.UserNetworkController;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.utils.WifiUtils;

import java.util.List;

public class TapButtonsFragment extends Fragment implements TapButtonBluetoothController.OnDeviceUpdatedListener, TapButtonNetworkController.TapNetworkListener, View.OnClickListener {

    /**
     * Its listener is this fragment from onCreateView until onDestroyView clears it.
     */
    private TapButtonNetworkController tapButtonNetworkController;
    private UserNetworkController userNetworkController;

    /**
     * Shown when a delete starts and dismissed by either network outcome; touches outside it do
     * not close it.
     */
    private ProgressDialog progressDialog;

    private ListView mListView;
    private TapButtonListAdapter mTapButtonListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tap_buttons, container, false);

        mListView = v.findViewById(R.id.list_view_tap_buttons);
        List<CalrorexTapButton> tapButtons = CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons();
        mTapButtonListAdapter = new TapButtonListAdapter(getContext(), R.layout.item_delete_tap_button, tapButtons);
        mListView.setAdapter(mTapButtonListAdapter);

        this.setHasOptionsMenu(true);

        View floatingActionButton = v.findViewById(R.id.fab_button_add);
        floatingActionButton.setOnClickListener(this);

        tapButtonNetworkController = new TapButtonNetworkController();
        tapButtonNetworkController.setTapNetworkListener(this);
        userNetworkController = new UserNetworkController();

        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dialog_Transparent);
        progressDialog.setCanceledOnTouchOutside(false);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Opens the add wizard as a separate activity; onStart refreshes the list when this
        // fragment starts again after the wizard closes.
        startActivity(new Intent(getContext(), AddTapButtonActivity.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the removal in onStop, so device updates only reach a
        // started fragment.
        TapButtonBluetoothController.getInstance().registerDeviceUpdateListener(this);
        // Redraws rows in case the DAO changed while this fragment was stopped, for example a
        // button added by the wizard.
        mTapButtonListAdapter.notifyDataSetChanged();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_manage_tap_buttons);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        TapButtonBluetoothController.getInstance().unregisterDeviceUpdateListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers that arrive after the screen is gone are dropped; a later delete of the same
        // button gets the server's 404 and finishes it.
        tapButtonNetworkController.setTapNetworkListener(null);
    }

    @Override
    public void onTapFetched(CalrorexTapButton tapButton) {

    }

    @Override
    public void onTapAdded(String tapId) {

    }

    @Override
    public void onTapDeleted(String deviceId) {
        // The button is looked up before the local delete, since its record is needed for the user
        // update and is removed only later on the UI thread.
        final CalrorexTapButton tapButton = CalrorexTapButtonDAO.getInstance().getTapButtonForDeviceID(deviceId);
        User user = UserDAO.getInstance().getCurrentUser(getContext());
        // The server-side user record is updated and the Bluetooth link dropped before the local
        // list changes.
        userNetworkController.removeTapButtonFromUser(user, tapButton);

        TapButtonBluetoothController.getInstance().disconnectTapButton(deviceId);

        // The DAO, list and dialog changes are posted to the UI thread because the adapter and
        // dialog must be touched there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CalrorexTapButtonDAO.getInstance().deleteTapButton(tapButton);
                // Saving right after deleting keeps stored data in step, so the removed button is
                // not read back on the next load.
                CalrorexTapButtonDAO.getInstance().saveAll(getContext());
                mTapButtonListAdapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onError(String requestType, String deviceId, int statusCode, String message) {
        // a tap button unknown to the server counts as deleted
        if (statusCode == 404 && requestType.equals(TapButtonNetworkController.REQUEST_DELETE_TAP)) {
            onTapDeleted(deviceId);
        } else {
            // Any other failure, for example a 500 on delete, keeps the button in the list, closes
            // the dialog, warns the user and reloads stored data through CalrorexSensorDAO before
            // redrawing.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), R.string.delete_tap_failed, Toast.LENGTH_SHORT).show();
                    CalrorexSensorDAO.getInstance().loadAll(getContext());
                    mTapButtonListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onTapButtonStateChanged(String deviceId, String state) {

    }

    @Override
    public void onTapButtonInfoRecieved(String deviceId, DeviceInfo deviceInfo) {
        // A redraw is all that is needed, since rows read battery from each button's DeviceInfo
        // when drawn.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTapButtonListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onTapButtonConnected(String deviceId) {

    }

    @Override
    public void onTapButtonDisconnected(String deviceId) {

    }

    @Override
    public void onTapButtonConnectionFailed(String deviceId) {

    }

    /**
     * Binds each row to the button at its position; the row's delete icon starts the server delete
     * for that button.
     */
    private class TapButtonListAdapter extends ArrayAdapter<CalrorexTapButton> {

        public TapButtonListAdapter(Context context, int resource, List<CalrorexTapButton> tapButtons) {
            super(context, resource, tapButtons);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.item_delete_tap_button, parent, false);
            final CalrorexTapButton calrorexTapButton = getItem(position);
            TextView name = itemView.findViewById(R.id.text_view_tap_button);
            name.setText(calrorexTapButton.getDeviceName());
            TextView tapButtonDetailTextView = itemView.findViewById(R.id.text_view_tap_button_detail);
            // Without DeviceInfo the detail text stays as the layout sets it; with a battery of 80
            // it reads "Battery: 80%".
            if (calrorexTapButton.getDeviceInfo() != null) {
                tapButtonDetailTextView.setText("Battery: " + calrorexTapButton.getDeviceInfo().getBattery() + "%");
            }
            View delete = itemView.findViewById(R.id.image_view_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No request is sent without a connection as WifiUtils judges it, so the
                    // progress dialog never opens in that case.
                    if (!WifiUtils.isConnected(getContext())) {
                        Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    progressDialog.show();
                    // The answer arrives through onTapDeleted or onError, both of which close the
                    // dialog; the local removal waits for that answer.
                    tapButtonNetworkController.deleteTap(calrorexTapButton);
                }
            });
            return itemView;
        }
    }
}
