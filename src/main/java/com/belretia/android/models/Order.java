/*
 * Taxi order stored by ActiveAndroid in the Orders table. It holds the request options, driver and
 * car details, timing, rating, cost, and a status code taken from the ORDER_STATUS constants.
 * serialize builds the request parameter map by merging the address fields with the order options,
 * the user's city and the app version. The queries find unfinished orders by status and a single
 * order by its server id. taxi_array and orderResponse have no @Column, so they are kept only in
 * memory.
 */
package com.belretia.android.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belretia.android.TaxiApp;
import com.belretia.android.models.online.OrderResponse;
import com.google.gson.JsonArray;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

	@Table(name = "Orders")
public class Order extends Model {
    /**
     * Statuses are compared as numbers: getCurrentOrders treats any value below
     * ORDER_STATUS_FINISHED as in progress, so the position of each code matters.
     */
    public static final int ORDER_STATUS_NEW = 0;
    public static final int ORDER_STATUS_FOUND = 1;
    public static final int ORDER_STATUS_ARRIVE = 2;
    public static final int ORDER_STATUS_CLIENT_INSIDE = 3;
    public static final int ORDER_STATUS_FINISHED = 4;
    public static final int ORDER_STATUS_CLIENT_DRIVER_CANCLED = 5;
    public static final int ORDER_STATUS_CLIENT_CANCLED = 6;
    public static final int ORDER_STATUS_CLIENT_BANNED = 7;
    public static final int ORDER_STATUS_NOT_FOUND = 8;

    @Column
    protected Date creationTime;
    @Column
    protected Date startDriverTime;
    @Column
    protected Date endTime;
    @Column
    protected String time;
    @Column
    protected Boolean child;
    @Column
    protected String auto;
    @Column
    protected String destination;
    @Column
    protected String driverPhoto;
    /**
     * Starts as an empty string rather than null, so serialize sends "" until a currency is set.
     */
    @Column
    protected String currency = "";

    public Boolean getChild() {
        return child;
    }

    public void setChild(Boolean child) {
        this.child = child;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * ActiveAndroid stores a Model-typed column as the referenced row's id, so the Address must be
     * saved for the link to survive a reload.
     */
    @Column
    protected Address address;
    @Column
    protected String comment;
    @Column
    protected Float rate = 0f;
    @Column
    protected Float driver_rate = 0f;
    /**
     * Defaults to NEW for orders built in code. getStatus also maps a null read back from the
     * database to NEW.
     */
    @Column
    protected Integer status = ORDER_STATUS_NEW;
    @Column
    protected Integer waitCount;
    @Column
    protected Long serverId;
    @Column
    protected Long waitTime;
    @Column
    protected Boolean finished = false;
    @Column
    protected Boolean noSmoke;
    @Column
    protected Boolean condition;

    public Float getDriver_rate() {
        return driver_rate;
    }

    public void setDriver_rate(Float driver_rate) {
        this.driver_rate = driver_rate;
    }

    @Column
    protected String driverName;
    @Column
    protected String driverPhone;
    @Column
    protected String driverCarTitle;
    @Column
    protected String driverCarNumber;
    @Column
    protected Long arriveTime;
    @Column
    protected Long server_time_delta;
    @Column
    protected Long driverId;
    @Column
    protected Double distance;
    @Column
    protected Integer cost;
    @Column
    protected Long duration;

    public Long getServer_time_delta() {
        return server_time_delta;
    }

    public void setServer_time_delta(Long server_time_delta) {
        this.server_time_delta = server_time_delta;
    }


    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }



    @Column
    protected Boolean current;

    public Boolean getCurrent() {
        return current;
    }

    public void setCurrent(Boolean current) {
        this.current = current;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


    public Float getRate() {
        return rate;
    }

    public void setRate(Float rate) {
        this.rate = rate;
    }

    public String getTime() {
        return time;
    }
    /**
     * A null time gives 0. A non-numeric string throws NumberFormatException.
     */
    public long getLongTime() {
        return getTime() != null ? Long.parseLong(getTime()) : 0;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAuto() {
        return auto;
    }

    public void setAuto(String auto) {
        this.auto = auto;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Boolean getCondition() {
        return condition;
    }

    public void setCondition(Boolean condition) {
        this.condition = condition;
    }

    public Boolean getNoSmoke() {
        return noSmoke;
    }

    public void setNoSmoke(Boolean noSmoke) {
        this.noSmoke = noSmoke;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getStartDriverTime() {
        return startDriverTime;
    }

    public void setStartDriverTime(Date startDriverTime) {
        this.startDriverTime = startDriverTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(Long waitTime) {
        this.waitTime = waitTime;
    }

    public Integer getWaitCount() {
        return waitCount;
    }

    public void setWaitCount(Integer waitCount) {
        this.waitCount = waitCount;
    }

    public Integer getStatus() {
        return status != null ? status : ORDER_STATUS_NEW;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getDriverCarTitle() {
        return driverCarTitle;
    }

    public void setDriverCarTitle(String driverCarTitle) {
        this.driverCarTitle = driverCarTitle;
    }

    public String getDriverCarNumber() {
        return driverCarNumber;
    }

    public void setDriverCarNumber(String driverCarNumber) {
        this.driverCarNumber = driverCarNumber;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public Boolean getFinished() {
        return finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public Long getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(Long arriveTime) {
        this.arriveTime = arriveTime;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public String getCurrency() {
        return currency;
    }


    /**
     * Needs a non-null address and a current user, because getAddress().serialize() and
     * User.getUser().getCity() are called without checks.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> params = new HashMap<>();
        // The address keys lat, lon and street go in first. None of the keys added later repeat
        // them.
        params.putAll(getAddress().serialize());

        params.put("auto", getAuto());
        params.put("city", User.getUser().getCity());
        params.put("destination", getDestination());
        params.put("time", getTime());
        params.put("child", getChild());
        params.put("nosmoking", getNoSmoke());
        params.put("condition", getCondition());
        params.put("currency", getCurrency());
        String version = TaxiApp.getInstance().getAppVersion();
        // The version gets an "a_" prefix, e.g. version code 12 is sent as "a_12", and a failed
        // lookup as "a_-1".
        params.put("app_version", "a_" + version);
        return params;
    }


    /**
     * The bound is concatenated into the SQL, so rows with status 0 to 3 come back. Rows with a
     * null status do not match, because NULL < 4 is not true in SQL. The query ignores the
     * instance it is called on.
     */
    public List<Order> getCurrentOrders() {
        return new Select().from(Order.class).where("status < " + ORDER_STATUS_FINISHED).execute();
    }


    public JsonArray taxi_array;




    protected OrderResponse orderResponse;

    public OrderResponse getOrderResponse() {
        return orderResponse;
    }

    public void setOrderResponse(OrderResponse orderResponse) {
        this.orderResponse = orderResponse;
    }

    /**
     * Matches on the server-assigned id, not the local row id, and returns at most one order.
     */
    public static Order getById(long id) {
        return new Select().from(Order.class).where("serverId = ?", id).executeSingle();
    }
}
