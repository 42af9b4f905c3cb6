/*
 * Base for kitchen-printer actions: each subclass runs one command against an
 * AbstractKitchenPrinter using an ActionRecord, returns a Result, and names itself through
 * getActionName.
 */
package ru.raldenor.client.android.v3.kitchenprinter.actions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.kitchenprinter.device.AbstractKitchenPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;

public abstract class AbstractKitchenPrinterAction {
    /**
     * Uses getClass, so log entries carry the concrete subclass name, not this base class.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    public abstract Result processAction(AbstractKitchenPrinter device, ActionRecord actionRecord) throws ClientException, IOException;

    public abstract String getActionName();
}
