package com.belretia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import backend.TaxiServer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.belretia.android.models.User;
import com.belretia.android.network.OrderManager;
import com.belretia.android.ui.LauncherActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: fresh singletons, and a main looper pumped until a condition holds. */
public final class TestSupport {
    private static Executor tasks;
    private TestSupport() {}

    /**
     * Robolectric keeps one class loader for a run, so cached singletons would outlive a test.
     * Frames run only as the clock moves: the intro and radar animations never end by themselves.
     */
    public static void reset() throws Exception {
        ShadowChoreographer.setPaused(true);
        // A queue of AsyncTasks for this test alone: one left waiting by an earlier test holds up nothing.
        tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        setStatic(User.class, "user", null);
        setStatic(OrderManager.class, "instance", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The backend stand-in, running and emptied for this test. */
    public static TaxiServer server() {
        TaxiServer server = TaxiServer.start();
        server.reset();
        return server;
    }

    /** Signs the user in on the stand-in without the SMS step. */
    public static void login(TaxiServer server, String phone) {
        User.getUser().setPhone(phone);
        User.getUser().setToken(server.login(phone));
        User.getUser().save();
    }

    /** The device's last known GPS fix, which the map's my-location reads. */
    public static void locate(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    /** Starts the launcher on a SIM of Russia and plays its intro: frames step one per clock move. */
    public static LauncherActivity startLauncher() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ru");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int frame = 0; frame < 200; frame++)
            frame();
        return launcher;
    }

    /** One frame later: the clock moves 16 ms, so layout passes and the messages behind them run. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs frames (Ion replies, AsyncTask results, timers) until the condition holds. */
    public static void pumpUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            frame();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A test's pending main-looper messages die with it: call in @After to let the AsyncTasks that
     * wait for one (an Ion reply) end within the test.
     */
    public static void drainAsyncTasks() {
        AtomicBoolean done = new AtomicBoolean();
        tasks.execute(() -> done.set(true));
        pumpUntil(done::get);
    }
}
