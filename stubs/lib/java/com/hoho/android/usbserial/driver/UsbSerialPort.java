/*
 * Stand-in for usb-serial-for-android's UsbSerialPort, which no registry serves: the members the
 * app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Bytes read into dest, 0 when none came within timeout ms. */
    int read(byte[] dest, int timeout) throws IOException;

    void close() throws IOException;
}
