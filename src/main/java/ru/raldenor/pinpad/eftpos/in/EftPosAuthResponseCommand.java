/*
 * Parses the terminal's authorisation result into the shared result map. The record starts with a
 * fixed-width head: operation type, amount, currency, date and time, merchant id, reference number
 * and response code. After that comes an ESC-separated tail: confirmation code, track data, card
 * type and message. Missing data records a failure and ends the exchange. Parsed data marks
 * success but returns false, so the caller keeps waiting for further records, with a 10-second
 * timeout.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.Utils;

public class EftPosAuthResponseCommand extends EftPosInCommand {
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public EftPosAuthResponseCommand() {
        super("6", "0");
    }

    /**
     * Field offsets are 0 type, 1 to 12 amount, 13 to 15 currency, 16 to 29 date and time, 30 to
     * 44 merchant id, 45 to 56 reference number and 57 to 58 response code. Data shorter than 59
     * characters makes substring throw.
     */
    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        if (eftPosCommandRecord.data == null || eftPosCommandRecord.data.length() == 0) {
            result.put("IS_SUCCESS", false);
            result.put("ERROR_CODE", "0");
            result.put("ERROR_MESSAGE", "От терминала не поступил ответ с результами авторизации карты");
            return true;
        }
        // fixed-width fields come first, the rest is separated by ESC characters
        String OPERATION_TYPE = eftPosCommandRecord.data.substring(0, 1);
        result.put("OPERATION_TYPE", OPERATION_TYPE);
        // Type 9 is still parsed in full; it only adds a warning for the operator.
        if ("9".equals(OPERATION_TYPE)) {
            result.put("WARNING_MESSAGE", "Операция удалена только на терминале. Позвоните в голосовую авторизацию UCS! Удалите код!");
        }

        String AMOUNT = eftPosCommandRecord.data.substring(1, 13);
        result.put("AMOUNT", AMOUNT);
        String CURRENCY = eftPosCommandRecord.data.substring(13, 16);
        result.put("CURRENCY", CURRENCY);

        String dateYYYYMMDD = eftPosCommandRecord.data.substring(16, 24);
        String timeHHMMSS = eftPosCommandRecord.data.substring(24, 30);
        // Date and time are joined into one yyyyMMddHHmmss string of 8 plus 6 characters before
        // Utils.parseDate reads it.
        result.put("DATETIME", Utils.parseDate(dateYYYYMMDD + timeHHMMSS));
        String MERCHANT_ID = eftPosCommandRecord.data.substring(30, 45);
        result.put("MERCHANT_ID", MERCHANT_ID);
        String REFERENCE_NUMBER = eftPosCommandRecord.data.substring(45, 57);
        result.put("REFERENCE_NUMBER", REFERENCE_NUMBER);
        String RESPONSE_CODE = eftPosCommandRecord.data.substring(57, 59);
        result.put("RESPONSE_CODE", RESPONSE_CODE);
        String otherData = eftPosCommandRecord.data.substring(59, eftPosCommandRecord.data.length());
        logger.info("OTHER DATA: " + otherData);
        // Splitting on ESC (char 27) drops trailing empty parts. An empty tail still yields one
        // empty part, so CONFIRMATION_CODE is then an empty string. For example, the tail 123456
        // ESC 1234=2512 ESC CARD gives three parts and no MESSAGE.
        String[] otherDataArr = otherData.split(Character.toString((char) 27));
        if (otherDataArr.length > 0) {
            String CONFIRMATION_CODE = otherDataArr[0];
            result.put("CONFIRMATION_CODE", CONFIRMATION_CODE);
        }

        if (otherDataArr.length > 1) {
            // card number and card date separated by '='
            String TRACK2 = otherDataArr[1];
            // A track with no '=' yields only CARD_NUMBER.
            String[] track = TRACK2.split("=");
            if (track.length > 0) {
                String CARD_NUMBER = track[0];
                result.put("CARD_NUMBER", CARD_NUMBER);
            }
            if (track.length > 1) {
                String CARD_DATE = track[1];
                result.put("CARD_DATE", CARD_DATE);
            }
        }
        if (otherDataArr.length > 2) {
            String CARD_TYPE = otherDataArr[2];
            result.put("CARD_TYPE", CARD_TYPE);
        }
        if (otherDataArr.length > 3) {
            String MESSAGE = otherDataArr[3];
            result.put("MESSAGE", MESSAGE);
            result.put("DISPLAY_MESSAGE", MESSAGE);
        }
        result.put("IS_SUCCESS", true);
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Waits 10 seconds for the next record instead of the base 30.
     */
    @Override
    public int getNextWaitTimeoutInMillis() {
        return 10 * 1000;
    }
}
