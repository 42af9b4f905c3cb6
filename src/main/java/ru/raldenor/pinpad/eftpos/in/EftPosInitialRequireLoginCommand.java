/*
 * Reports that the terminal needs a session first. It sets ERROR_CODE -1 and a message, leaves
 * IS_SUCCESS unset and returns true to end the exchange.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosInitialRequireLoginCommand extends EftPosInCommand {
    public EftPosInitialRequireLoginCommand() {
        super("5", "1");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        result.put("ERROR_CODE", "-1");
        result.put("ERROR_MESSAGE", "Требуется инициализировать сессию");
        return true;
    }
}
