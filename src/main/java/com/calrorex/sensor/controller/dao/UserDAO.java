/*
 * Stores the signed-in user as one JSON object string under one key and rebuilds a fresh User from
 * it on every read, with no cached copy in memory.
 */
package com.calrorex.sensor.controller.dao;

import android.content.Context;
import android.util.Log;

import com.calrorex.sensor.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user in SharedPreferences as JSON; each get reads what is stored.
 */
public class UserDAO {
    private final static String TAG = "UserDAO";
    private final static String PREFS_NAME = "calrorex_user";
    private final static String KEY_USER = "USER";

    private static UserDAO instance;

    public static UserDAO getInstance() {
        if (instance == null)
            instance = new UserDAO();

        return instance;
    }

    private UserDAO() {
    }

    /**
     * Returns a new User, that is nobody signed in, when nothing is stored.
     */
    public User getCurrentUser(Context context) {
        // A new object each call, so editing the returned User changes nothing stored until
        // setCurrentUser.
        User user = new User();
        String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_USER, null);
        if (stored == null) {
            return user;
        }

        try {
            JSONObject json = new JSONObject(stored);
            user.setEmail(json.optString("email", null));
            user.setUserId(json.optString("userId", null));
            user.setToken(json.optString("token", null));
        } catch (JSONException e) {
            // Unreadable stored text gives a User with a null e-mail, which MainActivity treats as
            // nobody signed in.
            Log.e(TAG, "Could not load user", e);
        }

        return user;
    }

    /**
     * Storing a new User signs the current one out.
     */
    public void setCurrentUser(Context context, User user) {
        JSONObject json = new JSONObject();
        try {
            // Null fields are dropped by put, so an empty User is stored as {} and reads back with
            // a null e-mail.
            json.put("email", user.getEmail());
            json.put("userId", user.getUserId());
            json.put("token", user.getToken());
        } catch (JSONException e) {
            Log.e(TAG, "Could not save user", e);
            return;
        }

        // apply makes the new user visible to the next getCurrentUser at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_USER, json.toString()).apply();
    }
}
