/*
 * Handles the day-finalisation response by marking the result successful without reading the
 * record's data, and returns false so the exchange continues.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosFinalizeDayResponseCommand extends EftPosInCommand {
    public EftPosFinalizeDayResponseCommand() {
        super("2", "2");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        result.put("IS_SUCCESS", true);
        return false;
    }
}
