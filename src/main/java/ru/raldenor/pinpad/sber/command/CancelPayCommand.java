package ru.raldenor.pinpad.sber.command;

import ru.raldenor.pinpad.sber.Utils;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class CancelPayCommand extends AbstractCommand {

    public CancelPayCommand (String ecr, String rrn, Double amount) {
        super (ecr);

        // The amount becomes whole minor units, rounded to the nearest: 310.40 gives 31040. A null
        // amount throws on unboxing.
        int amt = (int) Math.round (amount * 100);
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_AMT"), Utils.intToString(amt, 12)));
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "VOI"));
        context.add(new TlvItem (Tag.findTag("TAG_TTK_CLIENT_RRN"), rrn));
    }
}
