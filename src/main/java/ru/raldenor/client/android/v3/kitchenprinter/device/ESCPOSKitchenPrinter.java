/*
 * Kitchen printer that drives an ESC/POS device through ESCPOSWrapper. Receipts are laid out into
 * text lines by PrinterUtils.buildKitchenCheck at a width worked out once in the constructor from
 * the "lineWidth" and "scale" settings, then the lines are sent to the wrapper together with the
 * device settings. loadDeviceInfo can fill in a missing print service name for USB printers.
 * checkConnection prints a sample receipt instead of asking the device for its status.
 */
package ru.raldenor.client.android.v3.kitchenprinter.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.device.PrinterUtils;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenItemRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenPersonRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenPrinterSupportRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenReceiptRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DevicePortType;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.ESCPOSWrapper;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;

public class ESCPOSKitchenPrinter extends AbstractKitchenPrinter {
    /**
     * Width passed to the receipt layout, already reduced for the configured scale.
     */
    private Integer lineWidth;

    public ESCPOSKitchenPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
        String lineWidthString = settingsRecord.config.get("lineWidth");
        // A missing or non-numeric "lineWidth" makes parseInt throw NumberFormatException, which
        // is logged at info level, and the width becomes 32.
        try {
            this.lineWidth = Integer.parseInt(lineWidthString);
        } catch (NumberFormatException nfe) {
            this.logger.info(nfe.getMessage(), nfe);
            this.lineWidth = 32;
        }

        String scaleString = settingsRecord.config.get("scale");
        // A missing "scale" counts as 1, but a non-numeric one is not caught here, so its
        // NumberFormatException leaves the constructor.
        Integer scale = scaleString != null ? Integer.parseInt(scaleString) : 1;
        // Integer division runs before the multiply: width 32 at scale 2 gives (32/3)*2 = 10*2 =
        // 20, and at scale 3 gives 32/2 = 16. Any other scale keeps the width unchanged.
        if (scale == 2) {
            this.lineWidth = (this.lineWidth / 3) * 2;
        } else if (scale == 3) {
            this.lineWidth = this.lineWidth / 2;
        }
    }

    @Override
    public KitchenPrinterSupportRecord getSupportRecord() {
        KitchenPrinterSupportRecord record = super.getSupportRecord();
        // Falls back to 32 if the width is null.
        record.lineWidth = this.lineWidth != null ? this.lineWidth : 32;
        return record;
    }

    @Override
    public void loadDeviceInfo(DeviceSettingsRecord settingRecord) throws ClientException {
        if (DevicePortType.USB.equals(settingRecord.portType)) {
            // The detected name is stored in the passed settings' config map, so it is changed in
            // place for later use.
            if (StringUtils.isEmpty(settingRecord.config.get("printServiceName"))) { //если у нас usb принтер и не определеннно имя принтера по-умолчанию принтером пробуем автоопределить его
                ESCPOSWrapper wrapper = new ESCPOSWrapper();
                String serviceName = wrapper.getPrinterNameIfEmpty();

                settingRecord.config.put("printServiceName", serviceName);
            }
        }
    }

    @Override
    public void checkConnection() throws ClientException {
        // Builds a fixed sample receipt (check number 12, current time, one guest with two items,
        // one with a comment) and prints it, so the check succeeds only if a real print completes
        // without a ClientException.
        KitchenReceiptRecord kitchenReceiptRecord = new KitchenReceiptRecord();
        kitchenReceiptRecord.checkNum = 12;
        kitchenReceiptRecord.tableStartDateTime = Utils.toDateTimeString(new Date());
        kitchenReceiptRecord.tableName = "Столик у окна";
        kitchenReceiptRecord.tableStaffName = "Фамилия И.О.";
        kitchenReceiptRecord.personList = new ArrayList<>();
        KitchenPersonRecord tempPersonRecord = new KitchenPersonRecord();
        tempPersonRecord.name = "Гость 1";
        tempPersonRecord.comment = "пример комментария";
        tempPersonRecord.itemList = new ArrayList<>();
        KitchenItemRecord tempItemRecord = new KitchenItemRecord();
        tempItemRecord.name = "Позиция 1";
        tempItemRecord.quantity = 2.0;
        tempItemRecord.description = null;
        tempItemRecord.comment = "без сыра";
        tempPersonRecord.itemList.add(tempItemRecord);

        tempItemRecord = new KitchenItemRecord();
        tempItemRecord.name = "Позиция 2";
        tempItemRecord.quantity = 1.0;
        tempItemRecord.description = null;
        tempItemRecord.comment = null;
        tempPersonRecord.itemList.add(tempItemRecord);
        kitchenReceiptRecord.personList.add(tempPersonRecord);
        this.printReceipt(kitchenReceiptRecord);
    }

    @Override
    public void printReceipt(KitchenReceiptRecord receiptRecord) throws ClientException {
        // Layout uses the scale-adjusted width from the constructor, so changing the settings
        // afterwards does not affect it.
        List<TextLineRecord> lines = PrinterUtils.buildKitchenCheck(receiptRecord, this.lineWidth);

        this.printLines(lines);
    }

    @Override
    public void printLines(List<TextLineRecord> lines) throws ClientException {
        // A new wrapper is created on each call, and the settings record goes with the lines every
        // time.
        ESCPOSWrapper wrapper = new ESCPOSWrapper();
        wrapper.printLines(lines, this.settingsRecord);
    }
}
