/*
 * Handles the terminal's no-previous-transaction reply. It sets ERROR_CODE -1 and chooses a
 * message by the kind of outgoing command stored in mainCommand, then ends the exchange by
 * returning true.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.out.EftPosCancelPayCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosGetTransactionDetailsCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosOutCommand;

public class EftPosNoPrevTransactionResponseCommand extends EftPosInCommand {
    public EftPosNoPrevTransactionResponseCommand() {
        super("5", "4");
    }

    @Override
    public void setMainCommand(EftPosOutCommand mainCommand) {
        this.mainCommand = mainCommand;
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        result.put("ERROR_CODE", "-1");
        // For a details lookup, the message is skipped only when getSilent returns Boolean.TRUE;
        // null or false still add it. In the silent case no ERROR_MESSAGE key is set at all.
        if (mainCommand instanceof EftPosGetTransactionDetailsCommand) {
            if (!Boolean.TRUE.equals(((EftPosGetTransactionDetailsCommand) mainCommand).getSilent())) {
                result.put("ERROR_MESSAGE", "Транзакция не найдена. Указан не верный номер (reference number)");
            }
        } else if (mainCommand instanceof EftPosCancelPayCommand) {
            result.put("ERROR_MESSAGE", "Транзакция не найдена. Необходимо сделать возврат вместо отмены платежа.");
        } else {
            result.put("ERROR_MESSAGE", "Транзакция не найдена. Неверный reference number.");
        }
        return true;
    }
}
