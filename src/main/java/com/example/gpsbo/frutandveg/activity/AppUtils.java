package com.example.gpsbo.frutandveg.activity;

/**
 * Server addresses. All come from one base address: this machine's stand-in server by default
 * (see README), or the system property frutandveg.server when it is set.
 */
public class AppUtils {

    public static final String SERVER_URL = System.getProperty("frutandveg.server", "http://localhost:8000/");

    public static final String Fruit_URL_DATA = SERVER_URL + "fruits.json";
    public static final String Veg_URL_DATA = SERVER_URL + "vegs.json";
    public static final String IMAGE_PATH = SERVER_URL + "images/";
}
