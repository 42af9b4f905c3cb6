/*
 * Defines the shared contract for barcode scanner devices. Each reports the barcode scanner device
 * type and must describe its capabilities and return scanned values, while start, stop and notify
 * have defaults that subclasses override when their hardware supports them.
 */
package ru.raldenor.client.android.v3.barcodescanner.device;

import android.content.Context;

import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerNotifyRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerScanRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStartRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStopRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerSupportRecord;
import ru.raldenor.client.android.v3.main.AbstractDevice;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.config.DeviceType;
import ru.raldenor.client.android.v3.services.CommandQueue;

public abstract class AbstractBarcodeScanner extends AbstractDevice {
    public AbstractBarcodeScanner(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
    }

    @Override
    protected DeviceType getDeviceType() {
        return DeviceType.BARCODE_SCANNER;
    }

    @Override
    public abstract BarcodeScannerSupportRecord getSupportRecord();

    /**
     * Default for scanners with no start command: it always fails with a ClientException saying
     * the start operation is not supported.
     */
    public void startScan(BarcodeScannerStartRecord scanRecord) throws ClientException {
        throw new ClientException("Данный сканер не поддерживает операцию запуска");
    }
    public void stopScan(BarcodeScannerStopRecord scanRecord) throws ClientException {
        throw new ClientException("Данный сканер не поддерживает операцию остановки");
    }
    /**
     * Subclasses wait here for a scan; the camera and USB scanners return null when nothing
     * arrives within their wait.
     */
    public abstract BarcodeScannerScanRecord getNextValue() throws ClientException;

    /**
     * Notifications are ignored by default, so callers may send one to any scanner.
     */
    public void notifyScan(BarcodeScannerNotifyRecord scanRecord) throws ClientException {}
}
