/*
 * Keeps the client's taxi order in one process-wide instance and talks to the server through
 * ApiFacade to create that order, poll its status, cancel it and fetch its cost. createOrder saves
 * an Address and an Order locally, sends the order, and blocks the calling thread until a listener
 * stores 0 or 1 in a shared AtomicReference. getOrder prefers the in-memory currentOrder and
 * otherwise picks a stored order whose pickup is near. requestStatus copies each server reply into
 * the Order and saves it. Results go back through ParamRunnable as Integer codes: 0 for success, 1
 * for a server error, and 2 when requestStatus gets an exception.
 */
package com.belretia.android.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.activeandroid.query.Select;
import com.belretia.android.TaxiApp;
import com.belretia.android.models.Address;
import com.belretia.android.models.Order;
import com.belretia.android.models.User;
import com.belretia.android.models.online.OrderResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Менеджер для создания заказа на такси
 */
public class OrderManager
{
    /**
     * The order the UI treats as active. It is set by setCurrentOrder and by a successful
     * requestStatus unless that order is client-cancelled, and cleared by clearCurrentOrder; while
     * it is non-null, getOrder returns it without querying the database.
     */
    private Order currentOrder = null;
    private static OrderManager instance;
    private Gson gson = new Gson();

    /**
     * Creates the instance lazily; the method is synchronized on the class, so two threads making
     * the first call at once cannot build two managers.
     */
    public synchronized static OrderManager getInstance()
    {
        if (instance == null)
            instance = new OrderManager();
        return instance;
    }

    public Order getCurrentOrder()
    {
        return currentOrder;
    }

    public void setCurrentOrder(Order currentOrder)
    {
        this.currentOrder = currentOrder;
    }

    public void clearCurrentOrder(){
        currentOrder = null;
    }

    /**
     * Возвращает активный ордер
     */
    public Order getOrder()
    {
        if (currentOrder != null)
            return currentOrder;
        // Current time in Unix seconds, the same unit createOrder uses when it stores the order
        // time string.
        long time = (new Date()).getTime() / 1000;

        // Newest rows come first, so the first one that passes the time test below is the one
        // returned.
        List<Order> dbOrders = new Select()
                .from(Order.class)
                .where("status < 4 and finished = 0")
                .orderBy("Id DESC")
                .execute();


        for (Order dbOrder: dbOrders) {
            // Orders without a time string are skipped, so parseLong never receives null or an
            // empty string.
            if (dbOrder.getTime() == null || dbOrder.getTime().isEmpty())
                continue;
            long orderTime = Long.parseLong(dbOrder.getTime());
            // Seconds left until pickup, negative when pickup has passed, so overdue orders also
            // pass the test. Example: time 1000 and orderTime 1500 give 500, which is at most 600,
            // so the order is returned; orderTime 1700 gives 700 and that row is skipped.
            long timeDiff = orderTime - time;

            // заказ, до подачи которого осталось не более 10 минут
            if (timeDiff <= 10*60) {
                Log.d("tag", dbOrder.serialize().toString());
                return dbOrder;
            }
        }

        // Reached when there is no in-memory order and no stored unfinished order within the
        // window.
        return null;
    }

    /**
     * Созадние заказа на такси
     *
     * @param address Адрес
     * @param autoType 0 - standart, 1 - comfort, 2 - busines
     * @param destination Куда
     * @param allowChild Перевозка детей
     * @param condition Флаг condition заказа
     * @param nosmoke Не для курящих
     * @return 0 в случае успеха и 1 в случае ошибки
     */
    public int createOrder(GeoCoder.GeoCoderResult address, int autoType, String destination,
                              boolean allowChild, boolean condition, boolean nosmoke)
    {
        // Both checks return 1 before anything is written to the database.
        if (User.getUser() == null)
            return 1;

        if (address == null)
            return 1;

        // autoType indexes this array, so only 0, 1 and 2 are valid; any other value throws at
        // setAuto below.
        String[] autoTypeString = new String[3];
        autoTypeString[0] = "standart";
        autoTypeString[1] = "comfort";
        autoTypeString[2] = "busines";

        // An address that searchAddress finds for this city and line is reused, otherwise a new
        // one is made; either way its coordinates, city and line are overwritten and it is saved
        // before the order refers to it.
        Address addr = Address.searchAddress(User.getUser().getCity(), address.toAddressLine());
        if (addr == null)
            addr = new Address();
        addr.setLat(address.lat);
        addr.setLon(address.lon);
        addr.setCity(User.getUser().getCity());

        addr.setAddressLine(address.toAddressLine());
        addr.save();


        final Order order = new Order();
        order.setAddress(addr);
        order.setDestination(destination);
        order.setChild(allowChild);
        order.setCondition(condition);
        order.setNoSmoke(nosmoke);
        order.setStatus(Order.ORDER_STATUS_NEW);
        order.setAuto(autoTypeString[autoType]);
        // address.time is in milliseconds and a positive value means a scheduled pickup, stored in
        // seconds (1700000000000 becomes "1700000000"); otherwise pickup is set 30 seconds from
        // now.
        if (address.time > 0)
            order.setTime(String.valueOf(address.time/1000));
        else
            order.setTime(String.valueOf((new Date().getTime()/1000) + 30));



        order.setCreationTime(new Date());
        // The order gets a local row before the request, so onError has a row to delete.
        order.save();


        // Serves as both the result holder and the monitor; null means no answer has arrived yet.
        final AtomicReference<Integer> atomicReference = new AtomicReference<Integer>();

        // Выполняем запрос на сервер
        ApiFacade.getInstance().newOrder(order, new ApiFacade.APIListener() {
            @Override
            public void onResult(JsonObject result) {
                // A successful reply must carry order, max_time and current_time.
                long order_id = result.get("order").getAsLong();
                long max_time = result.get("max_time").getAsLong();
                long current_time = result.get("current_time").getAsLong();

                // Device clock minus server clock in seconds. Example: device 1000 and server 990
                // give 10, which requestStatus later adds to the server's arrive_time.
                long deltaTime = System.currentTimeMillis()/1000 - current_time;

                // разница с текущим таймом меня нужна для правильного расчета таймингов
                order.setServer_time_delta(deltaTime);

                // устанавливаем ожидаемое время на ответ
                order.setWaitTime(max_time);

                // устанавливаем ИД с сервера. Теперь можно вывести экран с ожиданием
                order.setServerId(order_id);
                order.save();

                // The value is set and notify is called while holding the monitor the waiting
                // thread uses, so the wake-up cannot slip in between its null check and its wait.
                synchronized (atomicReference) {
                    atomicReference.set(0);
                    atomicReference.notify();
                }
            }

            @Override
            public void onError(Exception exception, JsonObject result) {
                // Removes the local row so a failed creation leaves no order for getOrder to pick
                // up.
                order.delete();

                synchronized (atomicReference) {
                    atomicReference.set(1);
                    atomicReference.notify();
                }
            }
        });

        // Blocks the caller until one listener has stored a code; the while loop re-checks after
        // any wake-up, and an interrupt is only printed before waiting resumes.
        synchronized (atomicReference) {
            while (atomicReference.get() == null)
                try {
                    atomicReference.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }

        getOrder();
        // 0 when the server accepted the order, 1 when it reported an error.
        return atomicReference.get();
    }

    /**
     * Callback for the asynchronous methods below; in this class its param is always an Integer
     * result code.
     */
    public static interface ParamRunnable
    {
        void run(Object param);
    }
    /**
     * Запрос стаутса ордера на сервере
     *
     * @param order Ордер
     */
    public void requestStatus(final Order order, final ParamRunnable runnable)
    {
        ApiFacade.getInstance().getOrderStatus(order, new ApiFacade.APIListener() {
            @Override
            public void onResult(JsonObject result)
            {
                Log.d("API", result.toString());

                if (order.getStatus() != Order.ORDER_STATUS_CLIENT_CANCLED)
                    currentOrder = order;

                // The whole reply is mapped to OrderResponse, while taxi_array is kept as raw JSON
                // on the order.
                OrderResponse response = gson.fromJson(result, OrderResponse.class);
                order.taxi_array = result.get("taxi_array").getAsJsonArray();
                order.setOrderResponse(response);
                order.setStatus(response.getIntStatus());
                order.setDriverCarNumber(response.driver.car_number);
                // Capitalises the colour and appends the car. Example: colour "red" and car
                // "Sedan" give "Red Sedan"; a colour of two characters or fewer is dropped and
                // only the car is shown.
                if (response.driver.color != null && response.driver.color.length() > 2)
                    order.setDriverCarTitle(response.driver.color.substring(0, 1).toUpperCase()
                            + response.driver.color.substring(1)
                            + " " + response.driver.car);
                else
                    order.setDriverCarTitle(response.driver.car);

                order.setDriverId(response.driver.id);
                order.setDriverName(response.driver.name + " " + response.driver.last_name);
                order.setDriverPhone(response.driver.phone);
                order.setDriverPhoto(response.driver.avatar_url);
                order.setDriver_rate(response.driver.rating);


                // The arrival time is set only once, shifted by the device-server delta from
                // createOrder.
                if (response.order_info.arrive_time != 0 && order.getArriveTime() == null)
                    order.setArriveTime(response.order_info.arrive_time + order.getServer_time_delta());

                // The deadline is computed once: max_time is added to the order's getLongTime()
                // value when it is positive, else to the current seconds. The result is a seconds
                // value wrapped in Date, and the later check also compares seconds, so both sides
                // use one unit.
                if (order.getEndTime() == null) {
                    long endTime;
                    if (order.getLongTime() > 0)
                         endTime = response.order_info.max_time + order.getLongTime();
                    else
                        endTime = response.order_info.max_time + System.currentTimeMillis() / 1000;

                    order.setEndTime(new Date(endTime));
                }
                else {
                    // прошло максимальное время
                    if (order.getStatus().equals(Order.ORDER_STATUS_NEW) && System.currentTimeMillis() / 1000 > order.getEndTime().getTime()) {
                        order.setStatus(Order.ORDER_STATUS_NOT_FOUND);
                    }
                }

                // Past NEW, the list of nearby taxis is replaced by one entry for the assigned
                // driver, marked not busy.
                if (order.getStatus() > Order.ORDER_STATUS_NEW) {
                    JsonArray array = new JsonArray();


                    JsonObject item = new JsonObject();
                    item.addProperty("id", response.driver.id);
                    item.addProperty("lat", response.driver.lat);
                    item.addProperty("lon", response.driver.lon);
                    item.addProperty("busy", false);

                    array.add(item);
                    order.taxi_array = array;
                }
                order.save();
                runnable.run(0);
            }

            @Override
            public void onError(Exception exception, JsonObject result) {
                // An exception gives code 2; otherwise the error reply must contain "code", and
                // code 1 also sends a local ORDER_STATUS_ERROR broadcast before returning 1.
                if (exception != null) {
                    exception.printStackTrace();
                    runnable.run(2);
                } else {
                    int code = result.get("code").getAsInt();
                    if (code == 1)
                    {
                        LocalBroadcastManager.getInstance(TaxiApp.getInstance()).sendBroadcast(new Intent("ORDER_STATUS_ERROR"));
                    }
                    runnable.run(1);
                }
            }
        });
    }

    /**
     * Запрос статуса ордера на сервере
     */
    public void requestCurrentOrderStatus(final ParamRunnable runnable)
    {
        // Whatever getOrder picks, the in-memory order or a near stored one, is what gets polled.
        requestStatus(getOrder(), runnable);
    }

    /**
     * Запрос отмены Ордера на сервере
     *
     * @param order Ордер
     */
    public void cancelOrder(Order order, final ParamRunnable runnable)
    {
        // An order the server never accepted has nothing to cancel there, so this reports success
        // at once without a request.
        if (order == null || order.getServerId() == null) {
            runnable.run(0);
            return;
        }

        ApiFacade.getInstance().cancelOrder(order, new ApiFacade.APIListener() {
            @Override
            public void onResult(JsonObject result)
            {
                runnable.run(0);
            }

            @Override
            public void onError(Exception exception, JsonObject result)
            {
                runnable.run(1);
            }
        });
    }

    public void getOrderCost(final Order order, final ParamRunnable runnable)
    {
        // With no server id there is no cost to fetch, so this reports failure without a request.
        if (order == null || order.getServerId() == null) {
            runnable.run(1);
            return;
        }

        Long orderId = order.getServerId();
        ApiFacade.getInstance().getOrderCost(orderId, new ApiFacade.APIListener() {
            @Override
            public void onResult(JsonObject result)
            {
                // The cost is truncated toward zero: 12.7 becomes 12.
                int cost = (int) result.get("cost").getAsFloat();
                double distance = result.get("distance").getAsDouble();
                long duration = result.get("duration").getAsLong();
                // A JSON null currency prints as "null", so the literal "null" is stored instead
                // of calling getAsString, which Gson does not support on a JSON null.
                String currency = "null";
                if (!result.get("cost_currency").toString().equals("null"))
                    currency = result.get("cost_currency").getAsString();


                order.setCost(cost);
                order.setDistance(distance);
                order.setDuration(duration);
                order.setCurrency(currency);
                order.save();

                runnable.run(0);
            }

            @Override
            public void onError(Exception exception, JsonObject result)
            {
                runnable.run(1);
            }
        });
    }
}
