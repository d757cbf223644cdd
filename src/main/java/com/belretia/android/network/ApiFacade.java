/*
 * Builds a JsonObject of parameters for each backend method, adds the stored user's token in post,
 * and sends it as a JSON body to apiUrl plus the method name. The distance matrix call is instead
 * a plain load of a query string. Both paths end in request, which turns Ion's outcome into
 * listener calls. initWithContext must run before any call, because the context and both base URLs
 * stay null until then. When the reply status is 401, request also signs the user out: it clears
 * and saves the token and phone, removes the stored token preference and sends a CLEAR_AUTH local
 * broadcast.
 */
package com.belretia.android.network;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belretia.android.R;
import com.belretia.android.TaxiApp;
import com.belretia.android.models.Order;
import com.belretia.android.models.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.GsonFutureBuilder;

/**
 * Every call to the taxi backend (and Google's distance matrix), over HTTP with Ion. Replies reach
 * the listener on the main thread: onError(e, null) when the request failed, onError(null, reply)
 * when the reply carries an error "code", onResult(reply) otherwise.
 */
public class ApiFacade {
    /**
     * Created lazily by getInstance, which is synchronized so that two threads cannot each create
     * an instance.
     */
    private static ApiFacade instance;
    /**
     * Used for every Ion request, the resource lookups and the broadcasts; null until
     * initWithContext runs.
     */
    private Context context;
    private String apiUrl;
    private String googleApiUrl;

    public interface APIListener {
        void onResult(JsonObject result);

        void onError(Exception exception, JsonObject result);
    }

    public synchronized static ApiFacade getInstance() {
        if (instance == null)
            instance = new ApiFacade();
        return instance;
    }

    /**
     * Calling this again replaces the context and reloads both base URLs from resources.
     */
    public void initWithContext(Context context) {
        this.context = context;
        apiUrl = context.getString(R.string.api_url);
        googleApiUrl = context.getString(R.string.google_api_url);
    }

    public void getCode(String phone, APIListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        post("get_code", params, listener);
    }

    public void checkAuth(String phone, String code, APIListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        params.addProperty("code", code);
        post("check_auth", params, listener);
    }

    public void newOrder(Order order, APIListener listener) {
        // The body is the order's serialized form; getAsJsonObject throws if serialize() does not
        // produce a JSON object.
        post("new_order", new Gson().toJsonTree(order.serialize()).getAsJsonObject(), listener);
    }

    public void getOrderStatus(Order order, APIListener listener) {
        // The order is identified only by its server id, sent under the key order.
        post("order_status", orderParams(order.getServerId()), listener);
    }

    public void cancelOrder(Order order, APIListener listener) {
        post("cancel_order", orderParams(order.getServerId()), listener);
    }

    public void getOrderCost(long orderId, APIListener listener) {
        post("order_cost", orderParams(orderId), listener);
    }

    public void getCalcCost(double lat, double lon, String auto, String street, String house, String building,
                            String corpus, String entrance, String destination, String time, boolean child,
                            boolean nosmoking, boolean condition, APIListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("lat", lat);
        params.addProperty("lon", lon);
        params.addProperty("auto", auto);
        params.addProperty("street", street);
        params.addProperty("house", house);
        params.addProperty("building", building);
        params.addProperty("corpus", corpus);
        params.addProperty("entrance", entrance);
        params.addProperty("destination", destination);
        params.addProperty("time", time);
        params.addProperty("child", child);
        params.addProperty("nosmoking", nosmoking);
        params.addProperty("condition", condition);
        // The city comes from the stored user, not from the arguments, so it is null until
        // something has set it on the user.
        params.addProperty("city", User.getUser().getCity());
        post("calc_cost", params, listener);
    }

    /**
     * Google's Distance Matrix between the two points; the travel time is
     * rows[0].elements[0].duration.value, in seconds.
     */
    public void getTimeAndDuration(double fromLat, double fromLon, double toLat, double toLon, APIListener listener) {
        // Coordinates use Java's default double text, so 55.75 and 37.6 become origins=55.75,37.6.
        // No token is added, because this call does not go through post.
        request(Ion.with(context).load(googleApiUrl + "distancematrix/json?origins=" + fromLat + "," + fromLon
                + "&destinations=" + toLat + "," + toLon + "&key=" + TaxiApp.APP_KEY), listener);
    }

    public void loadHomeCars(double lat, double lon, String city, int auto, APIListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("lat", lat);
        params.addProperty("lon", lon);
        params.addProperty("city", city);
        params.addProperty("auto", auto);
        post("home_cars", params, listener);
    }

    public void loadPreOrders(APIListener listener) {
        // Sends an empty object, so the token is its only parameter.
        post("pre_orders", new JsonObject(), listener);
    }

    public void setReview(Order order, int rate, String review, APIListener listener) {
        JsonObject params = orderParams(order.getServerId());
        params.addProperty("rate", rate);
        params.addProperty("review", review);
        post("set_review", params, listener);
    }

    public void sendGoogleId(String googleId, APIListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("google_id", googleId);
        post("google_id", params, listener);
    }

    private JsonObject orderParams(Long orderId) {
        JsonObject params = new JsonObject();
        params.addProperty("order", orderId);
        return params;
    }

    private void post(String method, JsonObject params, APIListener listener) {
        // Adds the token to the caller's params object itself. The token is read when the call is
        // made, so a null token goes out as JSON null.
        params.addProperty("token", User.getUser().getToken());
        request(Ion.with(context).load(apiUrl + method).setJsonObjectBody(params), listener);
    }

    private void request(GsonFutureBuilder builder, final APIListener listener) {
        builder.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> response) {
                // A failed transfer arrives as e, and a failure held by the response arrives
                // through getException, so both are checked before the result is read.
                if (e == null)
                    e = response.getException();
                if (e != null) {
                    listener.onError(e, null);
                    return;
                }
                JsonObject result = response.getResult();
                // 401: the server refused the token, so the session ends and the token and phone are forgotten.
                if (response.getHeaders().code() == 401) {
                    User.getUser().setToken(null);
                    User.getUser().setPhone(null);
                    User.getUser().save();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("PREF_TOKEN").apply();
                    // Receivers registered for CLEAR_AUTH handle the sign-out in the UI. The
                    // listener below is still called afterwards.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CLEAR_AUTH"));
                }
                // Any reply with a code key counts as an error whatever its HTTP status. A 401
                // reply without code reaches onResult after the sign-out above.
                if (result.has("code"))
                    listener.onError(null, result);
                else
                    listener.onResult(result);
            }
        });
    }
}
