/*
 * Handles a console text record by copying its raw data to DISPLAY_MESSAGE and returning false so
 * the exchange continues. The next wait timeout is zero.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosConsoleMessageCommand extends EftPosInCommand {
    public EftPosConsoleMessageCommand() {
        super("5", "M");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        result.put("DISPLAY_MESSAGE", eftPosCommandRecord.data);
        return false;
    }

    @Override
    public int getNextWaitTimeoutInMillis() {
        return 0;
    }
}
