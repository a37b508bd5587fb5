/*
 * Store record with its company, contact details, coordinates and opening hours kept as unparsed
 * text. Only ext_id and distance can be set after creation. distance is a boxed Float, so a store
 * with no computed distance reads as null, while unset lat and lng read as 0.0.
 */
package com.galtarel.android.wrappers;

public class StoreWrapper {

    String ext_id;
    CompanyWrapper company;
    String address;
    String city;
    String phone;
    double lat;
    double lng;
    /**
     * A JSON array of OpeningHours kept as a string.
     */
    String opening_hours;
    Float distance;

    public String getExt_id() {
        return ext_id;
    }

    public void setExt_id(String ext_id) {
        this.ext_id = ext_id;
    }

    public CompanyWrapper getCompany() {
        return company;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getOpening_hours() {
        return opening_hours;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }
}
