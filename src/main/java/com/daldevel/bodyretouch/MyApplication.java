package com.daldevel.bodyretouch;

import android.app.Application;

public class MyApplication extends Application {

    public static int aa;
    public static int bb;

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
