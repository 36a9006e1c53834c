package com.ralnevex.nosoundsringtones;

import android.app.Application;

import java.io.IOException;
import java.util.ArrayList;

import ads.AdManager;
import model.AudioItem;

/**
 * The app's Application: holds the playlists that its screens share.
 */
public class MyApplications extends Application {
    private static MyApplications instance;

    public ArrayList<AudioItem> playlistDefault = new ArrayList<>();
    public ArrayList<AudioItem> playlistAltMode = new ArrayList<>();
    // Filled by the screen that marks favourites.
    public ArrayList<AudioItem> favoritesDefault = new ArrayList<>();
    public ArrayList<AudioItem> favoritesAlt = new ArrayList<>();
    public boolean isAltMode;
    // When one of the app's screens last resumed, in milliseconds.
    public long lastActiveTime;
    public AdManager adManager = new AdManager();
    // Stand-in for the billing service's remove-ads purchase: there is no billing here, so it
    // stays unpaid; only a test sets it.
    boolean removeAdsPurchased;

    public static MyApplications getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        loadPlaylist("default", playlistDefault);
        loadPlaylist("alt", playlistAltMode);
    }

    public boolean isAdEnabled() {
        return !removeAdsPurchased;
    }

    private void loadPlaylist(String folder, ArrayList<AudioItem> playlist) {
        try {
            for (String name : getAssets().list(folder)) {
                playlist.add(new AudioItem(name, folder + "/" + name));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
