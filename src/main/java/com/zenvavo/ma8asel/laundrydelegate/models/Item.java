package com.zenvavo.ma8asel.laundrydelegate.models;

/**
 * One line of an order; its pivot is parsed on its own by the details screens.
 */
public class Item {
    public String title;
    public Pivot pivot;
}
