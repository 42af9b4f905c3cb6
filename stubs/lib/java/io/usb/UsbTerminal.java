/*
 * Stand-in for the io.usb USB link library (serial and PPP over USB), which no registry serves.
 * Shared part of the stand-ins: the USB device that leads to the terminal, and the address where
 * the stand-in terminal takes the bytes that would go down the cable.
 */
package io.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;

public class UsbTerminal {
    /** host:port of the stand-in terminal's serial side (ENQ/ACK, DLE STX ... framing). */
    public static final String SERIAL_PROPERTY = "usb.serial.terminal";
    /** Host of the stand-in terminal behind the PPP link; the port is the one the socket asks. */
    public static final String PPP_PROPERTY = "usb.ppp.terminal";

    /** The first attached device (of the list, when one is given) that the app may use, or null. */
    public static UsbDevice permittedDevice(UsbManager manager, Collection<?> list) {
        if (manager == null || manager.getDeviceList() == null)
            return null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if ((list == null || list.contains(device) || list.contains(device.getDeviceName()))
                    && manager.hasPermission(device))
                return device;
        }
        return null;
    }

    /** The stand-in terminal's serial side, as the property names it (127.0.0.1:17003 by default). */
    public static Socket openSerial() throws IOException {
        String[] hp = System.getProperty(SERIAL_PROPERTY, "127.0.0.1:17003").split(":");
        return connect(hp[0], Integer.parseInt(hp[1]));
    }

    public static Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
