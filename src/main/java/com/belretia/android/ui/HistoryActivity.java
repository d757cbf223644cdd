/*
 * Shows the user's orders in a two-section RecyclerView: upcoming orders in section 0 and finished
 * ones in section 1, both read newest first from the local ActiveAndroid table. On every resume it
 * loads pre-orders from the server through ApiFacade, creates or updates matching local Order
 * rows, then runs the queries again and refreshes the adapter. Tapping an upcoming order makes it
 * OrderManager's current order and closes the screen; tapping a finished one opens
 * HistoryItemActivity with the order's server id.
 */
package com.belretia.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.belretia.android.R;
import com.belretia.android.models.Address;
import com.belretia.android.models.Order;
import com.belretia.android.network.ApiFacade;
import com.belretia.android.network.OrderManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {

    /**
     * orders backs section 1 and preOrders backs section 0; each is replaced by a fresh query
     * result rather than edited in place.
     */
    private List<Order> orders;
    private List<Order> preOrders = new ArrayList<>();
    private MainAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // The first load puts status 1 to 4 in section 1 and status 0 in section 0; reloadData,
        // run after each server sync, splits at 4 instead, using status >= 4 and < 4.
        orders = new Select()
                .from(Order.class)
                .where("status > 0 and status <= 4")
                .orderBy("Id DESC")
                .execute();

        preOrders = new Select()
                .from(Order.class)
                .where("status == 0")
                .orderBy("Id DESC")
                .execute();


        RecyclerView listView = (RecyclerView) findViewById(R.id.lstView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(mLayoutManager);
        adapter = new MainAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Replaces both lists, and notifyDataSetChanged redraws both sections from them.
     */
    private void reloadData(){
        orders = new Select()
                .from(Order.class)
                .where("status >= 4")
                .orderBy("Id DESC")
                .execute();
        preOrders = new Select()
                .from(Order.class)
                .where("status < 4")
                .orderBy("Id DESC")
                .execute();
        adapter.notifyDataSetChanged();

    }

    /**
     * Обработчик нажатия на элемент списка: предварительный заказ становится текущим,
     * для завершённого открывается информация по заказу
     * @param section секция списка
     * @param position позиция в секции
     */
    private void onItemClickListener(int section, int position)
    {
        // Section 0 maps to preOrders and section 1 to orders; position is relative to its
        // section, not to the whole list.
        if (section == 0) {
            Order order = preOrders.get(position);
            if (order != null) {
                OrderManager.getInstance().setCurrentOrder(order);
                finish();
            }
        } else {
            Order order = orders.get(position);
            if (order != null) {
                Intent intent = new Intent(HistoryActivity.this, HistoryItemActivity.class);
                intent.putExtra("order_id", order.getServerId());
                startActivity(intent);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from HistoryItemActivity syncs again.
        ApiFacade.getInstance().loadPreOrders(new ApiFacade.APIListener() {
            @Override
            public void onResult(JsonObject object) {
                Log.d("tag", object.toString());
                JsonArray array = object.getAsJsonArray("orders");
                for (int i = 0; i < array.size(); i++) {
                    JsonObject orderJson = array.get(i).getAsJsonObject();
                    // id, order_status, lat, lon and street are read without a null check, unlike
                    // the fields read through optString.
                    long order_id = orderJson.get("id").getAsLong();
                    // Time stays 0 when the field is missing or not a number; it is stored as "0",
                    // which onBindViewHolder treats as having no pickup time.
                    long time = 0;
                    try {
                        time = orderJson.get("time").getAsLong();
                    } catch (Exception e) {e.printStackTrace();}
                    int order_status = orderJson.get("order_status").getAsInt();
                    double lat = orderJson.get("lat").getAsDouble();
                    double lon = orderJson.get("lon").getAsDouble();
                    String street = orderJson.get("street").getAsString();
                    String house = optString(orderJson, "house");
                    String building = optString(orderJson, "building");
                    String corpus = optString(orderJson, "corpus");
                    String entrance = optString(orderJson, "entrance");
                    String destination = optString(orderJson, "destination");
                    String comment = optString(orderJson, "comment");



                    // When Order.getById finds nothing, a new order is built with a new address
                    // from the coordinates and street plus house, e.g. "Main 5", or "Main " when
                    // house is empty.
                    Order order = Order.getById(order_id);
                    if (order == null) {
                        order = new Order();
                        Address address = new Address();

                        address.setLat(lat);
                        address.setLon(lon);
                        address.setAddressLine(street + " " + house);
                        address.save();
                        order.setAddress(address);
                    }

                    // Server fields are written on every sync, so an existing local row takes the
                    // server's time and status.
                    order.setTime(String.valueOf(time));
                    // Fifteen minutes in seconds is added to the order's getLongTime() value and
                    // wrapped in Date, the same seconds convention OrderManager.requestStatus uses
                    // for end times.
                    long MAX_TIME = 15*60;
                    long endTime = MAX_TIME + order.getLongTime();
                    order.setEndTime(new Date(endTime));
                    order.setServerId(order_id);
                    order.setStatus(order_status);
                    order.save();
                }

                // Runs once, after every row in the reply has been saved.
                reloadData();


            }

            @Override
            public void onError(Exception exception, JsonObject object) {
                // On error the lists and the screen stay as they were.
                Log.d("tag", "error");
            }
        });
    }

    /** An optional text field of a synced order: empty when absent or null. */
    private static String optString(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /*** Адаптер для списка */
    class Adapter extends BaseAdapter
    {

        /**
         * Row text comes from this array, indexed by the order's status; a null or out-of-range
         * status shows an empty string.
         */
        String[] statuses = getResources().getStringArray(R.array.order_statuses);
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        public Adapter(){
        }
        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are the orders' server ids.
            return orders.get(i).getServerId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null)
            {
                // Inflates a new row only when no view is handed in for reuse.
                view = getLayoutInflater().inflate(R.layout.history_list_item, null);
            }

            Order order = (Order)getItem(i);

            TextView txtaddress = (TextView) view.findViewById(R.id.txtAddress);
            TextView txtDate = (TextView) view.findViewById(R.id.txtDateTime);
            TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);

            txtaddress.setText(order.getAddress().toAddressLine());


            if (order.getCreationTime() != null)
                txtDate.setText(df.format(order.getCreationTime()));
            else
                txtDate.setText("");

            if (order.getStatus() != null && order.getStatus() < statuses.length)
                txtStatus.setText(statuses[order.getStatus()]);
            else
                txtStatus.setText("");

            return view;
        }
    }



    /**
     * Лист со заголовками
     */
    class MainAdapter extends SectionedRecyclerViewAdapter<MainAdapter.MainVH> {

        String[] statuses = getResources().getStringArray(R.array.order_statuses);
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        @Override
        public int getSectionCount() {
            // Always two sections: upcoming first, then finished.
            return 2;
        }

        @Override
        public int getItemCount(int section) {
            return section == 0 ? preOrders.size() : orders.size();
        }

        @Override
        public void onBindHeaderViewHolder(MainVH holder, int section) {
            holder.txtaddress.setText(section == 0 ? getString(R.string.orders_future) : getString(R.string.orders_finished));
        }

        @Override
        public void onBindViewHolder(MainVH holder, final int section, final int relativePosition, int absolutePosition) {
            Order order;

            if (section == 0)
                order = preOrders.get(relativePosition);
            else
                order = orders.get(relativePosition);

            // The address line comes from the order's Address, so every listed order needs one.
            holder.txtaddress.setText(order.getAddress().toAddressLine());


            if (order.getCreationTime() != null)
                holder.txtDate.setText(df.format(order.getCreationTime()));
            else
                holder.txtDate.setText("");

            // When a pickup time is present (a synced "0" means none) it replaces the creation date.
            // It is in seconds, hence the multiplication by 1000 for Date.
            if (order.getTime() != null && !order.getTime().isEmpty() && !order.getTime().equals("0"))
                holder.txtDate.setText(df.format(new Date(Long.parseLong(order.getTime()) * 1000)));

            if (order.getStatus() != null && order.getStatus() < statuses.length)
                holder.txtStatus.setText(statuses[order.getStatus()]);
            else
                holder.txtStatus.setText("");

            // The listener is set again on each bind so a recycled holder reports its current
            // section and position, not those it had before.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener(section, relativePosition);
                }
            });
        }

        @Override
        public MainVH onCreateViewHolder(ViewGroup parent, int viewType) {
            // Headers and items share MainVH; onBindHeaderViewHolder uses only txtaddress, so the
            // header layout needs a txtAddress view, and the other lookups may return null there.
            final boolean isHeader = viewType == VIEW_TYPE_HEADER;
            View v = LayoutInflater.from(parent.getContext()).inflate(isHeader ? R.layout.history_list_header : R.layout.history_list_item, parent, false);
            return new MainVH(v);
        }

        public class MainVH extends RecyclerView.ViewHolder {

            public TextView txtaddress;
            public TextView txtDate;
            public TextView txtStatus;
            public View containerView;

            /**
             * Views are looked up once per holder and reused on every bind.
             */
            public MainVH(View convertView) {
                super(convertView);
                containerView = convertView.findViewById(R.id.container);
                txtaddress = (TextView) convertView.findViewById(R.id.txtAddress);
                txtDate = (TextView) convertView.findViewById(R.id.txtDateTime);
                txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
            }
        }
    }

}
