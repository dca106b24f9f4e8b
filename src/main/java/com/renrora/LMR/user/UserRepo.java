package com.renrora.LMR.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the signed-in user in the app's default SharedPreferences, so any context of the app
 * reads the same user.
 */
public class UserRepo {

    private SharedPreferences preferences;

    public UserRepo(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The stored user, or null when nobody is signed in. */
    public User getUser() {
        String token = preferences.getString("USER_TOKEN", null);
        if (token == null) {
            return null;
        }
        return new User(preferences.getString("USER_TYPE", null), token);
    }

    public void insertUpdateUser(User user) {
        preferences.edit()
                .putString("USER_TYPE", user.getUserType())
                .putString("USER_TOKEN", user.getToken())
                .commit();
    }

    public void removeUser() {
        preferences.edit().remove("USER_TYPE").remove("USER_TOKEN").commit();
    }
}
