/*
 * Places taxi orders from a signed-in MainActivity through OrderDetailsActivity and follows them
 * as the TaxiServer backend moves them through accept, arrival, start, finish, cancellation and
 * refusal. setUp signs in, seeds a pickup address and one driver, grants location, storage and
 * call permissions, and waits until my-location has named the pickup. order() opens the details
 * screen from the intent MainActivity started, submits it, and hands the details result back to
 * MainActivity, which then sends the order. Tests then drive the server and poll views, dialogs
 * and the local Order table. tearDown drains the AsyncTask executor so that no task outlives its
 * test.
 */
package com.belretia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;
import backend.TaxiServer;
import com.activeandroid.query.Select;
import com.belretia.android.models.*;
import com.belretia.android.network.*;
import com.belretia.android.ui.*;
import com.google.android.gms.location.places.*;
import com.google.android.gms.maps.model.LatLng;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J8-J11, J14: ordering a car from MainActivity through OrderDetailsActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    private TaxiServer server;
    private TaxiServer.Driver driver;
    private MainActivity main;

    /** Logged in at Tverskaya 1, a driver nearby, MainActivity has found the address. */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.server();
        TestSupport.login(server, "+79160000002");
        // Emptied so that autocomplete offers only the places a test adds itself.
        Places.GeoDataApi.places.clear();
        server.addAddress(55.7558, 37.6173, "Tverskaya", "1", "Moscow", "Moscow", "Russia");
        driver = server.addDriver("Ivan", 0, 55.77, 37.62);
        Application app = RuntimeEnvironment.getApplication();
        // All three permissions are granted up front so that no permission request interrupts the
        // order flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        TestSupport.locate(55.7558, 37.6173);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One frame lets layout run before the my-location button is clicked.
        TestSupport.frame();
        findMe("Tverskaya 1");
    }

    private void findMe(String address) {
        click(main, R.id.btn_my_location);
        // Waits for both the stored user address and a visible request button before any test goes
        // on to order.
        TestSupport.pumpUntil(() -> address.equals(User.getUser().getAddress()) && shown(R.id.btn_request_car));
    }

    @After
    public void tearDown() {
        TestSupport.drainAsyncTasks();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private OrderDetailsActivity openDetails() {
        click(main, R.id.btn_request_car);
        // Peek, not get: the intent stays queued, so order() can later take it as the request
        // whose result MainActivity receives.
        TestSupport.pumpUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The details screen is built from that very intent, so it sees the pickup that
        // MainActivity put into it.
        return Robolectric.buildActivity(OrderDetailsActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
    }

    private void pickTime(OrderDetailsActivity details, int day, int hour, int minute) {
        click(details, R.id.btnTime);
        // The time picker is a popup whose content's first child holds three NumberPickers for
        // day, hour and minute, and whose second child confirms.
        LinearLayout root = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[] values = {day, hour, minute};
        for (int i = 0; i < 3; i++)
            ((NumberPicker) ((LinearLayout) root.getChildAt(0)).getChildAt(i)).setValue(values[i]);
        root.getChildAt(1).performClick();
    }

    /** Request car, then request on the details screen, whose result goes back to MainActivity. */
    private TaxiServer.Order order(boolean tomorrow) {
        int before = server.orders.size();
        OrderDetailsActivity details = openDetails();
        // Day 1 at 10:30 makes a pre-order; without it, the time stays at now.
        if (tomorrow)
            pickTime(details, 1, 10, 30);
        click(details, R.id.btnRequestCar);
        // Robolectric does not route results between activities, so the details result is
        // delivered by hand to MainActivity for the request it started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(details).getResultIntent());
        // Either a new server order or the error dialog ends the wait, so a refused send still
        // returns.
        TestSupport.pumpUntil(() -> server.orders.size() > before || dialogSays(R.string.error_new_order));
        // The map size is used as the key: with one earlier order, the second one placed is
        // fetched under key 2. When the send failed, the newest earlier order comes back, or null
        // if there is none.
        return server.orders.get((long) server.orders.size());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean dialogSays(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only for a showing dialog whose message view holds exactly the given string.
        return dialog != null && dialog.isShowing() && main.getString(message).contentEquals(text(dialog.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void orderDetailsFillTheRequest() {
        // Two places share a name but differ in their secondary text, and each has a matching
        // address on the server.
        Places.GeoDataApi.places.add(new Place("a", "Arbat 10", "Podolsk, Russia", new LatLng(55.43, 37.54)));
        Places.GeoDataApi.places.add(new Place("b", "Arbat 10", "Moscow, Russia", new LatLng(55.75, 37.59)));
        server.addAddress(55.43, 37.54, "Arbat", "10", "Podolsk", "Moscow", "Russia");
        server.addAddress(55.752, 37.5925, "Arbat", "10", "Moscow", "Moscow", "Russia");
        OrderDetailsActivity details = openDetails();
        View screen = details.getWindow().getDecorView();
        assertEquals("Tverskaya 1", text(screen, R.id.txtStreet));
        AutoCompleteTextView destination = details.findViewById(R.id.txtDestination);
        ListAdapter found = destination.getAdapter();
        // Android filters on a thread of its own (Robolectric on this one): the list shown changes only with the results
        ReflectionHelpers.callInstanceMethod(((Filterable) found).getFilter(), "performFiltering", ReflectionHelpers.ClassParameter.from(CharSequence.class, "Arbat"));
        assertEquals(0, found.getCount());
        destination.setText("Arbat");
        // Setting the text starts the real filter, and the rows appear only once its results are
        // published through the looper.
        TestSupport.pumpUntil(() -> found.getCount() > 0);
        assertEquals("Arbat 10", text(found.getView(0, null, null), android.R.id.text1));
        // The first row shows the bare name while the last row adds the secondary text, so the two
        // same-named places can be told apart.
        assertEquals("Arbat 10, Podolsk, Russia", text(found.getView(found.getCount() - 1, null, null), android.R.id.text1));
        // Choosing the first row sets the destination that the geo result checked below must hold.
        destination.getOnItemClickListener().onItemClick(null, null, 0, 0); // the list's first row
        TestSupport.pumpUntil(() -> details.findViewById(R.id.txtSumm).getVisibility() == View.VISIBLE);
        assertEquals("132 rub.", text(screen, R.id.txtSumm)); // 1.6 km, standard class
        pickTime(details, 1, 10, 30);
        assertTrue(text(screen, R.id.btnTime).endsWith(" 10:30"));
        // All three pickers at 0 put the time back to now.
        pickTime(details, 0, 0, 0);
        assertEquals("Now", text(screen, R.id.btnTime));
        ((CheckBox) details.findViewById(R.id.chChild)).setChecked(true);
        ((CheckBox) details.findViewById(R.id.chConditioner)).setChecked(true);
        click(details, R.id.btnRequestCar);
        // Requesting finishes the details screen with a serializable geo extra holding the
        // destination, time and options; no-smoking stays false because it was never checked.
        GeoCoder.GeoCoderResult geo = (GeoCoder.GeoCoderResult) shadowOf(details).getResultIntent().getSerializableExtra("geo");
        assertEquals("Arbat 10, Moscow, Russia", geo.destination);
        assertTrue(details.isFinishing() && geo.isNow() && geo.needChild && geo.condition && !geo.nosmoking);
    }

    @Test
    public void orderForNowFollowsTheDriver() {
        TaxiServer.Order order = order(false);
        // While a car is being searched for, the cancel button replaces the search box and the
        // radar view exists.
        TestSupport.pumpUntil(() -> shown(R.id.btn_cancel_order) && !shown(R.id.searchbox));
        assertNotNull(ReflectionHelpers.getField(main, "radarView"));

        server.accept(order.id, driver.id);
        TestSupport.pumpUntil(() -> text(R.id.txtArriveTime).equals("3 min")); // 1.6 km at 30 km/h
        assertEquals("Ivan Driver", text(R.id.txtDriverName));
        click(main, R.id.igmCall);
        Intent call = shadowOf(main).getNextStartedActivity();
        // The action and the number are compared as one string, so a mismatch shows both.
        assertEquals(Intent.ACTION_CALL + " tel:" + driver.phone, call.getAction() + " " + call.getDataString());

        server.arrive(order.id);
        TestSupport.pumpUntil(() -> dialogSays(R.string.msg_taxi_arrived));
        // The dialog object is kept so that, after the arrive-time view switches to a clock time,
        // its still being the latest dialog proves the later polls raised no second one.
        Dialog arrived = ShadowDialog.getLatestDialog();
        TestSupport.pumpUntil(() -> text(R.id.txtArriveTime).matches("09:5\\d"));
        assertSame(arrived, ShadowDialog.getLatestDialog());

        // The driver is moved onto the pickup before the ride starts.
        driver.lat = 55.7558;
        driver.lon = 37.6173;
        server.start(order.id);
        TestSupport.pumpUntil(() -> text(R.id.txtCost).equals("100 RUB"));

        server.finish(order.id);
        TestSupport.pumpUntil(() -> shown(R.id.containerResults));
        ((RatingBar) main.findViewById(R.id.ratingFinal)).setRating(4);
        ((EditText) main.findViewById(R.id.editReview)).setText("Fine");
        // Closing the results sends the rating and review to the server, stores them on the local
        // Order marked finished, and brings the search box back.
        click(main, R.id.btnCloseResults);
        TestSupport.pumpUntil(() -> "Fine".equals(order.review) && order.rate == 4);
        Order stored = new Select().from(Order.class).executeSingle();
        assertTrue("Fine".equals(stored.getComment()) && stored.getRate() == 4 && stored.getFinished());
        assertTrue(shown(R.id.searchbox) && !shown(R.id.containerResults) && !shown(R.id.btn_cancel_order));
        // the next order starts from the place the map shows now
        server.addAddress(55.7601, 37.6186, "Petrovka", "5", "Moscow", "Moscow", "Russia");
        TestSupport.locate(55.7601, 37.6186);
        findMe("Petrovka 5");
        // The new order must carry the new fix and its geocoded street, not the previous pickup.
        TaxiServer.Order next = order(false);
        assertTrue(next.lat == 55.7601 && next.lon == 37.6186 && "Petrovka 5".equals(next.street));
    }

    /**
     * Cancels through the confirmation dialog; here the negative button is the one that goes on
     * with cancelling, as the status checks after it show.
     */
    private void cancel(int message) {
        click(main, R.id.btn_cancel_order);
        assertTrue(dialogSays(message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void cancelBeforeAndAfterDriverAccepted() {
        TaxiServer.Order first = order(false);
        TestSupport.pumpUntil(() -> shown(R.id.btn_cancel_order));
        // Before any driver accepts, the plain confirmation is asked; cancelling sets status 6
        // both on the server and on the stored Order.
        cancel(R.string.msg_cancel_order);
        TestSupport.pumpUntil(() -> shown(R.id.searchbox) && !shown(R.id.btn_cancel_order));
        assertEquals(6, first.status);
        Order stored = new Select().from(Order.class).executeSingle();
        assertTrue(stored.getStatus() == 6 && stored.getFinished());

        TaxiServer.Order second = order(false);
        server.accept(second.id, driver.id);
        TestSupport.pumpUntil(() -> shown(R.id.container_driver));
        // After acceptance, a different warning message is asked.
        cancel(R.string.msg_cancel_order_alert);
        server.finish(second.id); // too late: the stand-in refuses
        TestSupport.pumpUntil(() -> dialogSays(R.string.error_new_order));
    }

    @Test
    public void preOrderIsListedInHistory() {
        // A pre-order for tomorrow at 10:30: success is reported in a dialog and the history
        // screen is started.
        order(true);
        TestSupport.pumpUntil(() -> dialogSays(R.string.msg_order_successful) && shadowOf(main).peekNextStartedActivity() != null);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = history.findViewById(R.id.lstView);
        // Row 0 is the future-orders header, and row 1 is the pre-order with its pickup and time.
        TestSupport.pumpUntil(() -> list.getChildCount() > 1);
        assertEquals(history.getString(R.string.orders_future), text(list.getChildAt(0), R.id.txtAddress));
        assertEquals("Tverskaya 1", text(list.getChildAt(1), R.id.txtAddress));
        assertTrue(text(list.getChildAt(1), R.id.txtDateTime).endsWith(" 10:30"));
    }

    @Test
    public void restartResumesOpenOrder() throws Exception {
        TaxiServer.Order order = order(false);
        TestSupport.pumpUntil(() -> shown(R.id.btn_cancel_order));
        main.finish();
        // Clearing the singleton means the new activity cannot reuse the old OrderManager's state
        // for the open order.
        TestSupport.setStatic(OrderManager.class, "instance", null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.pumpUntil(() -> shown(R.id.btn_cancel_order) && !shown(R.id.searchbox));
        // The rebuilt screen still follows the order, since an accept shows the driver's name.
        server.accept(order.id, driver.id);
        TestSupport.pumpUntil(() -> "Ivan Driver".equals(text(R.id.txtDriverName)));
    }

    @Test
    public void refusedOrdersShowTheirMessage() throws Exception {
        // A banned order shows its message and the screen returns to the search box.
        server.ban(order(false).id);
        TestSupport.pumpUntil(() -> dialogSays(R.string.msg_banned) && shown(R.id.searchbox));
        server.maxTime = -40; // the 30 s lead of an order for now already ran out
        order(false);
        TestSupport.pumpUntil(() -> dialogSays(R.string.msg_not_found) && shown(R.id.searchbox));
        TestSupport.setField(ApiFacade.getInstance(), "apiUrl", "http://127.0.0.1:1/"); // backend unreachable
        // order() returns as soon as the error dialog is up, because no server order was added.
        order(false);
        assertTrue(dialogSays(R.string.error_new_order) && shown(R.id.searchbox) && !shown(R.id.btn_cancel_order));
        // No order from these refused sends is left in the local table with a status below 4.
        assertNull(new Select().from(Order.class).where("status < 4").executeSingle());
    }
}
