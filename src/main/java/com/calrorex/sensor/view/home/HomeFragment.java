package com.calrorex.sensor.view.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.HomeItemsDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.featureflag.Feature;
import com.calrorex.sensor.featureflag.FeatureFlagManager;
import com.calrorex.sensor.model.HomeItem;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.home.edit.EditHomeItemsActivity;

import java.util.List;

/**
 * Home tab: the built-in page cards followed by the apps chosen in EditHomeItemsActivity. A page
 * card selects its tab, an app card launches the app.
 */
public class HomeFragment extends Fragment implements HomeRecyclerViewAdapter.OnItemSelectedListener {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public HomeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_home);
        // Only the layout manager is set here; the adapter is rebuilt in onStart because the items
        // can change while the view lives.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Without this, onCreateOptionsMenu is never called and the edit action does not appear.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_home);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // Built on every start, so the apps chosen on the edit screen show on return.
        List<HomeItem> homeItems = HomeItemsFactory.getDefaultItems(getContext());
        // The camera card (the second default) only for accounts that have the camera tab.
        if (!FeatureFlagManager.canAccessFeature(UserDAO.getInstance().getCurrentUser(getContext()), Feature.CAMERA)) {
            // This must run before the app cards are added, while index 1 still holds a default
            // card.
            homeItems.remove(1);
        }
        // The chosen apps always follow the built-in cards, in the order the DAO returns them.
        homeItems.addAll(HomeItemsDAO.getInstance().getHomeItems());

        // A new adapter on every start makes the list match the items just built.
        HomeRecyclerViewAdapter adapter = new HomeRecyclerViewAdapter(getContext(), homeItems);
        adapter.setOnItemSelectedListener(this);
        ((RecyclerView) getView().findViewById(R.id.recycler_view_home)).setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_home) {
            startActivity(new Intent(getContext(), EditHomeItemsActivity.class));
            // Returning true marks the edit action as handled.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(HomeItem homeItem) {
        // Built-in cards carry the navigation id of their tab; app cards keep the default -1.
        if (homeItem.getPageId() != -1) {
            ((MainTabActivity) getActivity()).selectTab(homeItem.getPageId());
            // A page card never reaches the package lookup below.
            return;
        }

        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(homeItem.getPackageName());
        // An app removed since it was chosen has no launch intent.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
