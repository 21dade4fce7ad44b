package com.zenvavo.ma8asel.laundrydelegate.models;

/**
 * A laundry: the logged-in one, or one shown on the choose-laundry map.
 */
public class Laundry {

    /**
     * The logged-in laundry, loaded from the stored user JSON.
     */
    public static Laundry laundry;

    public int id;
    public String title;
    public double lat, lng;
}
