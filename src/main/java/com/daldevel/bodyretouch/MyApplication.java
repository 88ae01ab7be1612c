/*
 * Keeps the running Application in a static field, set in onCreate, for code that has no Context.
 */
package com.daldevel.bodyretouch;

import android.app.Application;

public class MyApplication extends Application {

    private static MyApplication application;

    public static MyApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
