/*
 * Handles the pinpad/copyDocByDocNumber action. It parses the request data into a
 * PinpadReportRecord, asks the pinpad for a copy through copyDocByDocNumber, and returns a Result
 * built with true, marked not completed, holding the returned guid.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportRecord;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class PinpadDocByDocNumberAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        // If parsing throws, the exception leaves the method and no copy is requested.
        PinpadReportRecord parameters = Utils.parseMessage(request.data, PinpadReportRecord.class);

        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.copyDocByDocNumber(parameters);

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/copyDocByDocNumber";
    }
}
