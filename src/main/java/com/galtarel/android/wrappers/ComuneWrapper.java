/*
 * Named point with an id and coordinates, and every field has a getter and setter. lat and lng are
 * plain doubles, so an unset position reads as 0.0, 0.0 rather than null.
 */
package com.galtarel.android.wrappers;

public class ComuneWrapper {

    int id;
    double lat;
    double lng;
    String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
