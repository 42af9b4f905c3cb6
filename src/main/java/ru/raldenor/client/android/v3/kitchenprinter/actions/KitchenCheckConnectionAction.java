/*
 * Action that asks the kitchen printer to check its connection and reports success if no exception
 * is thrown.
 */
package ru.raldenor.client.android.v3.kitchenprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.kitchenprinter.device.AbstractKitchenPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;

public class KitchenCheckConnectionAction extends AbstractKitchenPrinterAction {

    @Override
    public Result processAction(AbstractKitchenPrinter device, ActionRecord actionRecord) throws ClientException, IOException {
        // The base printer class always throws ClientException here, so only printers that
        // override checkConnection can succeed; the exception propagates to the caller instead of
        // becoming a failed Result.
        device.checkConnection();
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "kitchenprinter/checkConnection";
    }
}
