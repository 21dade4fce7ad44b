/*
 * Builds every backend address by adding a path to a single base address. The fixed addresses are
 * string constants. Addresses that depend on an id, area or state come from static methods that
 * join the arguments into the path.
 */
package com.zenvavo.ma8asel.laundrydelegate.util;

/**
 * The backend's addresses. The base address is a setting: the system property
 * "laundry.api.base", by default this machine's http://localhost:8000/api/.
 */
public class ApiUrls {

    /**
     * Read once, when the class is first loaded. Setting the property later does not change any
     * address.
     */
    public static final String BASE_URL = System.getProperty("laundry.api.base", "http://localhost:8000/api/");

    public static final String bootUrl = BASE_URL + "boot";
    public static final String androidLoginUrl = BASE_URL + "login";
    public static final String logoutUrl = BASE_URL + "logout";
    public static final String suggestionUrl = BASE_URL + "suggestions";
    public static final String aboutUrl = BASE_URL + "about";
    /* GET chargeUrl + "/" + mobile looks the customer up; POST charges it */
    public static final String chargeUrl = BASE_URL + "charge";
    public static final String orderListUrl = BASE_URL + "orders/new";
    public static final String orderAcceptUrl = BASE_URL + "orders/accept";
    public static final String orderPlaceUrl = BASE_URL + "orders/place";
    public static final String laundryStateUpdatedUrl = BASE_URL + "orders/state";
    public static final String finishedOrdersUrl = BASE_URL + "orders/take";
    public static final String deliveryUpdateUrl = BASE_URL + "orders/deliver";
    public static final String acceptedRechargesUrl = BASE_URL + "recharges/accepted";

    /**
     * The argument is joined into the path without encoding. For example, area "3" gives BASE_URL
     * + "orders/finished/3".
     */
    public static String finishedOrdersByAreaUrl(String area) {
        return BASE_URL + "orders/finished/" + area;
    }

    public static String unassignedHistoryUrl(String id) {
        return BASE_URL + "receivers/" + id + "/orders";
    }

    public static String assignedHistoryUrl(String id) {
        return BASE_URL + "receivers/" + id + "/history";
    }

    /**
     * For example, senderAcceptedUrl("7", "delivered") gives BASE_URL +
     * "senders/7/orders/delivered".
     */
    public static String senderAcceptedUrl(String id, String state) {
        return BASE_URL + "senders/" + id + "/orders/" + state;
    }

    public static String laundryOrdersUrl(String id) {
        return BASE_URL + "laundries/" + id + "/orders";
    }

    /**
     * For example, id "2" and state "done" give BASE_URL + "laundries/2/orders/done".
     */
    public static String laundryHistoryUrl(String id, String state) {
        return BASE_URL + "laundries/" + id + "/orders/" + state;
    }

    public static String orderDetailsUrl(String id) {
        return BASE_URL + "orders/" + id;
    }

    public static String laundryListUrl(String area) {
        return BASE_URL + "laundries/area/" + area;
    }

    /* The new requests of an area, or (isNew false) the address that accepts one */
    public static String rechargesUrl(String area, boolean isNew) {
        // When isNew is false, the area argument is ignored and the result is always BASE_URL +
        // "recharges/accept".
        return isNew ? BASE_URL + "recharges/new/" + area : BASE_URL + "recharges/accept";
    }
}
