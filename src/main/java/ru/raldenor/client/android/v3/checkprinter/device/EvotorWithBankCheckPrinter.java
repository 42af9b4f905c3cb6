/*
 * Evotor queue printer whose capabilities differ only in the support record: the Z report is
 * turned off and a built-in pinpad is declared. All command queueing is inherited unchanged.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;

public class EvotorWithBankCheckPrinter extends EvotorCheckPrinter {

    public EvotorWithBankCheckPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
    }

    @Override
    public CheckPrinterSupportRecord getSupportRecord() {
        // Starts from the parent record and changes only these two flags.
        CheckPrinterSupportRecord supportRecord = super.getSupportRecord();
        supportRecord.reportZ = false;
        supportRecord.hasPinpadInside = true;
        return supportRecord;
    }
}
