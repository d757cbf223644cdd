/*
 * Runs the main map screen of a taxi-ordering app: a Google map with nearby cars, a search box for
 * the pickup address, car-class tabs, and the panels that follow an order from search to finished
 * ride. With no order, a repeating timer polls nearby cars, and camera moves reverse-geocode the
 * map centre into the search box; the request button opens the order-details screen, and that
 * screen's result creates the order. With an order, orderStatusTimer drives updateOrderStatus,
 * which switches the layout by the order's status, while setDefaultLayout and cleanupStatus return
 * the screen to the no-order state. Car markers are kept in a map keyed by car id, so each reply
 * moves, adds or removes them.
 */
package com.belretia.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belretia.android.listeners.RequestCallback;
import com.belretia.android.maps.TouchableWrapper;
import com.belretia.android.models.Address;
import com.belretia.android.models.MyAsyncTaskParameter;
import com.belretia.android.models.Order;
import com.belretia.android.models.User;
import com.belretia.android.network.ApiFacade;
import com.belretia.android.network.GeoCoder;
import com.belretia.android.network.GetLocationAsyncTask;
import com.belretia.android.network.OrderManager;
import com.belretia.android.network.gcm.GCMHelper;
import com.belretia.android.ui.CustomViewPager;
import com.belretia.android.ui.DummyFragment;
import com.belretia.android.ui.HistoryActivity;
import com.belretia.android.ui.LauncherActivity;
import com.belretia.android.ui.OrderDetailsActivity;
import com.belretia.android.ui.SideBarAdapter;
import com.belretia.android.ui.TariffsActivity;
import com.belretia.android.ui.pics.CircleTransform;
import com.belretia.android.ui.widgets.RadarView;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.rey.material.app.ToolbarManager;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.SnackBar;
import com.rey.material.widget.TabPageIndicator;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered as the ToolbarManager's group listener in onCreate; its onToolbarGroupChanged is
 * empty, and the navigation manager reads the current group itself instead.
 */
public class MainActivity extends AppCompatActivity implements ToolbarManager.OnToolbarGroupChangedListener {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request codes for the place picker and the order-details screen; onActivityResult tells
     * results apart by these values and by the literal 1234 used for speech results.
     */
    private int REQUEST_PLACE_PICKER = 1001;
    private int REQUEST_DETAILS = 1002;
    private Handler requestCarsHandler = null;
    /**
     * Index of the selected car-class tab, set by the page listener; it is sent with each
     * nearby-cars request, written into the pickup's auto field in newOrder and passed to
     * createOrder.
     */
    private int selectedClassType = 0;
    private boolean singleClearMarkers = false;
    /**
     * Set by the find-my-location button so that the next camera change reloads the address even
     * though the map was not dragged; onCameraChange clears it when it acts on it.
     */
    private boolean isBtnFindLocation = false;
    /**
     * True while the ride-results panel is shown; the toolbar close item then clears the finished
     * order instead of starting the cancel dialog.
     */
    private boolean isResultDrive = false;
    /**
     * Bound to the local "CLEAR_AUTH" action in onCreate.
     */
    private BroadcastReceiver clearAuthNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On an auth reset, both polling timers are stopped before the launcher is started on
            // a new, cleared task, so nothing keeps running after this activity finishes.
            if (orderStatusTimer != null) {
                orderStatusTimer.invalidate();
            }
            if (homeCarsTimer != null) {
                homeCarsTimer.invalidate();
            }
            Intent launcherIntent = new Intent(MainActivity.this, LauncherActivity.class);
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.this.startActivity(launcherIntent);
            MainActivity.this.finish();
        }
    };
    /**
     * Bound to the local "ORDER_STATUS_ERROR" action: the screen goes back to the no-order layout,
     * which also stops the status timer, and the stored order, if any, is deleted.
     */
    private BroadcastReceiver orderStatusErrorNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDefaultLayout();
            if (OrderManager.getInstance().getOrder() != null) {
                OrderManager.getInstance().getOrder().delete();
            }
        }
    };
    private Toolbar mToolbar;
    private DrawerLayout dl_navigator;
    private FrameLayout fl_drawer;
    private ListView lv_drawer;
    private CustomViewPager vp;
    private TabPageIndicator tpi;
    private SnackBar mSnackBar;
    private ToolbarManager mToolbarManager;
    private PagerAdapter mPagerAdapter;
    private SearchBox searchBox;
    private GoogleMap mMap;
    private FloatingActionButton btnFindMyLocation;
    /**
     * Car-class names from resources; their count sets the number of tabs, and each name,
     * upper-cased, is a tab title.
     */
    private String[] taxi_classes;
    private View deatailsView;
    private CheckBox chChild;
    private CheckBox chConditioner;
    private CheckBox chNoSmoke;
    /**
     * Ride option flags, edited through showDetails and reset by cleanupStatus and after an
     * immediate order starts.
     */
    private boolean needChild;
    private boolean needCondi;
    private boolean needNoSmoke;
    private FloatingActionButton btnCancelOrder;
    /**
     * The location-disabled dialog while it is up, so that checkGPS on each resume does not stack
     * another copy; it is cleared when its button is pressed.
     */
    private AlertDialog alertNoGps = null;
    private boolean storagePermissionAsked = false;
    /**
     * Main-thread handler for the find-my-location retries; onDestroy removes its pending
     * callbacks.
     */
    private Handler locationRetryHandler = new Handler();
    private ImageView icMe;
    private Button btn_request_car;
    private View containerDriver;
    private View containerCost;
    /**
     * Status poll for the current order, run once from onCreate and then by orderStatusTimer. With
     * no order it does nothing; otherwise it keeps the arrival countdown in step with the status,
     * asks the server for the current status and rebuilds the layout for it in the callback.
     */
    private Runnable updateOrderStatus = new Runnable() {

        // Time in ms of the last travel-time request for an approved order. It lives in this one
        // runnable instance, so the 30000 ms throttle holds across ticks, and starting at 0 makes
        // the first tick send a request.
        private long getArriveTime = 0;

        @Override
        public void run() {
            final Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                // The countdown timer is created only once while the order is in the arrived
                // state, and it is stopped and nulled on any other status, so a later arrival
                // starts it afresh.
                if (order.getStatus().equals(Order.ORDER_STATUS_ARRIVE)) {
                    if (orderArriveTimer == null) {
                        orderArriveTimer = AWTimer.scheduleTimerRepeat(1000L, new Runnable() {
                            @Override
                            public void run() {
                                // Seconds left of a 600 s wait after getArriveTime, which is
                                // compared with the clock in whole seconds. Example: 125 s after
                                // arrival, time is 600 - 125 = 475, shown as 07:55.
                                final long time = order.getArriveTime() + 600L - System.currentTimeMillis() / 1000;
                                final int seconds = (int) (time % 60);
                                final int minutes = (int) (time / 60 % 60);
                                final String sTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                                ((TextView) containerDriver.findViewById(R.id.txtArriveTime)).setText(sTime);
                            }
                        });
                    }
                } else if (orderArriveTimer != null) {
                    orderArriveTimer.invalidate();
                    orderArriveTimer = null;
                }
                // The switch in the callback reads the status from the order object captured at
                // the top of this tick.
                OrderManager.getInstance().requestCurrentOrderStatus(new OrderManager.ParamRunnable() {
                    @Override
                    public void run(Object param) {
                        // Gestures are turned back on for every status; only the new-order case
                        // disables them again, so the map stays fixed while the search radar runs.
                        String title = getString(R.string.title_activity_main);
                        if (mMap != null) {
                            mMap.getUiSettings().setAllGesturesEnabled(true);
                        }
                        // A result of 1 is taken as a ban: polling stops and the screen returns to
                        // the no-order layout without the status being read.
                        if (param.equals(1)) {
                            if (orderStatusTimer != null) {
                                orderStatusTimer.invalidate();
                                orderStatusTimer = null;
                            }
                            showMessage(R.string.title_order_banned, R.string.msg_banned, 0, false, null);
                            setDefaultLayout();
                        } else {
                            switch (order.getStatus()) {
                                // Searching for a car: map gestures are off, the order layout is
                                // applied without forcing, the driver panel is hidden, and the
                                // cars sent with the order are drawn without zooming.
                                case Order.ORDER_STATUS_NEW: { // new
                                    title = getString(R.string.title_taxi_search);
                                    if (mMap != null)
                                        mMap.getUiSettings().setAllGesturesEnabled(false);
                                    showResults(false);
                                    setOrderLayout(false, false);
                                    setDriverContainerVisible(false, true);
                                    updateCars(order.taxi_array, false, false);
                                }
                                break;
                                // A driver has been found: updateCars with needZoomFirst centres
                                // on the first car of the order's taxi array, and the driver panel
                                // is shown.
                                case Order.ORDER_STATUS_FOUND: { // approved
                                    title = getString(R.string.title_taxi_found);
                                    updateCars(order.taxi_array, false, true);
                                    setDriverContainerVisible(true, true);
                                    showResults(false);
                                    // The travel time from the driver's position to the pickup is
                                    // requested at most once every 30000 ms, and the reply is used
                                    // only if the order is still in the found state when it
                                    // arrives.
                                    long time = System.currentTimeMillis();
                                    if (time - getArriveTime > 30000) {
                                        getArriveTime = time;
                                        try {
                                            ApiFacade.getInstance().getTimeAndDuration(order.getOrderResponse().driver.lat, order.getOrderResponse().driver.lon,
                                                order.getAddress().getLat(), order.getAddress().getLon(), new ApiFacade.APIListener() {
                                                    @Override
                                                    public void onResult(JsonObject object) {
                                                        if (order.getStatus().equals(Order.ORDER_STATUS_FOUND)) {
                                                            try {
                                                                // Reads rows[0].elements[0].duration.value and turns
                                                                // it into whole minutes. Example: 754 becomes 754 /
                                                                // 60 = 12, shown as "12" plus the minutes label. A
                                                                // missing field throws, and the text is left as it
                                                                // was.
                                                                int duration = (int) (object.get("rows").getAsJsonArray().get(0).getAsJsonObject().get("elements").getAsJsonArray().get(0).getAsJsonObject().get("duration").getAsJsonObject().get("value").getAsLong() / 60);
                                                                ((TextView) containerDriver.findViewById(R.id.txtArriveTime)).setText(String.valueOf(duration) + " " + getString(R.string.minutes));
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception e, JsonObject error) {

                                                    }
                                                });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                break;
                                case Order.ORDER_STATUS_ARRIVE: { // ready
                                    title = getString(R.string.title_taxi_arrived);
                                    updateCars(order.taxi_array, false, true);
                                    setDriverContainerVisible(true, true);
                                    showResults(false);
                                    // The arrived message is shown once per order;
                                    // setDefaultLayout resets arrivedDialog so the next order can
                                    // show it again.
                                    if (arrivedDialog == null) {
                                        arrivedDialog = showMessage(R.string.title_taxi_arrived, R.string.msg_taxi_arrived, R.string.btn_taxi_arrived, false, null);
                                    }
                                }
                                break;
                                // Ride in progress: the driver panel stays, with its arrival line
                                // hidden for this status, and the cost panel is shown. The cost is
                                // requested on each tick, and the panel is refreshed when it
                                // arrives.
                                case Order.ORDER_STATUS_CLIENT_INSIDE: // order started
                                    title = getString(R.string.title_client_inside);
                                    updateCars(order.taxi_array, false, true);
                                    setDriverContainerVisible(true, false);
                                    setCostContainerVisible(true, false);
                                    showResults(false);
                                    OrderManager.getInstance().getOrderCost(order, new OrderManager.ParamRunnable() {
                                        @Override
                                        public void run(Object param) {
                                            setCostContainerVisible(true, false);
                                        }
                                    });
                                    break;
                                // Ride finished: polling stops and the results panel is shown.
                                // cleanupStatus runs only when the user closes that panel or uses
                                // the toolbar close item.
                                case Order.ORDER_STATUS_FINISHED: // order finished
                                    if (orderStatusTimer != null) {
                                        orderStatusTimer.invalidate();
                                        orderStatusTimer = null;
                                    }
                                    setCostContainerVisible(true, false);
                                    showResults(true);
                                    break;
                                // Either side cancelled: the panels close and the markers are
                                // cleared, and clearMarkers also stops nearby-car polling.
                                case Order.ORDER_STATUS_CLIENT_DRIVER_CANCLED:
                                case Order.ORDER_STATUS_CLIENT_CANCLED:
                                    showResults(false);
                                    setCostContainerVisible(false, false);
                                    clearMarkers();
                                    break;
                                case Order.ORDER_STATUS_CLIENT_BANNED:
                                {
                                    if (orderStatusTimer != null) {
                                        orderStatusTimer.invalidate();
                                        orderStatusTimer = null;
                                    }
                                    showMessage(R.string.title_order_banned, R.string.msg_banned, 0, false, null);
                                    setDefaultLayout();
                                    cleanupStatus();
                                }
                                break;
                                // No car was found: the order is cleared and the screen reset
                                // before the message is shown.
                                case Order.ORDER_STATUS_NOT_FOUND:
                                    cleanupStatus();
                                    showMessage(R.string.title_not_found, R.string.msg_not_found, R.string.msg_ok, false, null);
                                    break;
                            }
                            // Statuses that set no title of their own leave the toolbar showing
                            // the activity title.
                            if (mToolbar != null) {
                                mToolbar.setTitle(title);
                            }
                        }
                    }
                });

            }
        }
    };
    private Location driverLocation;
    private boolean isZoomed = false;
    private AWTimer orderStatusTimer;

    /**
     * Builds the map, registers for push messages, wires the drawer, toolbar, class tabs, buttons
     * and search box, then registers the two local receivers and runs one status poll so that a
     * stored order shows at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setUpMapIfNeeded();
        new GCMHelper(this).register();
        taxi_classes = getResources().getStringArray(R.array.taxi_classes);

        dl_navigator = (DrawerLayout) findViewById(R.id.main_dl);
        fl_drawer = (FrameLayout) findViewById(R.id.main_fl_drawer);
        lv_drawer = (ListView) findViewById(R.id.main_lv_drawer);
        lv_drawer.setAdapter(new SideBarAdapter(this));
        lv_drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dl_navigator.closeDrawers();
                if (position == 0)
                    startActivity(new Intent(MainActivity.this, HistoryActivity.class));
                if (position == 1) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.support_mail)));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.theme_mail));
                    // The support mail body carries the device model, the app name and version,
                    // and the user's phone; without package info no mail is sent.
                    PackageInfo pInfo = null;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (pInfo == null) return;

                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.hello) + "\n\n" + Build.MODEL + "\n" + getResources().getString(R.string.app_name) + " " + pInfo.versionName + "\n" + User.getUser().getPhone());
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_call_support_full)));
                }
                if (position == 2) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_title)));
                }
                Log.d("test", "tet");
            }
        });

        lv_drawer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("test", "tet");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        vp = (CustomViewPager) findViewById(R.id.main_vp);
        tpi = (TabPageIndicator) findViewById(R.id.main_tpi);
        mSnackBar = (SnackBar) findViewById(R.id.main_sn);

        mToolbarManager = new ToolbarManager(getDelegate(), mToolbar, 0, R.style.ToolbarRippleStyle, R.anim.abc_fade_in, R.anim.abc_fade_out);
        mToolbarManager.setNavigationManager(new ToolbarManager.BaseNavigationManager(R.style.NavigationDrawerDrawable, getSupportFragmentManager(), mToolbar, dl_navigator) {
            @Override
            public void onNavigationClick() {
                // Outside toolbar group 0 the navigation icon acts as back and returns to group 0;
                // in group 0 it toggles the left drawer. isBackState and the drawer sliding sync
                // below use the same group test.
                if (mToolbarManager.getCurrentGroup() != 0) {
                    mToolbarManager.setCurrentGroup(0);
                } else {
                    if (dl_navigator.isDrawerOpen(Gravity.LEFT)) {
                        dl_navigator.closeDrawer(Gravity.LEFT);
                    } else {
                        dl_navigator.openDrawer(Gravity.LEFT);
                    }
                }
            }

            @Override
            public boolean isBackState() {
                return super.isBackState() || mToolbarManager.getCurrentGroup() != 0;
            }

            @Override
            protected boolean shouldSyncDrawerSlidingProgress() {
                return super.shouldSyncDrawerSlidingProgress() && mToolbarManager.getCurrentGroup() == 0;
            }
        });
        mToolbarManager.registerOnToolbarGroupChangedListener(this);

        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        vp.setAdapter(mPagerAdapter);
        tpi.setViewPager(vp);
        // The selected tab becomes the car class used for the next nearby-car request and the next
        // order.
        tpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedClassType = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        vp.setCurrentItem(0);

        btnCancelOrder = (FloatingActionButton) findViewById(R.id.btn_cancel_order);
        // The request button starts newOrder; it is hidden at start and shown again by
        // zoomToLocation's callbacks or by a finished address lookup.
        findViewById(R.id.btn_request_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrder();
            }
        });
        btn_request_car = ((Button) findViewById(R.id.btn_request_car));
        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });
        btnFindMyLocation = (FloatingActionButton) findViewById(R.id.btn_my_location);
        // Recentres on the user: it asks for fine location, then zooms to the map's own location
        // or keeps retrying. The flag makes the resulting camera change load the address.
        btnFindMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBtnFindLocation = true;
                if (mMap != null) {
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Location location = mMap.getMyLocation();
                            if (location == null) {
                                // Tries to read the location again every 3000 ms until one is
                                // available, with no limit on the number of tries. A new click
                                // replaces the tries of the last one, and onDestroy ends them.
                                locationRetryHandler.removeCallbacksAndMessages(null);
                                locationRetryHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Location location = null;
                                        try {
                                            location = mMap.getMyLocation();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        if (location != null) {
                                            zoomToLocation(location);
                                        } else {
                                            locationRetryHandler.postDelayed(this, 3000L);
                                        }
                                    }
                                }, 3000L);
                            } else {
                                zoomToLocation(location);
                            }
                        }
                    };
                    // The location is read only after the permission is granted; on refusal
                    // nothing happens, and isBtnFindLocation stays set until the next camera
                    // change.
                    RxPermissions rxPermissions = new RxPermissions(MainActivity.this);
                    rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (granted != null && granted) {
                                runnable.run();
                            }
                        }
                    });
                }
            }
        });
        /*
        *
        * Init Search Box
        *
        * */
        searchBox = (SearchBox) findViewById(R.id.searchbox);
        searchBox.setLogoText(getString(R.string.find_you));
        // The search box menu opens the place picker, whose result is handled under
        // REQUEST_PLACE_PICKER in onActivityResult; a failure to build the picker intent is only
        // logged.
        searchBox.setMenuListener(new SearchBox.MenuListener() {
            @Override
            public void onMenuClick() {
                try {
                    PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                    Intent intent = intentBuilder.build(MainActivity.this);
                    startActivityForResult(intent, REQUEST_PLACE_PICKER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        icMe = (ImageView) findViewById(R.id.ic_me);

        searchBox.setSearchListener(new SearchBox.SearchListener() {
            @Override
            public void onSearchOpened() {
                // On opening, the search field is filled with the geocoded address unless the user
                // has already edited it.
                if (geoCoderResult != null && !geoCoderResult.edited) {
                    searchBox.setSearchString(geoCoderResult.toAddressLine());
                }
                icMe.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSearchCleared() {

            }

            @Override
            public void onSearchClosed() {
                icMe.setVisibility(View.VISIBLE);
                // On close, the typed text becomes the shown address and replaces the geocoded
                // line, and it is marked edited so the next opening keeps it.
                searchBox.setLogoText(searchBox.getSearchText());
                if (geoCoderResult != null) {
                    geoCoderResult.addressLine = searchBox.getSearchText();
                    geoCoderResult.edited = true;
                }
            }

            @Override
            public void onSearchTermChanged() {

            }

            @Override
            public void onSearch(String result) {
                if (geoCoderResult != null) {
                    geoCoderResult.addressLine = searchBox.getSearchText();
                    geoCoderResult.edited = true;
                }
            }

            @Override
            public void itemSelected(SearchResult result) {
                // Picking a saved address sets placesSelected, so that the camera move from
                // zoomToLocation is not treated as a drag that would reverse-geocode over this
                // choice; onCameraChange clears the flag on the first change.
                placesSelected = true;
                geoCoderResult = GeoCoder.makeGeoCoderResult();
                Address address = ((Address) result.object);
                geoCoderResult.street = address.getStreet();
                geoCoderResult.house = address.getHouse();
                geoCoderResult.lat = address.getLat();
                geoCoderResult.lon = address.getLon();
                geoCoderResult.edited = true;
                geoCoderResult.city = User.getUser().getCity();
                searchBox.setLogoText(address.toAddressLine());
                Location loc = new Location("saved");
                loc.setLatitude(address.getLat());
                loc.setLongitude(address.getLon());
                zoomToLocation(loc);
            }
        });

        // Hidden at start; zoomToLocation's callbacks show it once the camera settles with no
        // order panel on screen.
        btn_request_car.setVisibility(View.INVISIBLE);

        // init driver info
        containerDriver = findViewById(R.id.container_driver);
        containerCost = findViewById(R.id.container_cost);

        // Both receivers use the application's local broadcast manager, so only broadcasts sent
        // inside the app process reach them; onDestroy unregisters them.
        LocalBroadcastManager.getInstance(TaxiApp.getInstance()).registerReceiver(clearAuthNotification, new IntentFilter("CLEAR_AUTH"));
        LocalBroadcastManager.getInstance(TaxiApp.getInstance()).registerReceiver(orderStatusErrorNotification, new IntentFilter("ORDER_STATUS_ERROR"));

        // With no stored order this run returns at once; with one, it draws the order layout
        // before onResume starts the timer.
        updateOrderStatus.run();
    }

    /**
     * Shows or hides the ride-results panel and keeps isResultDrive in step with it. When the
     * panel is shown, its close button marks the order finished, sends a review if the user gave a
     * rating or text, and clears the order.
     */
    private void showResults(boolean b) {
        if (containerResults == null)
            containerResults = findViewById(R.id.containerResults);
        containerResults.setVisibility(b ? View.VISIBLE : View.GONE);
        if (containerResults.getVisibility() == View.VISIBLE) {
            isResultDrive = true;
            containerResults.findViewById(R.id.btnCloseResults).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Order order = OrderManager.getInstance().getOrder();
                    if (order != null) {
                        order.setFinished(true);
                        order.save();
                    }

                    EditText text = (EditText) findViewById(R.id.editReview);
                    RatingBar bar = (RatingBar) findViewById(R.id.ratingFinal);
                    // A review is sent only when a rating above 0 or some text was entered. The
                    // rating is cut to a whole number for the server, so 3.5 stars are sent as 3
                    // while 3.5 is saved locally.
                    if (bar.getRating() > 0 || text.getText().length() > 0) {
                        order.setComment(text.getText().toString());
                        order.setRate(bar.getRating());
                        order.save();
                        ApiFacade.getInstance().setReview(order, (int) bar.getRating(), text.getText().toString(), new ApiFacade.APIListener() {
                            @Override
                            public void onResult(JsonObject object) {

                            }

                            @Override
                            public void onError(Exception e, JsonObject error) {

                            }
                        });
                    }

                    // Cleanup runs at once, without waiting for the review response, whose
                    // callbacks do nothing.
                    cleanupStatus();
                }
            });
        } else {
            isResultDrive = false;
        }
    }

    /**
     * Clears the current order, the selection (with its pickup) and option flags, and both order
     * timers, then returns to the default layout.
     */
    private void cleanupStatus() {
        OrderManager.getInstance().clearCurrentOrder();
        placesSelected = false;
        geoCoderResult = null;
        tpi.setCurrentItem(0);
        singleClearMarkers = false;
        needNoSmoke = false;
        needCondi = false;
        needChild = false;
        notFoundDialog = null;
        if (orderArriveTimer != null) {
            orderArriveTimer.invalidate();
            orderArriveTimer = null;
        }
        if (orderStatusTimer != null) {
            orderStatusTimer.invalidate();
            orderStatusTimer = null;
        }

        // Both order timers are gone by this point, so setDefaultLayout restarts only the
        // nearby-car polling.
        setDefaultLayout();
    }

    /**
     * Switches to the order layout: car polling stops, the cancel button replaces the search,
     * location and request controls, and the tabs are hidden. The first switch (tabs still
     * visible) or force also clears the markers and, while the order is new or missing, adds the
     * radar view and zooms to 15 around the current centre.
     */
    private void setOrderLayout(boolean newOrder, boolean force) {

        stopCarsRequesting();
        if (btnCancelOrder.getVisibility() != View.VISIBLE) {
            btnCancelOrder.setVisibility(View.VISIBLE);
        }
        if (btnFindMyLocation.getVisibility() != View.INVISIBLE) {
            btnFindMyLocation.setVisibility(View.INVISIBLE);
        }
        if (searchBox.getVisibility() != View.INVISIBLE) {
            searchBox.setVisibility(View.INVISIBLE);
        }

        btn_request_car.setVisibility(View.INVISIBLE);

        if (findViewById(R.id.main_tpi).getVisibility() != View.GONE) {
            findViewById(R.id.main_tpi).setVisibility(View.GONE);
            force = true;
        }
        if (force) {
            if (mMap != null) {
                clearMarkers();
            }
            // The radar is shown only while no driver is assigned; with an order in any status
            // other than new, need becomes false.
            boolean need = true;
            if (OrderManager.getInstance().getOrder() != null) {
                if (OrderManager.getInstance().getOrder().getStatus() != Order.ORDER_STATUS_NEW) {
                    need = false;
                }
            }

            if (need) {
                // A single RadarView is kept and added over the map wrapper; hideRadarView removes
                // it and nulls the field.
                if (radarView == null) {
                    radarView = new RadarView(this);
                    touchableWrapper.addView(radarView);
                }
                if (mMap != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, 15);
                    mMap.animateCamera(update);
                }
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Drops the receivers and any pending location retries, so none of them runs after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(TaxiApp.getInstance()).unregisterReceiver(clearAuthNotification);
        LocalBroadcastManager.getInstance(TaxiApp.getInstance()).unregisterReceiver(orderStatusErrorNotification);
        locationRetryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked once: the system's permission dialog itself pauses and resumes this activity.
        if (!storagePermissionAsked) {
            storagePermissionAsked = true;
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {

                }
            });
        }
        // With an order, status polling restarts (or the kept timer is fired again) and the order
        // layout is restored. Otherwise, if a location provider is on and no place was picked, the
        // map recentres on the user.
        if (OrderManager.getInstance().getOrder() != null) {
            if (orderStatusTimer == null) {
                orderStatusTimer = AWTimer.scheduleTimerRepeat(1000, updateOrderStatus);
            } else {
                orderStatusTimer.fire();
            }
            setOrderLayout(false, false);
        } else {
            if (checkGPS()) {
                if (!placesSelected) {
                    btnFindMyLocation.performClick();
                }
            }
        }
    }

    private LocationManager manager;

    /**
     * Returns true when either the GPS or the network provider is enabled; otherwise a
     * non-cancelable dialog points to the location settings and false is returned.
     */
    private boolean checkGPS() {
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (alertNoGps == null)
                alertNoGps = showMessage(R.string.title_gps_disabled, R.string.msg_gps_disabled, R.string.ok_gps_disabled, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertNoGps = null;

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
            return false;
        }
        return true;
    }

    /**
     * Asks for confirmation, then cancels on the server. The stronger warning is used once the
     * status is past new. The negative button confirms, and the positive one only closes the
     * dialog.
     */
    private void cancelOrder() {
        boolean needAlert = false;
        final Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            if (order.getStatus() > Order.ORDER_STATUS_NEW) {
                needAlert = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_cancel_order);
        builder.setMessage(needAlert ? R.string.msg_cancel_order_alert : R.string.msg_cancel_order);
        builder.setPositiveButton(R.string.btn_cancel_order_dismiss, null);
        builder.setNegativeButton(R.string.btn_cancel_order_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog cannot be cancelled by the user and is dismissed only in the
                // cancel callback.
                final ProgressDialog progressDialog = showProgress(R.string.title_cancel_order, R.string.msg_cancel_wait, null);
                OrderManager.getInstance().cancelOrder(order, new OrderManager.ParamRunnable() {
                    @Override
                    public void run(Object param) {

                        progressDialog.dismiss();

                        // The local order is marked cancelled and finished whatever the server
                        // answered. A result of 1 shows an error and keeps the layout, and any
                        // other result clears the order.
                        if (order != null) {
                            order.setStatus(Order.ORDER_STATUS_CLIENT_CANCLED);
                            order.setFinished(true);
                            order.save();
                        }
                        if (param.equals(1)) {
                            showMessage(R.string.title_cancel_order, R.string.error_new_order, 0, false, null);
                        } else {
                            cleanupStatus();
                        }

                    }
                });
            }
        });
        builder.create().show();
    }

    private AlertDialog arrivedDialog;
    private AlertDialog notFoundDialog;

    /**
     * Returns the screen to the no-order state: order panels hidden; request, location, search and
     * tab controls shown; radar removed; status timer stopped. clearMarkers must come before
     * startCarsRequesting, since it also cancels the car timer, and the reverse order would leave
     * no polling.
     */
    private void setDefaultLayout() {
        clearedSingle = false;
        arrivedDialog = null;
        mToolbar.setTitle(getResources().getString(R.string.app_name));
        setCostContainerVisible(false, false);
        showResults(false);
        setDriverContainerVisible(false, false);
        btn_request_car.setVisibility(View.VISIBLE);
        btnCancelOrder.setVisibility(View.GONE);
        icMe.setVisibility(View.VISIBLE);
        if (orderStatusTimer != null) {
            orderStatusTimer.invalidate();
        }
        clearMarkers();
        hideRadarView();
        startCarsRequesting();

        btnCancelOrder.setVisibility(View.INVISIBLE);
        btnFindMyLocation.setVisibility(View.VISIBLE);
        searchBox.setVisibility(View.VISIBLE);
        findViewById(R.id.main_tpi).setVisibility(View.VISIBLE);

        if (mMap != null) {
            mMap.getUiSettings().setAllGesturesEnabled(true);
            // The click reuses the find-my-location flow to recentre and reload the address.
            btnFindMyLocation.performClick();
        }
        invalidateOptionsMenu();

    }

    /**
     * Fills a pickup from the map centre and the user's stored address when none was chosen, then
     * opens the order-details screen with it and the selected class; the result returns under
     * REQUEST_DETAILS. The task does no background work, so its steps run on the main thread in
     * order.
     */
    private void newOrder() {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                if (geoCoderResult == null) {
                    if (mMap == null) {
                        return;
                    }
                    LatLng coords = mMap.getCameraPosition().target;

                    geoCoderResult = new GeoCoder.GeoCoderResult();
                    // This pickup takes its text from the address last stored for the user and its
                    // point from the camera target.
                    geoCoderResult.addressLine = User.getUser().getAddress();
                    geoCoderResult.city = User.getUser().getCity();
                    geoCoderResult.country = User.getUser().getCountry();
                    geoCoderResult.lat = coords.latitude;
                    geoCoderResult.lon = coords.longitude;
                    geoCoderResult.street = "";
                } else {
                    if (searchBox.getSearchText() != null && !searchBox.getSearchText().isEmpty()) {
                    }
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                Intent intent = new Intent(MainActivity.this, OrderDetailsActivity.class);
                geoCoderResult.auto = selectedClassType;
                intent.putExtra("geo", geoCoderResult);
                startActivityForResult(intent, REQUEST_DETAILS);
            }
        }.execute(this);
    }

    /**
     * Removes the radar view later on the main thread. The inner null check lets removal calls
     * queued before the first one end quietly, and removal errors are ignored.
     */
    private void hideRadarView() {
        if (radarView != null) {
            ((ViewGroup) radarView.getParent()).post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (radarView != null) {
                                try {
                                    radarView.clearAnimation();
                                    ((ViewGroup) radarView.getParent()).removeView(radarView);
                                    radarView = null;
                                } catch (Exception ex) {

                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the driver panel and fills it only when it changes from hidden to shown, so the photo
     * load and the call listener are set once per showing; the arrival line is updated on every
     * call.
     */
    private void setDriverContainerVisible(final boolean visible, boolean animation) {
        if (visible) {
            final Order order = OrderManager.getInstance().getOrder();
            if (containerDriver.getVisibility() == View.INVISIBLE || containerDriver.getVisibility() == View.GONE) {
                containerDriver.setVisibility(View.VISIBLE);
                icMe.setVisibility(View.GONE);
                hideRadarView();


                try {
                    TextView driverName = (TextView) containerDriver.findViewById(R.id.txtDriverName);
                    TextView driverCar = (TextView) containerDriver.findViewById(R.id.txtDriverCar);
                    TextView txtDriverRatingCount = (TextView) containerDriver.findViewById(R.id.txtDriverRatingCount);
                    RatingBar rating = (RatingBar) containerDriver.findViewById(R.id.driverRating);

                    // The photo is loaded only for a non-empty URL and is cropped to a circle.
                    if (order.getDriverPhoto() != null && order.getDriverPhoto().length() > 0) {
                        Picasso.with(this).load(OrderManager.getInstance().getOrder().getDriverPhoto()).transform(new CircleTransform()).into(((ImageView) containerDriver.findViewById(R.id.igmDriverPhoto)));
                    }
                    driverName.setText(order.getDriverName());
                    driverCar.setText(order.getDriverCarTitle() + "\n" + order.getDriverCarNumber());
                    txtDriverRatingCount.setText("");
                    rating.setRating(order.getDriver_rate());

                    containerDriver.findViewById(R.id.igmCall).setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("CheckResult")
                        @Override
                        public void onClick(View v) {
                            // Calling needs CALL_PHONE at the time of the tap; without the grant
                            // nothing happens, and a failure to start the call is ignored.
                            RxPermissions rxPermissions = new RxPermissions(MainActivity.this);
                            rxPermissions.request(Manifest.permission.CALL_PHONE).subscribe(new Consumer<Boolean>() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void accept(Boolean granted) throws Exception {
                                    if (granted != null && granted) {
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.getDriverPhone()));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception ex) {

                }
            }
            // The arrival line is hidden while the client is inside and shown for every other
            // status.
            if (order.getStatus().equals(Order.ORDER_STATUS_CLIENT_INSIDE)) {
                containerDriver.findViewById(R.id.txtArriveTime).setVisibility(View.GONE);
            } else {
                containerDriver.findViewById(R.id.txtArriveTime).setVisibility(View.VISIBLE);
            }
        } else {
            if (containerDriver.getVisibility() == View.VISIBLE) {
                containerDriver.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On the first showing it hides the cancel button and requests the cost. The callback calls
     * this method again, which finds the panel visible and only fills the fields, so no second
     * request follows. Fields are written only once the order has a cost.
     */
    private void setCostContainerVisible(final boolean visible, boolean animation) {
        final Order order = OrderManager.getInstance().getOrder();
        if (visible) {
            if (containerCost.getVisibility() == View.INVISIBLE || containerCost.getVisibility() == View.GONE) {
                containerCost.setVisibility(View.VISIBLE);
                icMe.setVisibility(View.GONE);
                hideRadarView();

                btnCancelOrder.setVisibility(View.GONE);

                OrderManager.getInstance().getOrderCost(order, new OrderManager.ParamRunnable() {
                    @Override
                    public void run(Object param) {
                        try {
                            setCostContainerVisible(visible, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            if (order.getCost() != null) {
                TextView txtCost = (TextView) containerCost.findViewById(R.id.txtCost);
                TextView txtDistance = (TextView) containerCost.findViewById(R.id.txtDistance);
                TextView txtDuration = (TextView) containerCost.findViewById(R.id.txtDuration);
                if (order.getCost() != null) {
                    String currency = order.getCurrency();
                    // A currency equal to the text "null" falls back to the default currency
                    // string.
                    if (currency.equals("null")) {
                        currency = getResources().getString(R.string.currency);
                    }
                    txtCost.setText(order.getCost() + " " + currency);
                }
                if (order.getDistance() != null) {
                    // Distance is shown with two decimals in the device locale: 12.345 appears as
                    // "12.35" plus the km sign.
                    txtDistance.setText(String.format(Locale.getDefault(), "%.2f", order.getDistance())
                        + " " + getString(R.string.sign_km));
                }
                if (order.getDuration() != null) {
                    // Duration is divided by 60 and truncated: 754 becomes 12 minutes.
                    txtDuration.setText((int) (order.getDuration() / 60) + " " + getString(R.string.minutes));
                }
            }
        } else {
            if (containerCost.getVisibility() == View.VISIBLE) {
                containerCost.setVisibility(View.GONE);
            }
        }
    }

    private ProgressDialog showProgress(int sTitle, int sMessage, DialogInterface.OnCancelListener onCancelListener) {
        return ProgressDialog.show(this, getString(sTitle), getString(sMessage), true, false, onCancelListener);
    }

    /**
     * Shows a one-button dialog. A button id of 0 uses the OK label, and notCancelable makes back
     * and outside taps do nothing. The button always dismisses before calling clickListener. If
     * showing throws, null is returned, so callers that keep the dialog must allow null.
     */
    private AlertDialog showMessage(int sTitle, int sMessage, int sButtonTitle, boolean notCancelable, final DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sTitle);
        builder.setMessage(sMessage);
        builder.setCancelable(!notCancelable);
        builder.setPositiveButton(sButtonTitle == 0 ? R.string.msg_ok : sButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (clickListener != null) {
                    clickListener.onClick(dialog, which);
                }
            }
        });
        AlertDialog alertDialog = null;
        try {
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception ex) {
            alertDialog = null;
        }
        return alertDialog;
    }


    /**
     * Car polling is stopped and nulled, but the status timer is only invalidated and kept, so
     * onResume takes its fire() branch rather than scheduling a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopCarsRequesting();
        if (orderStatusTimer != null) {
            orderStatusTimer.invalidate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.tb_tariff:
                startActivity(new Intent(this, TariffsActivity.class));
                break;
            // The close item clears a finished ride when the results panel is up; otherwise it
            // runs the cancel flow.
            case R.id.tb_close:
                if (isResultDrive) {
                    cleanupStatus();
                    isResultDrive = false;
                    containerDriver.setVisibility(View.GONE);
                } else {
                    closeCurrentOrder();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void closeCurrentOrder() {
        cancelOrder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mToolbarManager.createMenu(R.menu.menu_main);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The close item shows with the order layout and the tariff item without it;
        // invalidateOptionsMenu in both layout methods brings this up to date.
        mToolbarManager.onPrepareMenu();
        boolean orderVisible = isOrderVisible();
        MenuItem itemBack = mToolbar.getMenu().findItem(R.id.tb_close);
        MenuItem itemTariff = mToolbar.getMenu().findItem(R.id.tb_tariff);
        itemBack.setVisible(orderVisible);
        itemTariff.setVisible(!orderVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds a map fragment and takes the map once it is ready, so mMap stays null until then and
     * every user of it checks for null. The touch wrapper closes an open search whenever the map
     * is touched.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();

            fragmentTransaction.add(R.id.mapFragment, supportMapFragment);
            fragmentTransaction.commit();

            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    if (mMap != null) {
                        setUpMap();
                    }
                }
            });

            touchableWrapper = (TouchableWrapper) findViewById(R.id.touchableWrapper);
            touchableWrapper.listener = new TouchableWrapper.ITouchableWrapperListener() {
                @Override
                public void onTouch() {
                    if (searchBox.isSearchOpen()) {
                        searchBox.toggleSearch();
                    }
                }
            };
        }
    }

    /**
     * Enables the my-location layer and installs the map listeners.
     * <p/>
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        // The map's own location button is turned off; the floating button handles recentring
        // instead.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                zoomToLocation(mMap.getMyLocation());
                return true;
            }
        });

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Only the first location fix recentres the map; later fixes leave the camera
                // where the user put it.
                if (!isZoomed) {
                    isZoomed = true;
                    zoomToLocation(location);
                }
            }
        });

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // One camera change is skipped after a picked place, so the chosen address is not
                // replaced by a reverse-geocoded one.
                if (placesSelected) {
                    placesSelected = false;
                    return;
                }
                double lastLat = mMap.getCameraPosition().target.latitude;
                double lastLng = mMap.getCameraPosition().target.longitude;

                // && binds tighter than ||, so the address loads when a touch has ended after a
                // drag, or after the find-my-location button whatever the touch state.
                if (!touchableWrapper.ismMapIsTouching() && touchableWrapper.isMapTouched() || isBtnFindLocation) {
                    Log.d("Map", "Did end scrolling");
                    isBtnFindLocation = false;
                    try {
                        loadAddress();
                        // The touched flag is reset only when the target is not at 0 latitude and
                        // longitude; otherwise it stays set for the next change.
                        if (lastLat != 0.0 && lastLng != 0.0) {
                            touchableWrapper.setMapTouched(false);
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Starts nearby-car polling if it is not already running: a timer built with 5000 ms loads the
     * cars around the user's stored point, city and selected class, and draws them with busy read
     * as an int. The timer is fired straight away so the cars appear without waiting.
     */
    private void startCarsRequesting() {
        if (homeCarsTimer == null) {
            homeCarsTimer = new AWTimer(new Runnable() {
                @Override
                public void run() {
                    ApiFacade.getInstance().loadHomeCars(User.getUser().getLat(), User.getUser().getLon(), User.getUser().getCity(), selectedClassType, new ApiFacade.APIListener() {
                        @Override
                        public void onResult(JsonObject object) {
                            try {
                                // Replies without a taxi_array are ignored, and the markers are
                                // left as they were.
                                updateCars(object.get("taxi_array").getAsJsonArray(), true, false);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onError(Exception e, JsonObject error) {

                        }
                    });
                }
            }, 5000L);
            homeCarsTimer.fire();
        }
    }

    /**
     * While false, each updateCars call first clears all markers when the order is past new; only
     * setDefaultLayout writes it.
     */
    private boolean clearedSingle = false;
    /**
     * Markers on the map, keyed by car id, so each reply can move a known car instead of adding a
     * new marker.
     */
    private Map<Long, Marker> markers = new HashMap<>();
    private GeoCoder.GeoCoderResult geoCoderResult;
    private boolean placesSelected;
    private AWTimer homeCarsTimer;
    private AWTimer orderArriveTimer;
    private TouchableWrapper touchableWrapper;
    private RadarView radarView;
    private View containerResults;

    // intBool: the "busy" flag arrives as an int instead of a boolean
    public void updateCars(JsonArray array, boolean intBool, boolean needZoomFirst) {
        // A null array leaves the markers as they are.
        if (array == null) {
            return;
        }
        // With an order past new, the old markers are wiped first, so the driver's car is drawn on
        // an empty map.
        if (!clearedSingle) {
            if (OrderManager.getInstance().getOrder() != null) {
                if (OrderManager.getInstance().getOrder().getStatus() > Order.ORDER_STATUS_NEW) {
                    clearMarkers();
                }
            }
        }
        List<Long> markerIds = new ArrayList<>();
        if (mMap != null) {
            // Nothing is drawn while the map is not ready. markerIds collects the ids seen in this
            // reply for the removal pass below.
            for (JsonElement element : array) {
                JsonObject car_object = element.getAsJsonObject();
                long car_id = car_object.get("id").getAsLong();
                markerIds.add(car_id);
                double car_lat = car_object.get("lat").getAsDouble();
                double car_lon = car_object.get("lon").getAsDouble();
                // busy arrives as an int in the nearby-cars reply (above 0 means busy) and as a
                // boolean in the order's taxi array; busy cars are drawn at 0.3 alpha.
                boolean car_busy = intBool ? car_object.get("busy").getAsInt() > 0 : car_object.get("busy").getAsBoolean();
                {
                    Marker marker;
                    if (markers.containsKey(car_id)) {
                        marker = markers.get(car_id);
                        marker.setPosition(new LatLng(car_lat, car_lon));
                    } else {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(car_lat, car_lon));
                        markerOptions.alpha(car_busy ? 0.3f : 1.0f);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_free));
                        markerOptions.anchor(0.5f, 0.5f);
                        marker = mMap.addMarker(markerOptions);
                        markers.put(car_id, marker);
                    }
                    marker.setAlpha(car_busy ? 0.3f : 1.0f);
                    marker.setPosition(new LatLng(car_lat, car_lon));

                    // With needZoomFirst the loop stops at the first car after zooming to it, so
                    // only that car's id lands in markerIds and every other marker is removed
                    // below.
                    if (!needZoomFirst)
                        continue;
                    if (driverLocation == null) {
                        driverLocation = new Location("car");
                    }
                    mMap.stopAnimation();
                    driverLocation.setLatitude(car_lat);
                    driverLocation.setLongitude(car_lon);
                    zoomToLocation(driverLocation);
                    break;
                }
            }

            synchronized (this) {
                // Ids are read from a copy, so entries can be removed from markers during the loop
                // without breaking the iteration.
                Map<Long, Marker> markersClone = new HashMap<>();
                markersClone.putAll(markers);

                for (Long id : markersClone.keySet()) {
                    if (!markerIds.contains(id)) {
                        Marker marker = markers.get(id);
                        if (marker != null) {
                            marker.remove();
                            markers.remove(id);
                        }
                    }
                }
            }

        }
    }

    /**
     * Also stops nearby-car polling, so a caller that wants the cars back must call
     * startCarsRequesting after it; mMap.clear() removes anything else drawn on the map as well.
     */
    public void clearMarkers() {
        stopCarsRequesting();
        if (mMap != null) {
            for (long id : markers.keySet()) {
                Marker marker = markers.get(id);
                marker.remove();
            }
        }
        markers.clear();
        if (mMap != null)
            mMap.clear();
    }

    private void stopCarsRequesting() {
        if (homeCarsTimer != null) {
            homeCarsTimer.invalidate();
            homeCarsTimer = null;
        }
    }

    /**
     * The order layout counts as on screen whenever the search box is not visible.
     */
    private boolean isOrderVisible() {
        return searchBox.getVisibility() != View.VISIBLE;
    }

    /**
     * Runs only with no order, or while the order layout is off screen. It stores the camera
     * target as the user's point, restarts car polling there, lists saved addresses near it as
     * search suggestions, and reverse-geocodes it into the search box.
     */
    private void loadAddress() throws IOException {
        if ((OrderManager.getInstance().getOrder() == null || !isOrderVisible()) && mMap != null) {
            LatLng coords = mMap.getCameraPosition().target;
            User.getUser().setLat(coords.latitude);
            User.getUser().setLon(coords.longitude);
            User.getUser().save();
            startCarsRequesting();
            searchBox.setLogoText(getString(R.string.find_you));
            searchBox.showLoading(true);
            new AsyncTask() {
                private List<Address> nearest;

                @Override
                protected Object doInBackground(Object[] params) {
                    // Address.searchNearests runs off the main thread with a radius argument of
                    // 1000.0; the suggestion list is replaced on the main thread once it returns.
                    nearest = Address.searchNearests(coords.latitude, coords.longitude, 1000.0);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    searchBox.clearSearchable();
                    for (Address address : nearest) {
                        SearchResult option = new SearchResult(address.toAddressLine(), getResources().getDrawable(R.drawable.ic_me), address);
                        searchBox.addSearchable(option);
                    }
                }
            }.execute(this);
            // The request button is hidden during the lookup, and its success callback shows it
            // again only if it was visible before.
            boolean isNewOrderVisible = btn_request_car.getVisibility() == View.VISIBLE;
            if (isNewOrderVisible) {
                btn_request_car.setVisibility(View.INVISIBLE);
            }
            getAddressFromLocation(coords.latitude, coords.longitude, isNewOrderVisible);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLACE_PICKER
            && resultCode == RESULT_OK) {

            // The user has selected a place. Extract the name and address.
            final Place place = PlacePicker.getPlace(data, this);

            final CharSequence name = place.getName();
            final CharSequence address = place.getAddress();
            Location location = new Location("places");
            location.setLatitude(place.getLatLng().latitude);
            location.setLongitude(place.getLatLng().longitude);
            // placesSelected makes onCameraChange skip the move caused by zoomToLocation below,
            // keeping the picked name as the address.
            placesSelected = true;

            geoCoderResult = GeoCoder.makeGeoCoderResult();
            geoCoderResult.addressLine = name.toString();
            geoCoderResult.lat = place.getLatLng().latitude;
            geoCoderResult.lon = place.getLatLng().longitude;
            geoCoderResult.edited = true;
            geoCoderResult.city = User.getUser().getCity();
            searchBox.setLogoText(name.toString());

            zoomToLocation(location);
        }
        // Results under code 1234 are speech matches, which are handed to the search box.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchBox.populateEditText(matches);
        }
        if (requestCode == REQUEST_DETAILS && resultCode == RESULT_OK) {
            // The details screen returns the edited pickup, which replaces the one that was sent.
            geoCoderResult = (GeoCoder.GeoCoderResult) data.getSerializableExtra("geo");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // A non-zero result from createOrder means the order was not created:
                    // onCancelled then shows the error on the main thread instead of onPostExecute.
                    if (OrderManager.getInstance().createOrder(geoCoderResult, selectedClassType, geoCoderResult.destination,
                        geoCoderResult.needChild, geoCoderResult.condition, geoCoderResult.nosmoking) != 0) {
                        cancel(false);
                        return null;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An immediate order switches to the order layout; a later one shows a
                            // success message and clears the screen.
                            if (geoCoderResult.isNow()) {
                                btn_request_car.setVisibility(View.INVISIBLE);
                                setOrderLayout(true, false);
                            } else {
                                showMessage(R.string.title_new_order, R.string.msg_order_successful, 0, false, null);
                                cleanupStatus();
                            }
                        }
                    });
                    return null;
                }

                @Override
                protected void onCancelled() {
                    showMessage(R.string.title_new_order, R.string.error_new_order, 0, false, null);
                    cleanupStatus();
                }

                @Override
                protected void onPostExecute(Void o) {
                    super.onPostExecute(o);
                    // A pre-order's cleanupStatus has already cleared the pickup.
                    if (geoCoderResult != null && geoCoderResult.isNow()) {
                        // Polling of the new order starts here, on the main thread, after the
                        // layout has switched; a later order opens the history screen instead.
                        orderStatusTimer = AWTimer.scheduleTimerRepeat(1000, updateOrderStatus);
                        needChild = false;
                        needCondi = false;
                        needNoSmoke = false;
                    } else {
                        startActivity(new Intent(MainActivity.this, HistoryActivity.class));
                    }
                }
            }.execute();
            // The camera moves to the pickup right away, without waiting for the order to be
            // created.
            if (geoCoderResult.isNow()) {
                Location location = new Location("places");
                location.setLatitude(geoCoderResult.lat);
                location.setLongitude(geoCoderResult.lon);
                zoomToLocation(location);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void mic(View v) {
        searchBox.micClick();
    }

    /**
     * While an order has no driver (status below found), the given location is replaced by the
     * order's pickup, so every recentring goes there. The camera animates to zoom 17.5; the
     * request button is hidden during the move and shown again at its end unless the cancel button
     * or the cost panel is up.
     */
    private void zoomToLocation(Location location) {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            if (order.getStatus() < Order.ORDER_STATUS_FOUND) {
                location = new Location("my");
                location.setLatitude(order.getAddress().getLat());
                location.setLongitude(order.getAddress().getLon());
            }
        }
        CameraPosition camPosition = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(),
                        location.getLongitude())).zoom(17.5f)
                .build();

        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (btnCancelOrder.getVisibility() != View.VISIBLE && containerCost.getVisibility() != View.VISIBLE)
                        btn_request_car.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancel() {
                    if (btnCancelOrder.getVisibility() != View.VISIBLE && containerCost.getVisibility() != View.VISIBLE)
                        btn_request_car.setVisibility(View.VISIBLE);
                }
            });
            btn_request_car.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onToolbarGroupChanged(int group, int previousGroup) {
    }

    /**
     * Shows the ride options in a dialog whose checkboxes start from the current flags; OK copies
     * them back, and dismiss keeps the old values.
     */
    private void showDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_order_details);
        builder.setMessage("");
        builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                needCondi = chConditioner.isChecked();
                needNoSmoke = chNoSmoke.isChecked();
                needChild = chChild.isChecked();

            }
        });
        builder.setNegativeButton(R.string.msg_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        deatailsView = getLayoutInflater().inflate(R.layout.order_details_view, null);
        chConditioner = (CheckBox) deatailsView.findViewById(R.id.chConditioner);
        chNoSmoke = (CheckBox) deatailsView.findViewById(R.id.chNoSmoke);
        chChild = (CheckBox) deatailsView.findViewById(R.id.chChild);
        chConditioner.setCheckedImmediately(needCondi);
        chNoSmoke.setCheckedImmediately(needNoSmoke);
        chChild.setCheckedImmediately(needChild);
        builder.setView(deatailsView);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Serves one tab per car class. Three fragments are made up front and returned by position,
     * while the count and the upper-cased titles come from taxi_classes.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        private DummyFragment[] fragment;

        private PagerAdapter(FragmentManager fm) {
            super(fm);

            fragment = new DummyFragment[]{
                DummyFragment.newInstance(0), DummyFragment.newInstance(1), DummyFragment.newInstance(2)};
        }

        @Override
        public Fragment getItem(int position) {
            return fragment[position];
        }

        @Override
        public int getCount() {
            return taxi_classes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return taxi_classes[position].toUpperCase();
        }
    }

    /**
     * Back first closes an open search, then an open drawer, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (searchBox.isSearchOpen()) {
            searchBox.toggleSearch();
        } else {
            if (dl_navigator.isDrawerOpen(Gravity.LEFT)) {
                dl_navigator.closeDrawers();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Reverse-geocodes the point in a GetLocationAsyncTask, and on success reads the address from
     * the User record. A null or empty address shows the lookup-error text; any other address
     * fills the logo and the search field and closes the search box. The error callback does
     * nothing.
     */
    private void getAddressFromLocation(double latitude, double longitude, final boolean isNewOrderVisible) {

        final RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void success() {
                User user = User.getUser();
                String address = user.getAddress();
                if (isNewOrderVisible) {
                    btn_request_car.setVisibility(View.VISIBLE);
                }
                searchBox.showLoading(false);
                searchBox.setEntrance("");
                if (address == null) {
                    searchBox.setLogoText(getString(R.string.find_you_error));
                } else if (address.length() > 0) {
                    searchBox.setLogoText(address);
                    searchBox.setSearchString(address);
                    searchBox.closeSearch();
                } else {
                    searchBox.setLogoText(getString(R.string.find_you_error));
                }
            }

            @Override
            public void error() {

            }
        };

        GetLocationAsyncTask getLocationAsyncTask = new GetLocationAsyncTask();
        final MyAsyncTaskParameter myAsyncTaskParameter = new MyAsyncTaskParameter(latitude, longitude, this, requestCallback);

        getLocationAsyncTask.execute(myAsyncTaskParameter);
    }

}
