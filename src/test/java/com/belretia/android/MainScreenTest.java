/*
 * Drives a signed-in MainActivity under Robolectric against the TaxiServer backend. setUp signs
 * in, seeds one geocodable address on the server and one saved local Address, fixes the GPS
 * position and waits until the map exists. Each test then acts through views, reflection on
 * private fields and Robolectric shadows. It waits with TestSupport.pumpUntil, which advances the
 * paused main looper in 16 ms frames until a condition holds or 30 s pass. The private helpers
 * read the map, the search box's title and the camera target, and deliver taps as touch events at
 * a view's centre.
 */
package com.belretia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import backend.TaxiServer;
import com.belretia.android.models.Address;
import com.belretia.android.models.User;
import com.belretia.android.network.GeoCoder;
import com.belretia.android.ui.HistoryActivity;
import com.belretia.android.ui.TariffsActivity;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quinny898.library.persistentsearch.SearchBox;
import com.rey.material.widget.TabPageIndicator;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** J4-J7 and J15: MainActivity signed in, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The user is signed in with this number, and the feedback mail body checked in
     * drawerRowsAndToolbarMenu must contain it.
     */
    private static final String PHONE = "+79160000002";
    private TaxiServer server;
    private ShadowLocationManager locations;
    /**
     * Kept besides main so a test can pause and resume the activity, as the provider check in
     * myPlaceIsFoundAndNamed does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SearchBox searchBox;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.server();
        TestSupport.login(server, PHONE);
        server.addAddress(55.7558, 37.6173, "Tverskaya St", "7", "Moscow", "Moscow", "Russia");
        Address saved = new Address();
        saved.setLat(55.7562);
        saved.setLon(37.6180);
        saved.setAddressLine("Petrovka 3");
        saved.save();
        Context app = RuntimeEnvironment.getApplication();
        // Only fine location is granted, so the activity still requests storage permission at
        // start; myPlaceIsFoundAndNamed reads that request back.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The fix sits exactly on the address seeded on the server, so the my-location button
        // geocodes to it.
        TestSupport.locate(55.7558, 37.6173);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        searchBox = main.findViewById(R.id.searchbox);
        // map() can still be null right after setup(), so every test waits here and starts with a
        // usable map.
        TestSupport.pumpUntil(() -> map() != null);
    }

    /**
     * Reads the activity's private mMap by reflection; the checked exception is wrapped because
     * the BooleanSupplier lambdas given to pumpUntil cannot throw one.
     */
    private GoogleMap map() {
        try {
            return TestSupport.field(main, "mMap");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String logo() {
        // The title text of the search box is its first child's first child, where the activity
        // shows the pickup's name or the location error.
        return ((TextView) ((ViewGroup) searchBox.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private LatLng camera() {
        return map().getCameraPosition().target;
    }

    /**
     * Presses my-location and waits until the title shows the geocoded name, built from the seeded
     * street and house number joined by a space.
     */
    private void findMe() {
        main.findViewById(R.id.btn_my_location).performClick();
        TestSupport.pumpUntil(() -> "Tverskaya St 7".equals(logo()));
    }

    /** A finger on the screen at the view's centre: whatever is drawn on top there gets the tap. */
    private void tap(View view) {
        // The view's top-left corner in window coordinates plus half its size gives the tap point:
        // a 100 by 40 view at (20, 300) is tapped at (70, 320).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // One frame lets the click posted on ACTION_UP run.
        TestSupport.frame();
    }

    @Test
    public void myPlaceIsFoundAndNamed() {
        findMe();
        // The camera and the stored user position both follow the fix, checked to 1e-6 degrees.
        assertEquals(55.7558, camera().latitude, 1e-6);
        assertEquals(55.7558, User.getUser().getLat(), 1e-6);
        // The search box's third child is its suggestion list, and its first row is the locally
        // saved Address.
        assertEquals("Petrovka 3", ((ListView) searchBox.getChildAt(2)).getItemAtPosition(0));
        // No address was added on the server at this new fix, so geocoding fails and the title
        // switches to the error string.
        TestSupport.locate(56.5, 38.5);
        main.findViewById(R.id.btn_my_location).performClick();
        TestSupport.pumpUntil(() -> main.getString(R.string.find_you_error).equals(logo()));
        // with GPS and network off, resuming asks to turn them on; storage, asked at the start, is not asked again
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // So far the last permission request is the storage one from start-up; holding this object
        // lets the check after resume prove that no new request was made.
        ShadowActivity.PermissionsRequest storage = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // Pausing and then resuming re-runs the provider check, which now sees both providers off
        // and shows a dialog.
        controller.pause().resume();
        TestSupport.frame();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(storage, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void carsAroundFollowTheClassTab() {
        // Two drivers of class 0 and one of class 1; the second class-0 driver is made busy by an
        // order with status 1, put straight into the server's order map.
        TaxiServer.Driver free = server.addDriver("Ivan", 0, 55.7565, 37.6180);
        TaxiServer.Driver busy = server.addDriver("Oleg", 0, 55.7550, 37.6160);
        TaxiServer.Order ride = new TaxiServer.Order();
        ride.id = 100;
        ride.driverId = busy.id;
        ride.status = 1;
        server.orders.put(ride.id, ride);
        TaxiServer.Driver comfort = server.addDriver("Petr", 1, 55.7559, 37.6174);
        findMe();
        // On the default first tab, only the two class-0 drivers get markers.
        TestSupport.pumpUntil(() -> map().markers.size() == 2);
        // Markers are told apart by latitude, which differs for every driver: the busy one is
        // drawn at alpha 0.3 and the free one fully opaque.
        for (Marker marker : map().markers)
            assertEquals(marker.getPosition().latitude == busy.lat ? 0.3f : 1.0f, marker.getAlpha(), 1e-6);
        ((ViewGroup) ((TabPageIndicator) main.findViewById(R.id.main_tpi)).getChildAt(0)).getChildAt(1).performClick();
        TestSupport.pumpUntil(() -> map().markers.size() == 1);
        // The one marker left is the class-1 driver, and the free class-0 driver's marker is gone.
        assertEquals(comfort.lat, map().markers.get(0).getPosition().latitude, 1e-9);
        assertFalse(free.lat == map().markers.get(0).getPosition().latitude);
    }

    @Test
    public void searchBoxSuggestionsVoiceAndPlacePicker() throws Exception {
        findMe();
        // Opening the search shows the suggestion list; clicking its first row moves the camera to
        // the saved Address and puts its line in the title.
        searchBox.toggleSearch();
        ((ListView) searchBox.getChildAt(2)).performItemClick(null, 0, 0);
        TestSupport.pumpUntil(() -> Math.abs(camera().latitude - 55.7562) < 1e-6);
        assertEquals("Petrovka 3", logo());
        // typed text becomes the pickup's address line, marked edited
        searchBox.toggleSearch();
        // Typing and then closing the search commits the text to the activity's geoCoderResult as
        // it stands, with edited set.
        searchBox.setSearchString("Lenina 5");
        searchBox.toggleSearch();
        GeoCoder.GeoCoderResult pickup = TestSupport.field(main, "geoCoderResult");
        assertEquals("Lenina 5", pickup.addressLine);
        assertTrue(pickup.edited);
        // voice: request 1234, the words fill the box
        tap(main.findViewById(R.id.mic));
        // The mic starts speech recognition for a result, and the returned words are joined with a
        // space into the search text.
        Intent speech = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Arbat", "10"))));
        assertEquals("Arbat 10", searchBox.getSearchText());
        // menu: a place picked becomes the pickup
        tap(((ViewGroup) searchBox.getChildAt(0)).getChildAt(3));
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                PlacePicker.resultFor(new Place("p1", "Bolshoi Theatre", "Teatralnaya 1", new LatLng(55.7601, 37.6186))));
        TestSupport.pumpUntil(() -> Math.abs(camera().latitude - 55.7601) < 1e-6);
        assertEquals("Bolshoi Theatre", logo());
        assertEquals("Bolshoi Theatre", ((GeoCoder.GeoCoderResult) TestSupport.field(main, "geoCoderResult")).toAddressLine());
    }

    @Test
    public void drawerRowsAndToolbarMenu() {
        ListView drawer = main.findViewById(R.id.main_lv_drawer);
        // Row 0 of the drawer opens the order history.
        drawer.performItemClick(null, 0, 0);
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, 1, 1);
        // Rows 1 and 2 start a chooser, so the mail or share intent itself is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body must carry the device model, the app name followed by its version, and the
        // signed-in number.
        assertTrue(body.contains(Build.MODEL) && body.contains(main.getString(R.string.app_name) + " 3.3.5") && body.contains(PHONE));
        drawer.performItemClick(null, 2, 2);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share), share.getStringExtra(Intent.EXTRA_TEXT));
        // toolbar: tariffs shown, close hidden while no order is shown
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // One frame lets the toolbar menu be built before its items are looked up.
        TestSupport.frame();
        assertTrue(toolbar.getMenu().findItem(R.id.tb_tariff).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.tb_close).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.tb_tariff, 0);
        Intent tariffs = shadowOf(main).getNextStartedActivity();
        assertEquals(TariffsActivity.class.getName(), tariffs.getComponent().getClassName());
        // The city is set before the tariffs page starts, because the loaded URL must hold the
        // user's city, token and language.
        User.getUser().setCity("Moscow");
        TariffsActivity page = Robolectric.buildActivity(TariffsActivity.class, tariffs).setup().get();
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url.startsWith("https://") && url.contains("city=Moscow&token=" + User.getUser().getToken() + "&lang=en"));
    }

    @Test
    public void startRegistersForPush() {
        // Passes once the server holds a push id under this user's token; if that never happens,
        // pumpUntil fails the test after 30 s.
        TestSupport.pumpUntil(() -> server.googleIds.containsKey(User.getUser().getToken()));
    }
}
