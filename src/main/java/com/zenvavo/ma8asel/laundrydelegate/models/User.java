/*
 * Holds a user's details, with a static slot for the logged-in one, and carries them between
 * screens as a Parcelable. The Parcel constructor must read the fields in writeToParcel's order:
 * id, six strings, then lat and lng. A field added to one side but not the other shifts every
 * later read.
 */
package com.zenvavo.ma8asel.laundrydelegate.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A delegate, or the customer of an order or a recharge request. area_id is the server's text,
 * e.g. "[1,2]".
 */
public class User implements Parcelable {

    /**
     * The logged-in delegate, loaded from the stored user JSON.
     */
    public static User user;

    /**
     * lat and lng are doubles. UserLocationActivity puts them straight into a LatLng for the
     * marker.
     */
    public int id;
    public String name, role, area_id, mobile, address, detailed_address;
    public double lat, lng;

    public User() {
    }

    /**
     * Strings that were null when written come back null.
     */
    protected User(Parcel in) {
        id = in.readInt();
        name = in.readString();
        role = in.readString();
        area_id = in.readString();
        mobile = in.readString();
        address = in.readString();
        detailed_address = in.readString();
        // lat is read before lng, matching the order they are written.
        lat = in.readDouble();
        lng = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(role);
        dest.writeString(area_id);
        dest.writeString(mobile);
        dest.writeString(address);
        dest.writeString(detailed_address);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
