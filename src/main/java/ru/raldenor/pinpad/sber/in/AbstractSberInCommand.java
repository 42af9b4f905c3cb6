/*
 * Base for handlers of terminal replies: each carries a command id, and process fills a response
 * map from the reply's TLV items.
 */
package ru.raldenor.pinpad.sber.in;

import java.util.List;
import java.util.Map;

import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public abstract class AbstractSberInCommand {
    protected String commandId;

    public AbstractSberInCommand (String commandId) {
        this.commandId = commandId;
    }

    public String getCommandId () {
        return commandId;
    }

    @Override
    public String toString () {
        return this.getClass ().getSimpleName ();
    }

    public abstract boolean process (List<TlvItem> context, Map<String, Object> response);

    /**
     * Linear search returning the first item whose tag equals the given one, or null; a later item
     * with the same tag is never reached.
     */
    static public TlvItem getTlvItem (List<TlvItem> context, Tag tag) {
        for (TlvItem item : context) {
            if (tag.equals (item.getTag ()))
                return item;
        }
        return null;
    }

    public int getNextWaitTimeoutInMillis () {
        return 150000;
    }
}
