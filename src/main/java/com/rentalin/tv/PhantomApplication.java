/*
 * Installs report handling for the whole process as soon as the application object is created.
 */
package com.rentalin.tv;

import android.app.Application;

import com.rentalin.tv.reporting.Reports;

public final class PhantomApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Reports.get(this).install();
    }
}
