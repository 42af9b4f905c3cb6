package ru.raldenor.pinpad.sber.command;

import java.math.BigDecimal;

import ru.raldenor.pinpad.sber.Utils;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class PaymentCommand extends AbstractCommand {
    public PaymentCommand (String ecr, Double amount) {
        super (ecr);

        // This is the same conversion as the other commands: 7.25 gives 725, and a null amount
        // throws NullPointerException.
        int amt = (new BigDecimal (amount * 100)).intValue ();
        context.add(new TlvItem (Tag.findTag("TAG_TTK_CLIENT_MID"), "PUR"));
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_AMT"), Utils.intToString(amt, 12)));
    }
}
