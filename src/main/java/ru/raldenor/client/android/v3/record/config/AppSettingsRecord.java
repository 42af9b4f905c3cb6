/*
 * Application settings bound from JSON, with unknown properties ignored. They hold the account and
 * shop identifiers, the EGAIS id, the selected device guid and the per-device settings list. The
 * last check printer document number and sign are kept too.
 */
package ru.raldenor.client.android.v3.record.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppSettingsRecord {

    public String accessKey = "ACCESS_KEY_PLACEHOLDER";
    public String accountName;
    public String shopId;
    public String egaisFSRARID;

    public String selectedDeviceGuid;

    public List<DeviceSettingsRecord> deviceList;

    public String checkPrinterLastDocNum;
    public String checkPrinterLastDocSign;

    /**
     * A local default address is used until the JSON supplies another one.
     */
    public String egaisUTMAddress = "http://localhost:8080/";
    /**
     * Kept as a String with the default text "false", not as a Boolean.
     */
    public String egaisTest = "false";

}
