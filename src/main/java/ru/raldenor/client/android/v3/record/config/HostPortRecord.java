package ru.raldenor.client.android.v3.record.config;

/**
 * An address and port where a device answered; listed by /device/findAddress/.
 */
public class HostPortRecord {

    public String host;
    public Integer port;

    public HostPortRecord(String host, Integer port) {
        this.host = host;
        this.port = port;
    }
}
