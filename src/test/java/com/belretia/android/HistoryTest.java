/*
 * Seeds orders on both sides, some on TaxiServer and some as local Order rows, then drives
 * HistoryActivity and HistoryItemActivity. It checks the rows, where taps lead, the driver
 * details, and the rating and comment sent back. setUp resets state and logs in with PHONE, so
 * every server order is created under that phone. Network replies arrive asynchronously, so each
 * check that depends on them waits with TestSupport.pumpUntil or frame.
 */
package com.belretia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import backend.TaxiServer;
import com.belretia.android.models.Address;
import com.belretia.android.models.Order;
import com.belretia.android.network.OrderManager;
import com.belretia.android.ui.HistoryActivity;
import com.belretia.android.ui.HistoryItemActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12 history list and J13 history item, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static final String PHONE = "+79160000002";
    /**
     * A new instance for each test from setUp; its orders map is written directly to seed data.
     */
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.server();
        TestSupport.login(server, PHONE);
    }

    /**
     * Server order with time in seconds, street Arbat 10 and an empty destination. The caller can
     * change the returned object before opening an activity.
     */
    private TaxiServer.Order serverOrder(long id, int status, long time) {
        TaxiServer.Order o = new TaxiServer.Order();
        o.id = id;
        o.phone = PHONE;
        o.status = status;
        o.time = time;
        o.street = "Arbat 10";
        o.destination = "";
        o.auto = "standart";
        server.orders.put(id, o);
        return o;
    }

    /**
     * Local order with a fixed creation time in milliseconds. The Address is saved first so that
     * the order refers to a stored row.
     */
    private Order localOrder(long serverId, int status, String line) {
        Address address = new Address();
        address.setAddressLine(line);
        address.save();
        Order order = new Order();
        order.setAddress(address);
        order.setServerId(serverId);
        order.setStatus(status);
        order.setCreationTime(new Date(1_500_000_000_000L));
        order.save();
        return order;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private HistoryActivity openHistory() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.lstView);
        // Waits for exactly four rows, two section headers with one order under each, and for the
        // last row to be laid out, so row() never gets a null view holder.
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
        return history;
    }

    private View row(HistoryActivity history, int position) {
        return ((RecyclerView) history.findViewById(R.id.lstView)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsUpcomingAndFinishedOrders() {
        // One hour ahead, in seconds, so this order belongs in the upcoming section.
        long time = System.currentTimeMillis() / 1000 + 3600;
        // The null destination covers a server order that has none.
        serverOrder(7, 0, time).destination = null;
        localOrder(3, Order.ORDER_STATUS_FINISHED, "Tverskaya 1");
        HistoryActivity history = openHistory();
        String[] statuses = history.getResources().getStringArray(R.array.order_statuses);
        assertEquals(history.getString(R.string.orders_future), text(row(history, 0), R.id.txtAddress));
        View upcoming = row(history, 1);
        assertEquals("Arbat 10", text(upcoming, R.id.txtAddress));
        // Server time is in seconds and is multiplied by 1000 before formatting; the local order's
        // time below is already in milliseconds.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(time * 1000)), text(upcoming, R.id.txtDateTime));
        assertEquals(statuses[0], text(upcoming, R.id.txtStatus));
        assertEquals(history.getString(R.string.orders_finished), text(row(history, 2), R.id.txtAddress));
        View finished = row(history, 3);
        assertEquals("Tverskaya 1", text(finished, R.id.txtAddress));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(1_500_000_000_000L)), text(finished, R.id.txtDateTime));
        assertEquals(statuses[4], text(finished, R.id.txtStatus));

        // A finished order opens its detail screen, with the server id passed as order_id.
        finished.performClick();
        Intent item = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(3L, item.getLongExtra("order_id", -1));
        // An upcoming order instead becomes the current order and closes the history.
        upcoming.performClick();
        assertEquals(Long.valueOf(7), OrderManager.getInstance().getCurrentOrder().getServerId());
        assertTrue(history.isFinishing());
    }

    private HistoryItemActivity openItem(long serverId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryItemActivity.class).putExtra("order_id", serverId);
        return Robolectric.buildActivity(HistoryItemActivity.class, intent).setup().get();
    }

    @Test
    public void itemFetchesDriverAndSendsReview() {
        TaxiServer.Driver driver = server.addDriver("Ivan", 0, 55.75, 37.6);
        // Finished on the server an hour ago and assigned to the driver added above. The local row
        // holds no driver, so the item screen has to fetch it.
        TaxiServer.Order remote = serverOrder(4, 4, System.currentTimeMillis() / 1000 - 3600);
        remote.driverId = driver.id;
        localOrder(4, Order.ORDER_STATUS_FINISHED, "Tverskaya 1");
        HistoryItemActivity item = openItem(4);
        View card = item.findViewById(R.id.container_driver);
        assertEquals("Tverskaya 1", ((TextView) item.findViewById(R.id.txtStreet)).getText().toString());
        // Waits until the card is shown after the driver has been fetched.
        TestSupport.pumpUntil(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("Ivan Driver", text(card, R.id.txtDriverName));
        // The car line is expected as colour and model, a line break, then the plate number from
        // the server.
        assertEquals("White Focus\n" + driver.car_number, text(card, R.id.txtDriverCar));
        assertEquals(5f, ((RatingBar) card.findViewById(R.id.driverRating)).getRating(), 0);

        // Grants CALL_PHONE so that the tap can be expected to start ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        card.findViewById(R.id.igmCall).performClick();
        Intent call = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + driver.phone, call.getDataString());

        ((RatingBar) item.findViewById(R.id.ratingFinal)).setRating(4);
        ((EditText) item.findViewById(R.id.editReview)).setText("Fine");
        // Closing saves the rating and comment on the local order at once, while the server copy
        // is updated asynchronously, hence the wait below.
        item.findViewById(R.id.btnCloseResults).performClick();
        assertTrue(item.isFinishing());
        assertEquals(4f, Order.getById(4).getRate(), 0);
        assertEquals("Fine", Order.getById(4).getComment());
        TestSupport.pumpUntil(() -> remote.review != null);
        assertEquals(4, remote.rate);
        assertEquals("Fine", remote.review);
    }

    @Test
    public void storedDriverShownAtOnceAndEmptyFormJustCloses() {
        // Time 0 and a driver already stored locally, so the card must show at once without any
        // wait.
        TaxiServer.Order remote = serverOrder(5, 4, 0);
        Order order = localOrder(5, Order.ORDER_STATUS_FINISHED, "Tverskaya 1");
        order.setDriverId(9L);
        order.setDriverName("Oleg Driver");
        order.save();
        HistoryItemActivity item = openItem(5);
        assertEquals(View.VISIBLE, item.findViewById(R.id.container_driver).getVisibility());
        assertEquals("Oleg Driver", text(item.findViewById(R.id.container_driver), R.id.txtDriverName));
        item.findViewById(R.id.btnCloseResults).performClick();
        assertTrue(item.isFinishing());
        // Runs twenty frames to give any request time to reach the server, then checks that none
        // did, because the form was left empty.
        for (int i = 0; i < 20; i++)
            TestSupport.frame();
        assertNull(remote.review);
    }
}
