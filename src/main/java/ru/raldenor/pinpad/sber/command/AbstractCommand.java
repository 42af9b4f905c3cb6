/*
 * Builds an outgoing request as an ordered TLV list: the constructor adds the ECR and ERN items,
 * subclasses append theirs, and getList returns the list itself, not a copy.
 */
package ru.raldenor.pinpad.sber.command;

import java.util.ArrayList;
import java.util.List;

import ru.raldenor.pinpad.sber.Utils;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public abstract class AbstractCommand {
    protected List<TlvItem> context = new ArrayList<>();
    /**
     * Initialized before the constructor body runs, so the ERN item added there uses this value.
     */
    protected int ern = Utils.generateDWORD();

    public AbstractCommand(String ecr) {
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_ECR"), ecr.getBytes()));
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_ERN"), Utils.intToUnsignedString(ern, 9)));
    }

    public List<TlvItem> getList() {
        return context;
    }

    public void setRequestId(Integer requestId) {
        context.add(new TlvItem(Tag.TAG_TTK_REQUEST_ID, Utils.makeLsbDword(requestId)));
    }
}
