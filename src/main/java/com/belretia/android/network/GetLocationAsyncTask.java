package com.belretia.android.network;

import android.os.AsyncTask;

import com.belretia.android.models.MyAsyncTaskParameter;
import com.belretia.android.models.User;

/**
 * Reverse-geocodes a point and stores its address, city and country on the user, then tells the
 * callback: success() once looked up (the address is null when none was found), error() when the
 * lookup failed.
 */
public class GetLocationAsyncTask extends AsyncTask<MyAsyncTaskParameter, Void, Boolean> {
    private MyAsyncTaskParameter parameter;
    private GeoCoder.GeoCoderResult result;

    @Override
    protected Boolean doInBackground(MyAsyncTaskParameter... params) {
        parameter = params[0];
        try {
            result = GeoCoder.getAddress(parameter.context, parameter.lat, parameter.lon);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean found) {
        if (!found) {
            parameter.callback.error();
            return;
        }
        User user = User.getUser();
        user.setAddress(result == null ? null : result.toAddressLine());
        if (result != null) {
            user.setCity(result.city);
            user.setCountry(result.country);
        }
        user.save();
        parameter.callback.success();
    }
}
