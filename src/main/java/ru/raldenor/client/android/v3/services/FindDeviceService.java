/*
 * Detects ATOL cash registers the app can use and builds default settings records for them.
 * findDevices probes for an AtolCheckPrinter first over Bluetooth, then over UART, collecting zero
 * to two records. findDevice decides per port, using paired Bluetooth device names or the device's
 * own product name. Each device found gets a record from getDefaultSettingsRecord, filled from the
 * model description that DeviceService returns. On Android 12 and later, probing needs the
 * BLUETOOTH_CONNECT permission.
 */
package ru.raldenor.client.android.v3.services;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolExCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolPrinterCheckPrinter;
import ru.raldenor.client.android.v3.record.config.ConfigField;
import ru.raldenor.client.android.v3.record.config.DeviceModelRecord;
import ru.raldenor.client.android.v3.record.config.DevicePortType;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;

/**
 * Поиск устройств
 */
public class FindDeviceService {

    /** Логгер */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Поиск устройства
     */
    public List<DeviceSettingsRecord> findDevices(DeviceService deviceService) {
        // Bluetooth stays ahead of UART in the list, which is empty when neither probe matches.
        List<DeviceSettingsRecord> devices = new ArrayList<>();
        
        DeviceSettingsRecord bluetoothDeviceSettings = findDevice(deviceService, AtolCheckPrinter.class.getName(), DevicePortType.BLUETOOTH);
        if (bluetoothDeviceSettings != null) {
            devices.add(bluetoothDeviceSettings);
        }

        DeviceSettingsRecord uartDeviceSettings = findDevice(deviceService, AtolCheckPrinter.class.getName(), DevicePortType.UART);
        if (uartDeviceSettings != null) {
            devices.add(uartDeviceSettings);
        }

        return devices;
    }
    public DeviceSettingsRecord findDevice(DeviceService deviceService, String clazz, DevicePortType port) {
        logger.info("Поиск устройства: " + clazz + ", порт = " + port.name());
        // Only the three ATOL printer classes are probed; any other class name falls through to
        // the null return.
        if (AtolCheckPrinter.class.getName().equals(clazz)
                || AtolExCheckPrinter.class.getName().equals(clazz)
            || AtolPrinterCheckPrinter.class.getName().equals(clazz)) {
            // On Android 12 (API S) and later without BLUETOOTH_CONNECT, the permission is
            // requested from MainActivity.self with request code 2 and this call returns null for
            // both ports. The request is asynchronous, so a later search is needed once it is
            // granted.
            if ((ContextCompat.checkSelfPermission(MainActivity.self, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
                ActivityCompat.requestPermissions(MainActivity.self, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
            } else {
                if (DevicePortType.BLUETOOTH.equals(port)) {
                    String bluetoothAddress = findAtolBluetoothDeviceAddress();
                    if (bluetoothAddress != null) {
                        DeviceSettingsRecord res = getDefaultSettingsRecord(deviceService, clazz);
                        res.portType = DevicePortType.BLUETOOTH;
                        res.bluetoothAddress = bluetoothAddress;
                        return res;
                    }
                } else if (DevicePortType.UART.equals(port)) {
                    // UART counts only when the device itself matches: the lowercased
                    // Build.PRODUCT must contain "atol 150f". The record then gets no Bluetooth
                    // address.
                    if (Build.PRODUCT != null && Build.PRODUCT.toLowerCase().indexOf("atol 150f") > -1) {
                        DeviceSettingsRecord res = getDefaultSettingsRecord(deviceService, clazz);
                        res.portType = DevicePortType.UART;
                        return res;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Поиск адреса сопряжённого с тзлефоном ККМ АТОЛ
     * 
     * @return Адрес ККМ АТОЛ, если такое Bluetooth устройство сопряжено с телефоном, иначе null
     */
    public String findAtolBluetoothDeviceAddress() {
        try {
            final Map<String, String> btDevices = Utils.getBluetoothDevices();
            // Fragments are matched against the lowercased device name, e.g. "ATOL 30F" matches
            // "atol" and "PRINTER_55F" matches "_55f". The first matching paired device in the
            // map's iteration order wins.
            final List<String> btAtolPrinterNames = Arrays.asList("atol", "атол", "_1f", "_11f", "_15f", "_20f", "_22f", "_25f", "_27f", "_30f", "_50f", "_55f", "_90f", "_91f", "_92f");
            for (String addr : btDevices.keySet()) {
                final String deviceName = btDevices.get(addr);
                if (deviceName == null) {
                    continue;
                }
                final String deviceNameLower = deviceName.toLowerCase();
                
                // определяем по имени, что устройство — ККМ АТОЛ
                boolean atolFound = false;
                for (String namePart : btAtolPrinterNames) {
                    if (deviceNameLower.contains(namePart)) {
                        atolFound = true;
                        break;
                    }
                }
                if (atolFound) {
                    return addr;
                }
            }
            
        } catch (IOException e) {
            // A failure to read paired devices is logged and treated as no device found.
            this.logger.error(e.getMessage(), e);
        }
        
        return null;
    }

    public DeviceSettingsRecord getDefaultSettingsRecord(DeviceService deviceService, String clazz) {
        DeviceModelRecord model = deviceService.getDeviceModelByClass(clazz);
        // Unknown classes throw IllegalArgumentException. findDevice does not catch it, so it
        // reaches the caller of findDevice or findDevices.
        if (model == null) {
            throw new IllegalArgumentException("Неизвестное устройство: " + clazz);
        }

        DeviceSettingsRecord settings = new DeviceSettingsRecord();
        settings.modelClassName = model.name;
        settings.name = model.title;
        settings.type = model.type;
        settings.lanPort = model.defaultLanPort;
        
        // Only config fields with a non-empty default are copied, keyed by field name; the map
        // stays empty when the model has no config list.
        settings.config = new HashMap<>();
        if (model.configList != null) {
            for (ConfigField cf : model.configList) {
                if (!StringUtils.isEmpty(cf.defaultValue)) {
                    settings.config.put(cf.name, cf.defaultValue);
                }
            }
        }

        return settings;
    }
}
