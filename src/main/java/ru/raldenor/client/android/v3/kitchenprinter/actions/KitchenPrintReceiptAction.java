/*
 * Action that parses the request data into a KitchenReceiptRecord and prints it on the given
 * kitchen printer.
 */
package ru.raldenor.client.android.v3.kitchenprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.kitchenprinter.device.AbstractKitchenPrinter;
import ru.raldenor.client.android.v3.kitchenprinter.device.FRKitchenPrinter;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenReceiptRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class KitchenPrintReceiptAction extends AbstractKitchenPrinterAction {

    @Override
    public Result processAction(AbstractKitchenPrinter device, ActionRecord actionRecord) throws ClientException, IOException {
        KitchenReceiptRecord record = Utils.parseMessage(actionRecord.data, KitchenReceiptRecord.class);
        // An FRKitchenPrinter backed by an AsyncPrinter check printer only hands the job on, so
        // the Result is marked not completed and carries that check printer's last command guid.
        if (device instanceof FRKitchenPrinter) {
            FRKitchenPrinter frKitchenPrinter = (FRKitchenPrinter) device;
            if (frKitchenPrinter.isAsyncPrinter()) {
                device.printReceipt(record);

                Result result = new Result(true);
                result.commandCompleted = false;
                // Read after printReceipt so the guid belongs to the command just issued for this
                // receipt.
                result.commandGuid = frKitchenPrinter.getLastCommandGuid();
                return result;
            }
        }
        // All other printers, and an FRKitchenPrinter without an async check printer, get a plain
        // success Result; failures reach the caller as exceptions from printReceipt.
        device.printReceipt(record);
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "kitchenprinter/printReceipt";
    }
}
