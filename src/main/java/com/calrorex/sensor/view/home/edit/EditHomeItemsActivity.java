/*
 * Lets the user pick which installed apps appear on the home screen. onCreate lists the apps from
 * HomeItemsFactory in the edit adapter and registers itself as the adapter's listener. Each
 * checkbox tap adds the item to HomeItemsDAO or removes it, then saves the whole set. Any menu
 * action opens MainTabActivity on the home tab.
 */
package com.calrorex.sensor.view.home.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.HomeItemsDAO;
import com.calrorex.sensor.model.HomeItem;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.home.HomeItemsFactory;

import java.util.List;

/**
 * Implements the edit package's listener, whose callback carries the checkbox state after the tap.
 */
public class EditHomeItemsActivity extends AppCompatActivity implements HomeRecyclerViewAdapter.OnItemSelectedListener {

    private RecyclerView mRecyclerView;
    private HomeRecyclerViewAdapter mHomeRecyclerViewAdapter;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu action returns to the home tab
        Intent intent = new Intent(EditHomeItemsActivity.this, MainTabActivity.class);
        intent.putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_home);
        startActivity(intent);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_home_items);

        mRecyclerView = findViewById(R.id.recycler_view_home);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(layoutManager);

        // Declares that the list's own size does not depend on its contents, which lets
        // RecyclerView skip layout passes when items change.
        mRecyclerView.setHasFixedSize(true);

        List<HomeItem> homeItems = HomeItemsFactory.getAvailableItems(this);

        mHomeRecyclerViewAdapter = new HomeRecyclerViewAdapter(this, homeItems);

        // Registered before setAdapter. Checkbox handlers read the listener field when clicked, so
        // it is in place before any tap.
        mHomeRecyclerViewAdapter.setOnItemSelectedListener(this);

        mRecyclerView.setAdapter(mHomeRecyclerViewAdapter);

        getSupportActionBar().setTitle(R.string.title_home);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().show();

    }

    @Override
    public void onItemSelected(HomeItem item, Boolean selected) {

        if(selected){
            HomeItemsDAO.getInstance().addNewHomeItem(item);
        } else {
            HomeItemsDAO.getInstance().deleteHomeItem(item);
        }

        // Saves after every add or delete, so each tap is stored right away.
        HomeItemsDAO.getInstance().saveAll(this);

    }
}
