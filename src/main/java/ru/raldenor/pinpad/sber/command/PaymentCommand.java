package ru.raldenor.pinpad.sber.command;

import ru.raldenor.pinpad.sber.Utils;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class PaymentCommand extends AbstractCommand {
    public PaymentCommand (String ecr, Double amount) {
        super (ecr);

        // This is the same conversion as the other commands, rounded to the nearest kopeck: 310.40
        // gives 31040, and a null amount throws NullPointerException.
        int amt = (int) Math.round (amount * 100);
        context.add(new TlvItem (Tag.findTag("TAG_TTK_CLIENT_MID"), "PUR"));
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_AMT"), Utils.intToString(amt, 12)));
    }
}
