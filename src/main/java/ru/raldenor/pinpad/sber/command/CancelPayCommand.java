package ru.raldenor.pinpad.sber.command;

import java.math.BigDecimal;

import ru.raldenor.pinpad.sber.Utils;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class CancelPayCommand extends AbstractCommand {

    public CancelPayCommand (String ecr, String rrn, Double amount) {
        super (ecr);

        // The amount becomes whole minor units, truncated toward zero: 12.5 gives 1250. A null
        // amount throws on unboxing.
        int amt = (new BigDecimal (amount * 100)).intValue ();
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_AMT"), Utils.intToString(amt, 12)));
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "VOI"));
        context.add(new TlvItem (Tag.findTag("TAG_TTK_CLIENT_RRN"), rrn));
    }
}
