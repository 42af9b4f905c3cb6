/*
 * Reads the TLV items of a terminal reply to an authorization into a response map. process checks
 * the response code first: a missing code, or any code but "00", records IS_SUCCESS false with an
 * error code and message and stops; otherwise it copies the optional fields it finds under fixed
 * keys and sets IS_SUCCESS true. Every path returns true.
 */
package ru.raldenor.pinpad.sber.in;

import java.util.List;
import java.util.Map;

import ru.raldenor.pinpad.sber.DateUtils;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

/**
 * Subclasses only supply the command id, so purchase, refund and cancel replies share this
 * parsing.
 */
public class AbstractAuthSberInCommand extends AbstractSberInCommand {

    public AbstractAuthSberInCommand (String commandId) {
        super (commandId);
    }

    @Override
    public boolean process (List<TlvItem> context, Map<String, Object> response) {

        TlvItem tlv;
        tlv = getTlvItem (context, Tag.TAG_TTK_RESPONSE_CODE);
        if (tlv == null) {
            response.put ("IS_SUCCESS", false);
            response.put ("ERROR_CODE", "0");
            response.put ("ERROR_MESSAGE", "От терминала не поступил ответ с результатами авторизации карты");
            return true;
        }

        String code = tlv.getValueStr ();
        response.put ("RESPONSE_CODE", code);

        // A null code also fails this test. ERROR_CODE falls back to "0" and the message to a
        // fixed prefix followed by the code when their items are absent.
        if (!"00".equals (code)) {
            tlv = getTlvItem (context, Tag.TAG_TTK_ERROR_CODE);
            String errorCode = tlv != null ? tlv.getValueStr () : "0";
            tlv = getTlvItem (context, Tag.TAG_TTK_ERROR_TEXT);
            response.put ("IS_SUCCESS", false);
            response.put ("ERROR_CODE", errorCode);
            response.put ("ERROR_MESSAGE", tlv != null ? tlv.getValueStr () : "Код ответа: " + code);
            return true;
        }

        // Fields below are copied only when their item is present; absent items leave the key
        // unset.
        tlv = getTlvItem (context, Tag.TAG_TTK_MERCHANT_ID);
        if (tlv != null)
            response.put ("MERCHANT_ID", tlv.getValueStr ());

        tlv = getTlvItem (context, Tag.TAG_TTK_SERVER_RRN);
        if (tlv != null)
            response.put ("REFERENCE_NUMBER", tlv.getValueStr ());

        tlv = getTlvItem (context, Tag.TAG_TTK_SERVER_AUT_CODE);
        if (tlv != null)
            response.put ("CONFIRMATION_CODE", tlv.getValueStr ());

        tlv = getTlvItem (context, Tag.TAG_TTK_CHEQUE_IN_ASCII);
        if (tlv != null) {
            String cheque = tlv.getValueStr ();
            if (cheque != null && !cheque.isEmpty ()) {
                // buyer and seller copies are separated by "~S"
                String[] parts = cheque.split ("~S", -1);
                if (parts.length > 0)
                    response.put ("CHECK_BUYER", parts[0]);
                if (parts.length > 1)
                    response.put ("CHECK_SELLER", parts[1]);
            }
        }

        tlv = getTlvItem (context, Tag.TAG_TTK_PAN);
        if (tlv != null) {
            response.put ("CARD_NUMBER", tlv.getValueStr ());
        }

        tlv = getTlvItem (context, Tag.TAG_TTK_ISSUER_NAME);
        if (tlv != null) {
            response.put ("CARD_TYPE", tlv.getValueStr ());
        }

        tlv = getTlvItem (context, Tag.TAG_TTK_CARD_EXPDATE);
        if (tlv != null) {
            response.put ("CARD_DATE", tlv.getValueStr ());
        }

        tlv = getTlvItem (context, Tag.TAG_TTK_SERVER_AMT);
        if (tlv != null) {
            String amt = tlv.getValueStr ();
            // The value is whole minor units: "31040" gives 310.4. A non-numeric value throws
            // NumberFormatException out of process.
            if (amt != null && amt.length () > 0)
                response.put ("AMOUNT", Integer.parseInt (amt)/100.);
        }

        tlv = getTlvItem (context, Tag.TAG_TTK_UPOS_MESSAGE);
        if (tlv != null) {
            response.put ("MESSAGE", tlv.getValueStr ());
            response.put ("DISPLAY_MESSAGE", tlv.getValueStr ());
        }

        // DATETIME needs both items, each value at least four characters long.
        TlvItem tlvDate = getTlvItem (context, Tag.TAG_TTK_SERVER_DATE);
        TlvItem tlvTime = getTlvItem (context, Tag.TAG_TTK_SERVER_TIME);
        if (tlvDate != null && tlvTime != null) {
            String date = tlvDate.getValueStr (), time = tlvTime.getValueStr ();
            if (date != null && date.length () >= 4 && time != null && time.length () >= 4)
                response.put ("DATETIME", DateUtils.parseDateTime (date, time));
        }

        response.put ("IS_SUCCESS", true);
        return true;
    }
}
