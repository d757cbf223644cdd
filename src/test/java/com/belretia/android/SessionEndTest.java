/*
 * Checks two ways the server ends what MainActivity shows. A token the server never issued sends
 * the user back to LauncherActivity with phone and token forgotten. A stored Order with a server
 * id the emptied server never created is deleted, and the main screen returns to its search state.
 * Each test starts from reset singletons and an emptied TaxiServer.
 */
package com.belretia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import backend.TaxiServer;
import com.activeandroid.query.Select;
import com.belretia.android.models.Address;
import com.belretia.android.models.Order;
import com.belretia.android.models.User;
import com.belretia.android.ui.LauncherActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J16: the server ends the session, or refuses the order being followed. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.server();
    }

    @Test
    public void refusedTokenReturnsToLauncher() {
        User.getUser().setPhone("+79160000001");
        // The token is set both on the saved User and in the default preferences under PREF_TOKEN,
        // so both stores hold the refused value.
        User.getUser().setToken("unknown-token");
        User.getUser().save();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PREF_TOKEN", "unknown-token").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity finishes itself once the server refuses the token.
        TestSupport.pumpUntil(main::isFinishing);
        assertEquals(LauncherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the refused token and its phone are forgotten: the launcher stays at phone entry
        LauncherActivity launcher = TestSupport.startLauncher();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btnContainer).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.phoneContainer).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.containerCode).getVisibility());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void statusErrorResetsScreenAndDeletesOrder() throws Exception {
        TestSupport.login(server, "+79160000001");
        // a main screen closed with Back no longer answers the refusal
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.pause().stop().destroy();
        Address address = new Address();
        address.setLat(55.75);
        address.setLon(37.61);
        address.setAddressLine("Tverskaya 1");
        address.save();
        Order order = new Order();
        order.setAddress(address);
        order.setServerId(999L);
        // The order time is the current time in seconds.
        order.setTime(String.valueOf(System.currentTimeMillis() / 1000));
        order.save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the status error has deleted the stored order from the local table.
        TestSupport.pumpUntil(() -> new Select().from(Order.class).execute().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchbox).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.btn_cancel_order).getVisibility());
        assertNull(TestSupport.field(closed.get(), "homeCarsTimer"));
    }
}
