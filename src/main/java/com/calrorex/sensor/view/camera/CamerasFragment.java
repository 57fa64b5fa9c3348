/*
 * Lists the stored cameras, lets the user delete each one from its row, and opens the add-camera
 * screen only while no camera is stored. The adapter is built once over the list the DAO singleton
 * returns. Each later refresh only calls notifyDataSetChanged. The add button is faded to half
 * opacity whenever that list is non-empty and restored to full opacity once it empties.
 */
package com.calrorex.sensor.view.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.network.UserNetworkController;
import com.calrorex.sensor.model.CalrorexCamera;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class CamerasFragment extends Fragment implements View.OnClickListener {

    private ProgressDialog progressDialog;

    private UserNetworkController userNetworkController;

    private CameraListAdapter mCamerasListAdapter;
    private ListView mListView;
    private FloatingActionButton buttonAdd;


    /**
     * Never reassigned after onCreateView, so the rows always show whatever this list holds at the
     * moment the adapter is notified.
     */
    private List<CalrorexCamera> cameras;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cameras, container, false);

        // Reads storage only when the DAO holds nothing yet, so returning to this screen does not
        // reload cameras already in memory; with nothing saved, loadAll runs on every view
        // creation.
        if (CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty()) {
            CalrorexCameraDAO.getInstance().loadAll(getContext());
        }

        mListView = view.findViewById(R.id.list_view_cameras);
        cameras = CalrorexCameraDAO.getInstance().getCalrorexCameras();

        mCamerasListAdapter = new CameraListAdapter(getContext(),
                R.layout.item_delete_sensor, cameras);

        mListView.setAdapter(mCamerasListAdapter);

        setHasOptionsMenu(true);

        buttonAdd = view.findViewById(R.id.fab_button_add);
        buttonAdd.setOnClickListener(this);

        userNetworkController = new UserNetworkController();

        // The dialog cannot be dismissed by touches outside it; the delete handler dismisses it on
        // the main looper.
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dialog_Transparent);
        progressDialog.setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including the return from AddCameraActivity, so a camera added
        // there appears without rebuilding the adapter.
        mCamerasListAdapter.notifyDataSetChanged();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_manage_cameras);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fade is only a visual cue; the button stays clickable, and onClick decides whether
        // adding is allowed.
        if (!CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty()) {
            buttonAdd.setAlpha(0.5f);
        }
    }

    @Override
    public void onClick(View view) {
        // At most one camera can be added: the add screen opens only when the stored list is
        // empty, otherwise a toast reports the limit.
        if (CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty()) {
            startActivity(new Intent(getContext(), AddCameraActivity.class));
        } else {
            Toast.makeText(getContext(), R.string.max_cameras_added_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Row adapter over the camera list; each row shows the camera SSID and a delete icon.
     */
    private class CameraListAdapter extends ArrayAdapter<CalrorexCamera> {

        public CameraListAdapter(Context context, int resource, List<CalrorexCamera> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new item_camera row on every call and ignores convertView; the resource
            // passed to the constructor is not used here.
            View rowView = inflater.inflate(R.layout.item_camera, parent, false);

            // Final so the delete listener below acts on this row's camera even after the row is
            // reused for drawing.
            final CalrorexCamera calrorexCamera = getItem(position);

            TextView textView = rowView.findViewById(R.id.text_view_sensor);
            textView.setText(calrorexCamera.getSsid());

            View imageViewDelete = rowView.findViewById(R.id.image_view_delete);
            imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal comes before saveAll so the persisted set no longer contains the
                    // deleted camera.
                    CalrorexCameraDAO.getInstance().removeCamera(calrorexCamera);
                    CalrorexCameraDAO.getInstance().saveAll(getContext());

                    // Dismissal and refresh are posted to the main looper, so they run after the
                    // current click handling returns.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            mCamerasListAdapter.notifyDataSetChanged();
                        }
                    });

                    // Recomputes the fade after the delete: emptying the list restores full
                    // opacity, signalling that a new camera may be added.
                    if (!CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty()) {
                        buttonAdd.setAlpha(0.5f);
                    } else {
                        buttonAdd.setAlpha(1f);
                    }
                }
            });

            return rowView;
        }
    }
}
