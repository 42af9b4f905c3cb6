/*
 * Handles INF replies by copying the server message, when present and non-null, to
 * DISPLAY_MESSAGE; unlike the authorization handlers it returns false and never sets IS_SUCCESS.
 */
package ru.raldenor.pinpad.sber.in;

import java.util.List;
import java.util.Map;

import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class InfoSberInCommand extends AbstractSberInCommand {
    public InfoSberInCommand () {
        super ("INF");
    }

    @Override
    public boolean process (List<TlvItem> context, Map<String, Object> response) {
        TlvItem tlv;
        tlv = getTlvItem (context, Tag.TAG_TTK_SERVER_MSG);
        if (tlv != null) {
            String msg = tlv.getValueStr ();
            if (msg != null)
                response.put ("DISPLAY_MESSAGE", msg);
        }
        return false;
    }
}
