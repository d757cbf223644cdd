/*
 * Address record stored by ActiveAndroid in the Address table. It can be looked up by city and
 * street pattern, or by distance in metres from a point. The distance searches load every row and
 * measure each one with Location.distanceBetween. searchNearests also records each match's
 * distance in a memory-only field and sorts by it. serialize and the street/house splitters derive
 * request values from the trimmed address line.
 */
package com.belretia.android.models;

import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

	@Table(name = "Address")
public class Address extends Model {
    @Column
    protected String city;
    @Column
    protected Double lat;
    @Column
    protected Double lon;
    @Column
    protected String addressLine;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public static Address searchAddress(String city, String street) {
        String searchString = "city like ?";
        List<Object> args = new ArrayList<Object>();
        // String.valueOf turns a null city into the text "null". With no wildcards added, the city
        // must match the whole value, case-insensitively for ASCII under SQLite's LIKE.
        args.add(String.valueOf(city));
        if (street != null) {
            searchString += " and addressLine like ?";
            // The street is wrapped in % so it can match anywhere in the line, e.g. "Main" matches
            // "12 Main St".
            args.add("%" + street + "%");
        }
        // Only one row comes back even when several match.
        return new Select().from(Address.class).where(searchString, args.toArray()).executeSingle();
    }

    public static Address searchNearest(double lat, double lon) {
        List<Address> addresses = new Select().from(Address.class).execute();
        // distanceBetween writes metres into results[0] and bearings into the other two slots.
        float results[] = new float[3];
        double minDistance = Double.MAX_VALUE;
        // Stays null when the table is empty. With strict less-than, ties keep the earlier row.
        Address nearest = null;
        for (Address address : addresses) {
            Location.distanceBetween(address.getLat(), address.getLon(), lat, lon, results);
            float curDistance = results[0];
            // An address at the query point itself, at a distance of 0, is the nearest.
            if (curDistance < minDistance) {
                minDistance = curDistance;
                nearest = address;
            }
        }

        return nearest;
    }

    public static List<Address> searchNearests(double lat, double lon, double maxDistanceM) {
        List<Address> retArray = new ArrayList<Address>();
        List<Address> addresses = new Select().from(Address.class).execute();
        float results[] = new float[3];
        for (Address address : addresses) {
            // Rows whose trimmed address line is empty are skipped here, although searchNearest
            // still considers them.
            if (address.toAddressLine() != null && !address.toAddressLine().isEmpty()) {
                Location.distanceBetween(address.getLat(), address.getLon(), lat, lon, results);
                float curDistance = results[0];
                // The bound is inclusive, so an address exactly maxDistanceM away is kept.
                if (curDistance <= maxDistanceM) {
                    address.distance = curDistance;
                    retArray.add(address);
                }
            }
        }
        Collections.sort(retArray, new Comparator<Address>() {
            public int compare(Address lhs, Address rhs) {
                // Every listed address had its distance set above, so this sorts nearest first.
                if(lhs.distance != null && rhs.distance != null) {
                    return lhs.distance.compareTo(rhs.distance);
                }
                else return 0;
            }
        });

        return retArray;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("lat", getLat());
        params.put("lon", getLon());
        // The address line is sent under the key "street".
        params.put("street", getAddressLine());

        return params;
    }

    public String toAddressLine() {
        return getAddressLine().trim();
    }


    public String getStreet() {
        if (toAddressLine().contains(" ")) {
            // Splits at the last space, e.g. "Main Street 12" gives street "Main Street" and house
            // "12". With no space, both methods return the whole line.
            return toAddressLine().substring(0, toAddressLine().lastIndexOf(" "));
        } else {
            return toAddressLine();
        }
    }

    public String getHouse() {
        if (toAddressLine().contains(" ")) {
            return toAddressLine().substring(toAddressLine().lastIndexOf(" ") + 1);
        } else {
            return toAddressLine();
        }
    }

    public Float distance;

}
