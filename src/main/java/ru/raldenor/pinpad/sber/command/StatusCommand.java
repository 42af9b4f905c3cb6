/*
 * Sends a status request (operation 'B') with the number as unsigned upper-case hex, e.g. 255
 * gives "FF" and -1 gives "FFFFFFFF".
 */
package ru.raldenor.pinpad.sber.command;

import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class StatusCommand extends ServiceCommand {
    public StatusCommand (String ecr, int trk47) {
        super (ecr, TTK_OPERATION_STATUS_REQ);
        context.add (new TlvItem(Tag.TAG_TTK_TRACK2, Integer.toUnsignedString (trk47, 16).toUpperCase ()));
    }
}
