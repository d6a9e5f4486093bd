package com.calbetec.calbetec.utils;

/**
 * Addresses of the app's server. SERVER is a setting: the system property calbetec.server, or
 * http://localhost:8080 when it is not set.
 */
public class Constants {

    public static final String SERVER = System.getProperty("calbetec.server", "http://localhost:8080");

    public static final String SESSION_URL = SERVER + "/session";
    public static final String USERS_URL = SERVER + "/users";
    public static final String EVENT_URL = SERVER + "/event";

    // The OpenGraph lookup: the link, URL-encoded, is appended to this address.
    public static final String OPEN_GRAPH_URL = SERVER + "/opengraph/";
}
