/*
 * Stand-in for the io.usb serial-over-USB link (io.usb.serial.SerialConnection), which no registry
 * serves: when a permitted USB device is attached, it carries the bytes to the stand-in terminal's
 * serial side (system property usb.serial.terminal, host:port), framed by the library as on a
 * serial line.
 */
package io.usb.serial;

import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.Properties;

import io.usb.UsbTerminal;
import ru.seltano.mm.connection.Connection;

public class SerialConnection extends Connection {
    private final UsbManager manager;
    private final Collection<?> list;
    private Socket socket;

    public SerialConnection(UsbManager manager, Collection<?> list, Properties config) {
        this.manager = manager;
        this.list = list;
    }

    /** False when no permitted device is attached or the line cannot be opened. */
    public boolean open() {
        if (UsbTerminal.permittedDevice(manager, list) == null)
            return false;
        try {
            socket = UsbTerminal.openSerial();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isFramed() {
        return true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void setTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    @Override
    public void close() throws IOException {
        if (socket != null)
            socket.close();
    }
}
