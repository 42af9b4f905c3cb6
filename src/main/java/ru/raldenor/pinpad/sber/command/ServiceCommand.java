/*
 * Builds a service request: the SRV code plus one operation-type item holding a single byte from
 * the chosen operation character, with the characters offered as static fields.
 */
package ru.raldenor.pinpad.sber.command;

import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class ServiceCommand extends AbstractCommand {

    /**
     * Case matters: 'e' and 'E', 'r' and 'R' name different operations.
     */
    public static char TTK_OPERATION_BRIEF_REPORT = '6';
    public static char TTK_OPERATION_CALL_MENU = 'C';
    public static char TTK_OPERATION_CLOSE_READER = 'e';
    public static char TTK_OPERATION_COMMIT_TRX = 'E';
    public static char TTK_OPERATION_FLUSH_KEYS = 'F';
    public static char TTK_OPERATION_FULL_REPORT = '5';
    public static char TTK_OPERATION_HELP = 'H';
    public static char TTK_OPERATION_MERCH_CHEQUE = 'V';
    public static char TTK_OPERATION_MONIT = 'M';
    public static char TTK_OPERATION_OPEN_READER = 'o';
    public static char TTK_OPERATION_READ_CONFIG = 'r';
    public static char TTK_OPERATION_REMLOAD = 'R';
    public static char TTK_OPERATION_ROLLBACK_TRX = 'A';
    public static char TTK_OPERATION_SHOW_INPUT = 'I';
    public static char TTK_OPERATION_SIGN = 'S';
    public static char TTK_OPERATION_SPEC_READ = 'Z';
    public static char TTK_OPERATION_STATUS_REQ = 'B';
    public static char TTK_OPERATION_SUSPEND_TRX = 'D';
    public static char TTK_OPERATION_TEST_HOST = '4';
    public static char TTK_OPERATION_TEST_READER = 't';
    public static char TTK_OPERATION_TEST_SERVER = '3';
    public static char TTK_OPERATION_TOTALS = '2';
    public static char TTK_OPERATION_WRITE_CONFIG = 'w';

    /**
     * Any char is accepted here, not only the listed ones.
     */
    public ServiceCommand (String ecr, char operation) {
        super (ecr);
        context.add (new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "SRV"));
        // The cast keeps the char's low eight bits, so each character listed above becomes its
        // one-byte ASCII code, e.g. 'B' becomes 0x42.
        context.add (new TlvItem(Tag.findTag("TAG_TTK_OPER_TYPE"), new byte[]{(byte)operation}));
    }
}
