/*
 * Shows the tariff page in a WebView, with the user's city, session token and app language in the
 * query string. User.getUser() must return a user here, since its city and token are read
 * directly.
 */
package com.belretia.android.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.belretia.android.R;
import com.belretia.android.TaxiApp;
import com.belretia.android.models.User;

public class TariffsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Each test compares two different string literals, so each is always false and only the
        // last branch runs, loading the page without company parameters.
        if ("default".equals("partner_a")) {
            webView.loadUrl("https://tariffs.example/taxi_info.php?city=" + User.getUser().getCity() + "&token=" + User.getUser().getToken() + "&lang=" + TaxiApp.getInstance().getLang() + "&company_id=282&company=282");
        } else if ("default".equals("partner_b")) {
            webView.loadUrl("https://tariffs.example/taxi_info.php?city=" + User.getUser().getCity() + "&token=" + User.getUser().getToken() + "&lang=" + TaxiApp.getInstance().getLang() + "&company_id=148&company=148");
        } else if ("default".equals("partner_c")) {
            webView.loadUrl("https://tariffs.example/taxi_info.php?city=" + User.getUser().getCity() + "&token=" + User.getUser().getToken() + "&lang=" + TaxiApp.getInstance().getLang() + "&company_id=284&company=284");
        } else if ("default".equals("partner_d")) {
            webView.loadUrl("https://tariffs.example/taxi_info.php?city=" + User.getUser().getCity() + "&token=" + User.getUser().getToken() + "&lang=" + TaxiApp.getInstance().getLang() + "&company_id=219&company=219");
        } else if ("default".equals("partner_e")) {
            webView.loadUrl("https://tariffs.example/taxi_info.php?city=" + User.getUser().getCity() + "&token=" + User.getUser().getToken() + "&lang=" + TaxiApp.getInstance().getLang() + "&company_id=286&company=286");
        } else if ("default".equals("partner_f")) {
            webView.loadUrl("https://tariffs.example/taxi_info.php?city=" + User.getUser().getCity() + "&token=" + User.getUser().getToken() + "&lang=" + TaxiApp.getInstance().getLang() + "&company_id=303&company=303");
        } else {
            // City, token and language are concatenated as they are, with no URL encoding, so
            // characters such as spaces or ampersands reach the query unchanged.
            webView.loadUrl("https://tariffs.example/taxi_info.php?city=" + User.getUser().getCity() + "&token=" + User.getUser().getToken() + "&lang=" + TaxiApp.getInstance().getLang());
        }
    }
}
