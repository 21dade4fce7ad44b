/*
 * Holds a recharge request and carries it between screens as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order: id, the two strings, delegate_id, then user.
 */
package com.zenvavo.ma8asel.laundrydelegate.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer's request for a balance recharge; delegate_id stays null until a delegate accepts it.
 */
public class RequestRecharge implements Parcelable {
    public int id = -1;
    public String created_at, period;
    /**
     * Declared as Integer rather than int so that it can hold null.
     */
    public Integer delegate_id;
    public User user;

    public RequestRecharge() {
    }

    protected RequestRecharge(Parcel in) {
        id = in.readInt();
        created_at = in.readString();
        period = in.readString();
        // readValue and writeValue record null as its own tag, so a null delegate_id comes back
        // null instead of 0.
        delegate_id = (Integer) in.readValue(Integer.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(created_at);
        dest.writeString(period);
        dest.writeValue(delegate_id);
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RequestRecharge> CREATOR = new Creator<RequestRecharge>() {
        @Override
        public RequestRecharge createFromParcel(Parcel in) {
            return new RequestRecharge(in);
        }

        @Override
        public RequestRecharge[] newArray(int size) {
            return new RequestRecharge[size];
        }
    };
}
