/* Stand-in for the Inpas terminal SDK's PosExchange (ru.inpas.connector.lib), which no registry
 * serves: only the members the app calls. The constructor starts one exchange with the terminal
 * (over USB, LAN or Bluetooth) on a thread of its own; progress and the end come through
 * IAsynHandler, and GetResponse() gives the terminal's answer (null when no answer came).
 * The terminal itself is InpasTerminal, a device stand-in in this process. The link is checked
 * the way the SDK would see it: LAN answers only on 127.0.0.1/localhost (nothing is sent
 * anywhere), USB needs an attached device the app may use (UsbManager), Bluetooth an enabled
 * adapter and a paired device of that address. */
package ru.inpas.connector.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class PosExchange {
    private static final String TAG = "PosExchange";

    public enum ParameterId {
        CALLING_CONTEXT, CALLING_ACTIVITY, LOG_MODE, CONNECT_TIMEOUT, RECEIVE_TIMEOUT, ACK_TIMEOUT, ACK_COUNT
    }

    public enum LogMode { NONE, DEBUG }

    public enum Progress { CONNECTING, CONNECTED, SENDING, RECEIVING, DISCONNECTING, DISCONNECTED }

    public enum Result {
        DONE, PROCESSING, ERROR, CRC_ERROR, NAK_ERROR, PACKET_ERROR, READ_ERROR, SEND_ERROR,
        DEVICE_CONNECT_ERROR, USB_DEVICE_ERROR, USB_DEVICE_NOT_FOUND,
        BT_ADAPTER_DISABLED, BT_ADAPTER_NOT_FOUND, BT_DEVICE_NOT_FOUND, BT_NOT_PAIRED_DEVICES
    }

    public interface IAsynHandler {
        void OnProgress(Progress state);

        void OnDone(Result result);
    }

    private static final Map<ParameterId, Object> parameters = new EnumMap<>(ParameterId.class);

    private final SAParam request;
    private final IAsynHandler handler;
    private volatile SAParam response;
    private volatile boolean cancelled;
    private final Thread thread;

    public static synchronized void SetParameter(ParameterId id, Object value) {
        parameters.put(id, value);
    }

    private static synchronized Object parameter(ParameterId id) {
        return parameters.get(id);
    }

    /** USB */
    public PosExchange(Context context, SAParam request, IAsynHandler handler) {
        this(request, handler, () -> usbLink(context));
    }

    /** LAN */
    public PosExchange(String host, int port, SAParam request, IAsynHandler handler) {
        this(request, handler, () -> lanLink(host, port));
    }

    /** Bluetooth */
    public PosExchange(String bluetoothAddress, SAParam request, IAsynHandler handler) {
        this(request, handler, () -> bluetoothLink(bluetoothAddress));
    }

    private PosExchange(SAParam request, IAsynHandler handler, Link link) {
        this.request = request;
        this.handler = handler;
        this.thread = new Thread(() -> exchange(link), "pos-exchange");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public SAParam GetResponse() {
        return response;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        if (!thread.isAlive()) {
            return false;
        }
        cancelled = true;
        if (mayInterruptIfRunning) {
            thread.interrupt();
        }
        return true;
    }

    private void exchange(Link link) {
        progress(Progress.CONNECTING);
        Result result = link.open();
        if (result != Result.DONE) {
            log("link: " + result);
            done(result);
            return;
        }
        progress(Progress.CONNECTED);
        progress(Progress.SENDING);
        SAParam answer;
        try {
            answer = InpasTerminal.get().process(request, receiveTimeoutMillis());
        } catch (InterruptedException e) {
            return; // cancelled: no end is reported, as for a cancelled task
        }
        if (answer == null) {
            progress(Progress.DISCONNECTING);
            progress(Progress.DISCONNECTED);
            done(Result.READ_ERROR);
            return;
        }
        progress(Progress.RECEIVING);
        response = answer;
        progress(Progress.DISCONNECTING);
        progress(Progress.DISCONNECTED);
        done(Result.DONE);
    }

    private long receiveTimeoutMillis() {
        Object t = parameter(ParameterId.RECEIVE_TIMEOUT);
        return t instanceof Integer ? (Integer) t * 1000L : 60_000L;
    }

    private void progress(Progress p) {
        if (!cancelled) {
            handler.OnProgress(p);
        }
    }

    private void done(Result r) {
        if (!cancelled) {
            handler.OnDone(r);
        }
    }

    private void log(String s) {
        if (parameter(ParameterId.LOG_MODE) == LogMode.DEBUG) {
            Log.d(TAG, s);
        }
    }

    private interface Link {
        Result open();
    }

    private static Result lanLink(String host, int port) {
        if (!("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) || "::1".equals(host)) || port <= 0) {
            return Result.DEVICE_CONNECT_ERROR;
        }
        return Result.DONE;
    }

    private static Result usbLink(Context context) {
        Object c = context != null ? context : parameter(ParameterId.CALLING_CONTEXT);
        UsbManager usb = c instanceof Context ? (UsbManager) ((Context) c).getSystemService(Context.USB_SERVICE) : null;
        if (usb == null || usb.getDeviceList().isEmpty()) {
            return Result.USB_DEVICE_NOT_FOUND;
        }
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (usb.hasPermission(d)) {
                return Result.DONE;
            }
        }
        return Result.USB_DEVICE_ERROR;
    }

    private static Result bluetoothLink(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return Result.BT_ADAPTER_NOT_FOUND;
        }
        if (!adapter.isEnabled()) {
            return Result.BT_ADAPTER_DISABLED;
        }
        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        if (paired == null || paired.isEmpty()) {
            return Result.BT_NOT_PAIRED_DEVICES;
        }
        for (BluetoothDevice d : paired) {
            if (d.getAddress().equalsIgnoreCase(address)) {
                return Result.DONE;
            }
        }
        return Result.BT_DEVICE_NOT_FOUND;
    }
}
