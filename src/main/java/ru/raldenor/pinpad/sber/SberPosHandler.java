package ru.raldenor.pinpad.sber;

import java.util.Map;

/**
 * Callback for SberTTKClient; the constants are the keys of the result map it passes (the in/
 * commands fill them).
 */
public interface SberPosHandler {
    String CARD_NUMBER          = "CARD_NUMBER";
    String CARD_TYPE            = "CARD_TYPE";
    String CARD_DATE            = "CARD_DATE";
    String AMOUNT               = "AMOUNT";
    String CHECK_BUYER          = "CHECK_BUYER";
    String CHECK_SELLER         = "CHECK_SELLER";
    String CONFIRMATION_CODE    = "CONFIRMATION_CODE";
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
    String SUCCESS              = "IS_SUCCESS";

    /**
     * Called for each intermediate frame (e.g. a message for the display).
     */
    void onProgress(Map<String, Object> result);

    /**
     * Called once at the end of a session, after any number of onProgress calls.
     */
    void onDone(Map<String, Object> result);
}
