package com.melvetia.mobilpdks_puantor;

/**
 * Holds the id of the last NFC tag that EmployeeCheckFragment handled, "N/A" before any.
 */
public class NFCData {

    private static String data = "N/A";

    public static String getData() {
        return data;
    }

    public static void setData(String data) {
        NFCData.data = data;
    }
}
