/*
 * Holds the order status reply in plain fields matched by name to the JSON keys: the status as
 * text, plus the driver and timing blocks when the reply has them.
 */
package com.belretia.android.models.online;

/**
 * The server's reply to an order status request, read with Gson.
 */
public class OrderResponse {
    public String status;
    public Driver driver;
    public OrderInfo order_info;

    public int getIntStatus() {
        // Throws NumberFormatException when status is null or is not a decimal integer.
        return Integer.parseInt(status);
    }

    public static class Driver {
        public long id;
        public String name;
        public String last_name;
        public String phone;
        public String avatar_url;
        public float rating;
        public String car;
        public String color;
        public String car_number;
        public double lat;
        public double lon;
    }

    public static class OrderInfo {
        public long arrive_time;
        public long max_time;
    }
}
