// Stand-in for Firebase core (not served here): the default app, holding the application context.
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private Context context;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        // The real SDK initialises itself when the app process starts; the running Application stands in for that.
        Application running = ActivityThread.currentApplication();
        if (running != null) initializeApp(running);
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
