/*
 * Reports version data, networking state, IP address and device list. networking starts true, and
 * the other fields stay null until they are set.
 */
package ru.raldenor.client.android.v3.record;

import java.util.List;

import ru.raldenor.client.android.v3.record.config.DeviceInfoRecord;

public class StatusRecord {

    public Integer versionCode;

    public Boolean networking = true;
    public String ipAddress;

    public String version;

    public List<DeviceInfoRecord> deviceList;

}
