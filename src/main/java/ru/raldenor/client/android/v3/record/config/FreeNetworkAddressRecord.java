/*
 * Groups an ip, a mask and a gateway as plain strings.
 */
package ru.raldenor.client.android.v3.record.config;

public class FreeNetworkAddressRecord {

    public String ip;
    public String mask;
    public String gateway;
}
