/*
 * Handles the pinpad/reportShort action. The request data is parsed into a PinpadReportRecord for
 * reportShort, and the returned string becomes commandGuid on a Result built with true, with
 * commandCompleted set to false.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportRecord;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class PinpadReportShortAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        // Parse errors escape uncaught at this step, before any pinpad call.
        PinpadReportRecord parameters = Utils.parseMessage(request.data, PinpadReportRecord.class);

        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.reportShort(parameters);

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/reportShort";
    }
}
