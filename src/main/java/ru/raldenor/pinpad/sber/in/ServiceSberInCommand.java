/*
 * Parses SRV replies with the same response-code checks as the authorization handler, then records
 * the merchant id, the cheque and the date and time before marking success.
 */
package ru.raldenor.pinpad.sber.in;

import java.util.List;
import java.util.Map;

import ru.raldenor.pinpad.sber.DateUtils;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class ServiceSberInCommand extends AbstractSberInCommand {
    public ServiceSberInCommand () {
        super ("SRV");
    }

    @Override
    public boolean process (List<TlvItem> context, Map<String, Object> response) {
        TlvItem tlv;
        tlv = getTlvItem (context, Tag.TAG_TTK_RESPONSE_CODE);
        // With no response-code item the reply counts as failed with ERROR_CODE "0", and process
        // still returns true.
        if (tlv == null) {
            response.put ("IS_SUCCESS", false);
            response.put ("ERROR_CODE", "0");
            response.put ("ERROR_MESSAGE", "От терминала не поступил ответ с результатами авторизации карты");
            return true;
        }

        String code = tlv.getValueStr ();
        response.put ("RESPONSE_CODE", code);

        // A null code also fails this test; when the error text is absent, the message is built
        // from a fixed prefix and the code.
        if (!"00".equals (code)) {
            tlv = getTlvItem (context, Tag.TAG_TTK_ERROR_CODE);
            String errorCode = tlv != null ? tlv.getValueStr () : "0";
            tlv = getTlvItem (context, Tag.TAG_TTK_ERROR_TEXT);
            response.put ("IS_SUCCESS", false);
            response.put ("ERROR_CODE", errorCode);
            response.put ("ERROR_MESSAGE", tlv != null ? tlv.getValueStr () : "Код ответа: " + code);
            return true;
        }

        tlv = getTlvItem (context, Tag.TAG_TTK_MERCHANT_ID);
        if (tlv != null)
            response.put ("MERCHANT_ID", tlv.getValueStr ());

        tlv = getTlvItem (context, Tag.TAG_TTK_CHEQUE_IN_ASCII);
        if (tlv != null) {
            String cheque = tlv.getValueStr ();
            if (cheque != null && !cheque.isEmpty ()) {
                // Only the first part is kept, stored as CHECK_SELLER rather than CHECK_BUYER;
                // text after "~S", if any, is dropped, and a cheque without the separator is
                // stored whole.
                String[] parts = cheque.split ("~S", -1);
                if (parts.length > 0)
                    response.put ("CHECK_SELLER", parts[0]);
            }
        }

        TlvItem tlvDate = getTlvItem (context, Tag.TAG_TTK_SERVER_DATE);
        TlvItem tlvTime = getTlvItem (context, Tag.TAG_TTK_SERVER_TIME);
        if (tlvDate != null && tlvTime != null) {
            String date = tlvDate.getValueStr (), time = tlvTime.getValueStr ();
            // Both values need at least four characters before DateUtils.parseDateTime is called,
            // so a short date or time leaves DATETIME unset.
            if (date != null && date.length () >= 4 && time != null && time.length () >= 4)
                response.put ("DATETIME", DateUtils.parseDateTime (date, time));
        }

        response.put ("IS_SUCCESS", true);
        return true;
    }
}
