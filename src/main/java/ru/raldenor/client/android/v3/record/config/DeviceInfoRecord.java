/*
 * Describes one device for status output: guid, name, title, device and port type, and a string
 * map of device details. Unknown JSON properties are ignored.
 */
package ru.raldenor.client.android.v3.record.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfoRecord {

    public String guid;
    public String name;
    public String title;

    public DeviceType deviceType;
    public DevicePortType devicePortType;

    public Map<String, String> deviceInfo;

    /**
     * Typed as Object, so a record of any class can be stored here.
     */
    public Object supportRecord;

}
