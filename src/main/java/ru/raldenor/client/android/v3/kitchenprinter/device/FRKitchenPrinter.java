/*
 * Kitchen printer with no output of its own that prints through the check printer returned by
 * deviceService. Receipts are laid out by PrinterUtils.buildKitchenCheck at the check printer's
 * reported line width, or 32 when none is reported, and sent as formatted text. isAsyncPrinter and
 * getLastCommandGuid let callers see whether that check printer implements AsyncPrinter and read
 * its last command guid. Direct line printing is refused with a ClientException.
 */
package ru.raldenor.client.android.v3.kitchenprinter.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AsyncPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.PrinterUtils;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenItemRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenPersonRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenPrinterSupportRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenReceiptRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.Utils;

public class FRKitchenPrinter extends AbstractKitchenPrinter {

    public FRKitchenPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
    }

    public boolean isAsyncPrinter() {
        // False when no check printer is returned or when it does not implement AsyncPrinter.
        AbstractCheckPrinter checkPrinterDevice = deviceService.getCheckPrinterDevice(null);
        return checkPrinterDevice != null && checkPrinterDevice instanceof AsyncPrinter;
    }

    public String getLastCommandGuid() {
        AbstractCheckPrinter checkPrinterDevice = deviceService.getCheckPrinterDevice(null);
        // Null unless the current check printer implements AsyncPrinter; the printer is looked up
        // again on each call rather than cached.
        return checkPrinterDevice != null && checkPrinterDevice instanceof AsyncPrinter ? ((AsyncPrinter) checkPrinterDevice).getLastCommandGuid() : null;
    }

    @Override
    public void checkConnection() throws ClientException {
        // Sample receipt smaller than the ESC/POS one: check number 12, current time, one guest
        // with a single item.
        KitchenReceiptRecord kitchenReceiptRecord = new KitchenReceiptRecord();
        kitchenReceiptRecord.checkNum = 12;
        kitchenReceiptRecord.tableStartDateTime = Utils.toDateTimeString(new Date());
        kitchenReceiptRecord.tableName = "Столик у окна";
        kitchenReceiptRecord.tableStaffName = "Фамилия И.О.";
        kitchenReceiptRecord.personList = new ArrayList<>();
        KitchenItemRecord tempItemRecord = new KitchenItemRecord();
        tempItemRecord.name = "Позиция 1";
        tempItemRecord.quantity = 2.0;
        tempItemRecord.description = null;
        tempItemRecord.comment = "без ссыра";
        KitchenPersonRecord tempPersonRecord = new KitchenPersonRecord();
        tempPersonRecord.name = "Гость 1";
        tempPersonRecord.comment = "пример комментария";
        // Arrays.asList returns a fixed-size list, so adding items to this guest later would throw
        // UnsupportedOperationException.
        tempPersonRecord.itemList = Arrays.asList(tempItemRecord);

        kitchenReceiptRecord.personList.add(tempPersonRecord);
        this.printReceipt(kitchenReceiptRecord);
    }

    @Override
    public void printReceipt(KitchenReceiptRecord receiptRecord) throws ClientException {
        AbstractCheckPrinter deviceCheckPrinter = deviceService.getCheckPrinterDevice(null);
        // With no check printer available, nothing is printed and the method returns normally
        // without an error.
        if (deviceCheckPrinter != null) {
            CheckPrinterSupportRecord supportRecord = deviceCheckPrinter.getSupportRecord();
            // Falls back to 32 when the check printer does not report a width; for example, a
            // reported 48 lays the kitchen receipt out at 48.
            Integer lineWidth = supportRecord.lineWidth != null ? supportRecord.lineWidth : 32;

            List<TextLineRecord> lines = PrinterUtils.buildKitchenCheck(receiptRecord, lineWidth);
            deviceCheckPrinter.printFormattedText(lines);
        }
    }

    @Override
    public void printLines(List<TextLineRecord> lines) throws ClientException {
        // Thrown on every call, so callers must use printReceipt, which goes through the check
        // printer.
        throw new ClientException(null, "Ошибка сервис принтера", "Сервис принтер не поддерживает печать чеков");
    }

    @Override
    public KitchenPrinterSupportRecord getSupportRecord() {
        KitchenPrinterSupportRecord record = super.getSupportRecord();
        // Starts at 32 and is replaced only when a check printer exists and its support record
        // gives a non-null width.
        record.lineWidth = 32;
        AbstractCheckPrinter deviceCheckPrinter = deviceService.getCheckPrinterDevice(null);
        if (deviceCheckPrinter != null) {
            CheckPrinterSupportRecord supportRecord = deviceCheckPrinter.getSupportRecord();
            if (supportRecord != null && supportRecord.lineWidth != null) {
                record.lineWidth = supportRecord.lineWidth;
            }
        }
        return record;
    }
}
