/*
 * Builds a refund request with the amount in minor units, rounded to the nearest (310.40 gives
 * 31040), and the REF code; the RRN item is added only for a non-null, non-empty RRN.
 */
package ru.raldenor.pinpad.sber.command;

import ru.raldenor.pinpad.sber.Utils;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class RefundCommand extends AbstractCommand {

    public RefundCommand (String ecr, String rrn, Double amount) {
        super (ecr);

        int amt = (int) Math.round (amount * 100);
        context.add(new TlvItem (Tag.findTag("TAG_TTK_CLIENT_AMT"), Utils.intToString(amt, 12)));
        context.add(new TlvItem (Tag.findTag("TAG_TTK_CLIENT_MID"), "REF"));

        if (rrn != null && !rrn.isEmpty ())context.add(new TlvItem (Tag.findTag("TAG_TTK_CLIENT_RRN"), rrn));
    }
}
