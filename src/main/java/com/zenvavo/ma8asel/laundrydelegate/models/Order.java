/*
 * Holds one order and carries it between screens as a Parcelable. The constructor that reads a
 * Parcel must read the fields in exactly the order writeToParcel writes them: two ints, six
 * strings, then the nested User. Any change to the field list has to be made on both sides.
 */
package com.zenvavo.ma8asel.laundrydelegate.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An order of a list. The JSON's "user" array is read by hand into orderUser; items are loaded by
 * the details screens.
 */
public class Order implements Parcelable {
    /**
     * Both stay -1 on an Order made with the no-argument constructor until something assigns them.
     */
    public int id = -1, cost = -1;
    public String type, state, created_at, pickup_time, receive_time, laundry;
    /**
     * items is not written to the Parcel, so an Order rebuilt from a Parcel has items null.
     */
    public Item[] items;
    public User orderUser;

    public Order() {
    }

    protected Order(Parcel in) {
        id = in.readInt();
        cost = in.readInt();
        type = in.readString();
        state = in.readString();
        created_at = in.readString();
        pickup_time = in.readString();
        receive_time = in.readString();
        laundry = in.readString();
        // User's own class loader is needed to rebuild the nested Parcelable. A null orderUser
        // goes through as null.
        orderUser = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(cost);
        dest.writeString(type);
        dest.writeString(state);
        dest.writeString(created_at);
        dest.writeString(pickup_time);
        dest.writeString(receive_time);
        dest.writeString(laundry);
        dest.writeParcelable(orderUser, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
