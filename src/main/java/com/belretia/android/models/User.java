/*
 * Stores the client's profile as an ActiveAndroid table and hands out one shared instance through
 * getUser. On first use getUser loads the first stored row, or falls back to a new unsaved User.
 * Setters change only that instance, so callers must call save() to write the row, as ApiFacade
 * does when a 401 reply clears the token and phone.
 */
package com.belretia.android.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * The signed-in client: one stored row, kept in memory once loaded.
 */
@Table(name = "User")
public class User extends Model {
    /**
     * Assigned only inside getUser, so a row changed or deleted in the database after the first
     * load is not picked up.
     */
    private static User user;

    @Column
    protected String token;
    @Column
    protected String phone;
    @Column
    protected String code;
    @Column
    protected String city;
    @Column
    protected String country;
    @Column
    protected String address;
    @Column
    protected double lat;
    @Column
    protected double lon;

    public static User getUser() {
        if (user == null) {
            user = new Select().from(User.class).executeSingle();
            // No row is stored yet, so this is an empty User with null strings and 0,0
            // coordinates, not written until save() is called.
            if (user == null)
                user = new User();
        }
        return user;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
