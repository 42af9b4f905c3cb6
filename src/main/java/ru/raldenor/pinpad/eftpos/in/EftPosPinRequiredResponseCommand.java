/*
 * Tells the caller that a PIN must be entered by setting DISPLAY_MESSAGE and returning false,
 * keeping the exchange open for the next record.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosPinRequiredResponseCommand extends EftPosInCommand {
    public EftPosPinRequiredResponseCommand() {
        super("5", "2");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        result.put("DISPLAY_MESSAGE", "Требуется ввод пин-кода");
        return false;
    }
}
