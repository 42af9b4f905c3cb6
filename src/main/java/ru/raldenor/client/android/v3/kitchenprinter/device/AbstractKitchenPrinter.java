/*
 * Base for kitchen printer devices: it reads the printer number from the settings, reports
 * KITCHEN_PRINTER as its device type and a support record holding that number, and leaves receipt
 * and line printing to subclasses. checkConnection fails unless a subclass overrides it.
 */
package ru.raldenor.client.android.v3.kitchenprinter.device;

import android.content.Context;

import java.util.List;

import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenPrinterSupportRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenReceiptRecord;
import ru.raldenor.client.android.v3.main.AbstractDevice;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.config.DeviceType;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;

public abstract class AbstractKitchenPrinter extends AbstractDevice {
    /**
     * Printer number from the "printerNum" setting; 1 when the setting cannot be parsed.
     */
    protected Integer printerNum;

    public AbstractKitchenPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
        // Integer.parseInt throws NumberFormatException for a missing (null) value as well as for
        // non-numeric text, so both cases are logged as errors and fall back to 1.
        try {
            this.printerNum = Integer.parseInt(settingsRecord.config.get("printerNum"));
        } catch (NumberFormatException nfe) {
            this.logger.error(nfe.getMessage(), nfe);
            this.printerNum = 1;
        }
    }

    @Override
    protected DeviceType getDeviceType() {
        return DeviceType.KITCHEN_PRINTER;
    }

    @Override
    public KitchenPrinterSupportRecord getSupportRecord() {
        // Subclasses call this and then add their line width to the returned record.
        KitchenPrinterSupportRecord record = new KitchenPrinterSupportRecord();
        record.printerNum = this.printerNum;
        return record;
    }

    public void checkConnection() throws ClientException {
        // Thrown on every call unless a subclass overrides checkConnection.
        throw new ClientException("Данный принтер не поддерживает проверку соединения");
    }

    public abstract void printReceipt(KitchenReceiptRecord receiptRecord) throws ClientException;

    public abstract void printLines(List<TextLineRecord> lines) throws ClientException;
}
