package com.zenvavo.ma8asel.laundrydelegate.models;

/**
 * How many pieces of an item, and what is done with them (e.g. "2", "wash").
 */
public class Pivot {
    public String count, type;
}
