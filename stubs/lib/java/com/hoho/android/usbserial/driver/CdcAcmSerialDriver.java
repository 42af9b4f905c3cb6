/*
 * Stand-in for usb-serial-for-android's CdcAcmSerialDriver, which no registry serves: its one port
 * carries the bytes to the stand-in terminal's serial side (system property usb.serial.terminal,
 * host:port, 127.0.0.1:17003 by default) once opened on a device connection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

import io.usb.UsbTerminal;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    class Port implements UsbSerialPort {
        private Socket socket;
        private InputStream in;
        private OutputStream out;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null)
                throw new IOException("No connection to the device");
            if (socket != null)
                throw new IOException("Already open");
            socket = UsbTerminal.openSerial();
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        /**
         * This only checks that the port is open and ignores the baud rate, data bits, stop bits
         * and parity. The library sends these settings to the device.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (socket == null)
                throw new IOException("Not open");
        }

        /**
         * The timeout is ignored, and the write blocks until the socket has taken every byte.
         */
        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (socket == null)
                throw new IOException("Not open");
            out.write(src);
            out.flush();
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (socket == null)
                throw new IOException("Not open");
            socket.setSoTimeout(Math.max(timeout, 1));
            try {
                int n = in.read(dest);
                if (n < 0)
                    throw new IOException("Device gone");
                return n;
            } catch (SocketTimeoutException e) {
                return 0;
            }
        }

        @Override
        public void close() throws IOException {
            if (socket == null)
                throw new IOException("Not open");
            socket.close();
            socket = null;
        }
    }
}
