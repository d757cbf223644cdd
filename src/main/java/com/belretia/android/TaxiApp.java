/*
 * Application subclass that sets up app-wide services once, when the process starts: crash
 * reporting, the ActiveAndroid database with three model tables, the API facade, a shared Handler,
 * and the maps API key read from manifest metadata. It stores itself in a static field, so
 * getInstance returns null until onCreate has run. It also supplies a cached version string and a
 * supported language code.
 */
package com.belretia.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.belretia.android.models.Address;
import com.belretia.android.models.Order;
import com.belretia.android.models.User;
import com.belretia.android.network.ApiFacade;
import com.crashlytics.android.Crashlytics;
import com.koushikdutta.async.Util;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class TaxiApp extends MultiDexApplication {
    public static String APP_KEY = "";
    public static Handler handler;
    protected String mAppVersion;

    private static TaxiApp instance = null;

    public static TaxiApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        TaxiApp.instance = this;

        //Active Android factory
        Configuration.Builder configurationBuilder = new Configuration.Builder(this);
        configurationBuilder.setDatabaseName("client.sql");
        configurationBuilder.setDatabaseVersion(2);
        configurationBuilder.addModelClass(User.class);
        configurationBuilder.addModelClass(Order.class);
        configurationBuilder.addModelClass(Address.class);

        // create() takes the model classes registered on the builder, so every addModelClass call
        // must come before it.
        ActiveAndroid.initialize(configurationBuilder.create());

        ApiFacade.getInstance().initWithContext(this);

        //Suppress Async logger output
        Util.SUPRESS_DEBUG_EXCEPTIONS = true;

        // onCreate runs on the main thread, so this shared Handler posts work to the main thread.
        handler = new Handler();

        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            // If the package lookup fails, APP_KEY keeps its empty default.
            APP_KEY = bundle.getString("com.google.android.geo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onTerminate() {
        ActiveAndroid.dispose();
        // Android does not call onTerminate on production devices, so this dispose runs only in
        // emulated process environments.
        super.onTerminate();
    }


    public String getAppVersion() {
        // The version is computed once and then cached. A failed lookup caches "-1".
        if (mAppVersion == null || mAppVersion.length() == 0) {
            mAppVersion = String.valueOf(getAppVersion(this));
        }

        return mAppVersion;
    }

    private static int getAppVersion(Context context) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public String getLang(){
        String lang = Locale.getDefault().getLanguage();
        // Languages other than the four listed fall back to English, e.g. "de" becomes "en" while
        // "ru" is returned unchanged.
        if(!lang.equalsIgnoreCase("et") && !lang.equalsIgnoreCase("sk") && !lang.equalsIgnoreCase("sl") && !lang.equalsIgnoreCase("ru")){
            lang= "en";
        }
        return lang;
    }
}
