/*
 * Connection kinds a device can use: USB, LAN, Bluetooth, twelve numbered COM ports, UART and PPP.
 */
package ru.raldenor.client.android.v3.record.config;

public enum DevicePortType {

    USB, LAN, BLUETOOTH,
    COM1, COM2, COM3, COM4, COM5, COM6, COM7, COM8, COM9, COM10, COM11, COM12, UART,
    PPP

}
