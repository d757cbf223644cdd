// Stand-in for Google Play services (a device service, not rebuilt): GCM registration. A registration id is made from the
// sender ids, the package name and a random part, and kept in the app's preferences until unregister().
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("gms.gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
        String senders = TextUtils.join(",", senderIds);
        String id = prefs.getString(senders, null);
        if (id == null) {
            id = senders + ":" + context.getPackageName() + ":" + UUID.randomUUID();
            prefs.edit().putString(senders, id).apply();
        }
        return id;
    }

    public void unregister() {
        prefs.edit().clear().apply();
    }

    public void close() {
        // Nothing is held open.
    }
}
