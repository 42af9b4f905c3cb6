/*
 * Handles the pinpad/reportLong action. It parses a PinpadReportRecord from the request data,
 * passes it to reportLong, and returns the resulting guid in a Result built with true that is
 * marked not completed.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportRecord;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class PinpadReportLongAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        // If parsing throws, the exception propagates and reportLong is not invoked.
        PinpadReportRecord parameters = Utils.parseMessage(request.data, PinpadReportRecord.class);

        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.reportLong(parameters);

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/reportLong";
    }
}
