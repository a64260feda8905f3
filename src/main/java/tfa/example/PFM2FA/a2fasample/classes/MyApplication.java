package tfa.example.PFM2FA.a2fasample.classes;

import android.app.Application;

/**
 * The app's Application. Every screen reports its resume and pause here, so the app knows whether
 * one of its screens is showing.
 */
public class MyApplication extends Application {

    private static boolean activityVisible;

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
