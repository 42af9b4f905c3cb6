/*
 * Countries a device model can be listed for, as used in DeviceModelRecord.countryList.
 */
package ru.raldenor.client.android.v3.record.config;

public enum DeviceCountry {

    RU, KZ

}
