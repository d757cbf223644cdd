package com.belretia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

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
        User.getUser().setToken("unknown-token");
        User.getUser().save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.pumpUntil(main::isFinishing);
        assertEquals(LauncherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusErrorResetsScreenAndDeletesOrder() {
        TestSupport.login(server, "+79160000001");
        Address address = new Address();
        address.setLat(55.75);
        address.setLon(37.61);
        address.setAddressLine("Tverskaya 1");
        address.save();
        Order order = new Order();
        order.setAddress(address);
        order.setServerId(999L);
        order.setTime(String.valueOf(System.currentTimeMillis() / 1000));
        order.save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.pumpUntil(() -> new Select().from(Order.class).execute().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchbox).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.btn_cancel_order).getVisibility());
    }
}
