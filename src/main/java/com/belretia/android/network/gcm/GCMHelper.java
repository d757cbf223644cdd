package com.belretia.android.network.gcm;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belretia.android.network.ApiFacade;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Registers the device for push messages and sends the registration id to the backend.
 */
public class GCMHelper
{
    /**
     * GCM sender ID (project number).
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCM_CLOUD";

    GoogleCloudMessaging gcm;
    Activity context;

    String regid;

    /**
     * Request code for the Play Services error dialog, identifying its result in the activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public GCMHelper(Activity context)
    {
        this.context = context;
    }

    /**
     * Only meaningful after register has set gcm. Otherwise the resulting exception is only
     * printed.
     */
    public void unregister()
    {
        try {
            gcm.unregister();
            gcm.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void register()
    {
        // Without Play Services nothing is registered. When the problem is recoverable, the user
        // is shown a dialog instead.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            registerInBackground();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * GoogleCloudMessaging.register does network I/O, so it must run off the main thread.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);

                    // Send the registration ID to the server.
                    sendToBackend(regid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void result) {
            }
        }.execute(null, null, null);
    }

    /**
     * Отправить на сервер GoogleId
     *
     * @param googleId registration ID, полученный от GCM
     */
    private void sendToBackend(final String googleId)
    {
        // Both callbacks are empty, so a failed send is neither retried nor reported.
        ApiFacade.getInstance().sendGoogleId(googleId, new ApiFacade.APIListener()
        {
            @Override
            public void onResult(JsonObject result)
            {
            }

            @Override
            public void onError(Exception exception, JsonObject result)
            {
            }
        });
    }
}
