/*
 * Keeps one process-wide list of home-screen items in list order; callers add, delete and test
 * items, then call saveAll to write the list as one JSON array string, which loadAll, run at
 * application start, turns back into HomeItem objects.
 */
package com.calrorex.sensor.controller.dao;

import android.content.Context;
import android.util.Log;

import com.calrorex.sensor.model.HomeItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the apps chosen for the home screen and keeps them in SharedPreferences as JSON. Items
 * are matched by package name, since the edit screen builds new HomeItem objects each time.
 */
public class HomeItemsDAO {
    private final static String TAG = "HomeItemsDAO";
    private final static String PREFS_NAME = "calrorex_home_items";
    private final static String KEY_HOME_ITEMS = "HOME_ITEMS";

    private static HomeItemsDAO instance;

    private final List<HomeItem> homeItems = new ArrayList<>();

    public static HomeItemsDAO getInstance() {
        if (instance == null)
            instance = new HomeItemsDAO();

        return instance;
    }

    private HomeItemsDAO() {
    }

    /**
     * The live list, not a copy; loadAll refills this same list.
     */
    public List<HomeItem> getHomeItems() {
        return homeItems;
    }

    public void addNewHomeItem(HomeItem item) {
        // No duplicate check here; containsHomeItem tells whether the package is already present.
        homeItems.add(item);
    }

    /**
     * Removes every item with the same package name.
     */
    public void deleteHomeItem(HomeItem item) {
        // The iterator's remove is what allows deleting while looping without a
        // ConcurrentModificationException; e.g. two items with the same package both go, and the
        // rest keep their order.
        Iterator<HomeItem> iterator = homeItems.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getPackageName().equals(item.getPackageName())) {
                iterator.remove();
            }
        }
    }

    public boolean containsHomeItem(HomeItem item) {
        for (HomeItem homeItem : homeItems) {
            // Stops at the first item whose package name matches.
            if (homeItem.getPackageName().equals(item.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    public void saveAll(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (HomeItem item : homeItems) {
                JSONObject json = new JSONObject();
                json.put("name", item.getName());
                json.put("iconName", item.getIconName());
                json.put("packageName", item.getPackageName());
                json.put("backgroundName", item.getBackgroundName());
                // pageId goes in as a number; loadAll reads it back as -1 when absent.
                json.put("pageId", item.getPageId());
                array.put(json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not save home items", e);
            // Returns before writing, so the previous stored list stays.
            return;
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_HOME_ITEMS, array.toString()).apply();
    }

    /**
     * Replaces the list's contents with what is stored; nothing stored leaves it empty.
     */
    public void loadAll(Context context) {
        homeItems.clear();
        // The "[]" default turns a first run into an empty list.
        String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_HOME_ITEMS, "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // The setters return the item, so each HomeItem is built and added in one
                // expression; missing text fields come back null.
                homeItems.add(new HomeItem()
                        .setName(json.optString("name", null))
                        .setIconName(json.optString("iconName", null))
                        .setPackageName(json.optString("packageName", null))
                        .setBackgroundName(json.optString("backgroundName", null))
                        .setPageId(json.optInt("pageId", -1)));
            }
        } catch (JSONException e) {
            // Items parsed before a bad entry stay; with three entries and a bad second one, only
            // the first is loaded.
            Log.e(TAG, "Could not load home items", e);
        }
    }
}
