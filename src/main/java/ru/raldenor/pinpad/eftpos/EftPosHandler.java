/*
 * Callback contract for EftPosClient, plus the keys it uses in the result map it passes to the
 * callbacks. Intermediate replies arrive through onProgress and the end of an exchange through
 * onDone.
 */
package ru.raldenor.pinpad.eftpos;

import java.util.Map;

public interface EftPosHandler {
    String CARD_NUMBER          = "CARD_NUMBER";
    String CARD_TYPE            = "CARD_TYPE";
    String CARD_DATE            = "CARD_DATE";
    String OPERATION_TYPE       = "OPERATION_TYPE";
    String AMOUNT               = "AMOUNT";
    String CURRENCY             = "CURRENCY";
    String CHECK_BUFFER         = "CHECK_BUFFER";
    String CHECK_1              = "CHECK_1";
    String CHECK_2              = "CHECK_2";
    String AUTH_CODE            = "AUTH_CODE";
    String REFERENCE_NUMBER     = "REFERENCE_NUMBER";
    String MERCHANT_ID          = "MERCHANT_ID";
    String TERMINAL_ID          = "TERMINAL_ID";
    String DATETIME             = "DATETIME";
    String RESPONSE_CODE        = "RESPONSE_CODE";
    String DISPLAY_MESSAGE      = "DISPLAY_MESSAGE";
    String MESSAGE              = "MESSAGE";
    String ERROR_CODE           = "ERROR_CODE";
    String ERROR_TITLE          = "ERROR_TITLE";
    String ERROR_MESSAGE        = "ERROR_MESSAGE";
    String WARNING_MESSAGE      = "WARNING_MESSAGE";
    String CONFIRMATION_CODE    = "CONFIRMATION_CODE";
    /**
     * The key's value is "IS_SUCCESS", not the constant name, so lookups must use the constant;
     * EftPosClient stores a Boolean under it.
     */
    String SUCCESS              = "IS_SUCCESS";

    /**
     * EftPosClient passes the same map each time, so entries from earlier calls are still in it.
     */
    void onProgress(Map<String, Object> result);

    /**
     * On failure ERROR_MESSAGE holds the text and ERROR_CODE may be null.
     */
    void onDone(Map<String, Object> result);
}
