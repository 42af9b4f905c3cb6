/*
 * Request of type "getDeviceParameters" holding the requested keys; called with no arguments, keys
 * is an empty array, not null.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("unused")
public class DeviceParameterServiceRecord extends CommonServiceRecord {

    public Integer[] keys;

    public DeviceParameterServiceRecord(Integer... keys) {
        super("getDeviceParameters");
        this.keys = keys;
    }
}
