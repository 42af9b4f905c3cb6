/*
 * Stored settings for one configured device. They hold its identity, model class name, type, port
 * type, LAN address and port, and Bluetooth address, plus string maps for device details and
 * config values.
 */
package ru.raldenor.client.android.v3.record.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceSettingsRecord {

    public String guid;
    public String name;
    public String modelClassName;
    public DeviceType type;
    public DevicePortType portType;
    public String lanAddress;
    public Integer lanPort;
    public String bluetoothAddress;

    public Map<String, String> deviceInfo;
    public Map<String, String> config;

}
