package net.obdefen.myojiFamilyTree2;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the premium state of this run ("1" when premium) and the app's one analytics tracker.
 */
public class MyojiFamilyTree2Application extends Application {

    public String isPremium = "0";
    public String isSuperPremium = "0";

    private Tracker mTracker;

    /**
     * Synchronized so that first calls from two threads still create only one tracker; every later
     * call returns the same one.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
