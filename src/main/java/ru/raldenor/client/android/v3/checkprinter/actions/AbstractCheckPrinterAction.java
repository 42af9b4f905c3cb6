/*
 * Base for receipt-printer actions: each subclass names its action and handles an ActionRecord
 * against a given printer, while this class keeps the last document number and sign in app
 * settings through ConfigService. startShiftIfNeed asks the printer to start a shift and, only
 * when that call returns true, reads the printer's last document info and stores its number. Every
 * settings write loads the whole AppSettingsRecord, changes one field and saves it back; an
 * IOException is logged, not thrown, and null settings mean nothing is written.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;
import ru.raldenor.client.android.v3.services.ConfigService;

public abstract class AbstractCheckPrinterAction {

    /**
     * Named after the concrete subclass, since getClass() is evaluated per instance.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    protected ConfigService configService;

    public AbstractCheckPrinterAction(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * нужно ли открыть смену?
     */
    protected void startShiftIfNeed(AbstractCheckPrinter checkPrinter, CheckPrinterCommandRecord action) throws ClientException {
        // The printer decides whether a shift must be started; only a true result refreshes the
        // stored last document number.
        boolean startShiftIfNeed = checkPrinter.startShiftIfNeed(action);
        if (startShiftIfNeed) {
            saveLastDocNumFromPrinter(checkPrinter);
        }
    }

    /**
     * Stores the printer's last document number; if getLastDocInfo throws or returns null, null is
     * saved, which clears any previously stored value.
     */
    protected void saveLastDocNumFromPrinter(AbstractCheckPrinter checkPrinter) {
        Long lastDocNumber = null;
        try {
            ResponsePrintCheck responsePrintCheck = checkPrinter.getLastDocInfo();
            if (responsePrintCheck != null) {
                lastDocNumber = responsePrintCheck.documentNumber;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        saveLastDocNum(configService, lastDocNumber);
    }

    protected void saveLastDocSign(String lastDocSign) {
        logger.info("Save last doc sign: " + lastDocSign);
        try {
            AppSettingsRecord settings = configService.getSettings();
            if (settings != null) {
                settings.checkPrinterLastDocSign = lastDocSign;
                configService.saveSettings(settings);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Stores the number as its decimal string, e.g. 1234 becomes "1234", while null stays null;
     * uses the service passed in, not the field.
     */
    protected void saveLastDocNum(ConfigService configService, Long lastDocNum) {
        logger.info("Save last doc num: " + lastDocNum);
        try {
            AppSettingsRecord settings = configService.getSettings();
            if (settings != null) {
                settings.checkPrinterLastDocNum = lastDocNum != null ? lastDocNum + "" : null;
                configService.saveSettings(settings);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the stored string parsed as a long, or null when settings, the field or a parsable
     * value is missing. For example "42" gives 42, while "abc" logs the NumberFormatException and
     * falls through to null; an IOException from reading settings goes to the caller.
     */
    protected Long getLastDocNum() throws IOException {
        AppSettingsRecord settings = configService.getSettings();
        if (settings != null && settings.checkPrinterLastDocNum != null) {
            try {
                long lastDocNum = Long.parseLong(settings.checkPrinterLastDocNum);
                logger.info("Current last doc num: " + lastDocNum);
                return lastDocNum;
            } catch (NumberFormatException e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info("Current last doc num is empty");
        return null;
    }

    /**
     * Identifier string this action is known by, such as "checkprinter/cashIncome" in a subclass.
     */
    public abstract String getActionName();

    /**
     * Handles one request on the given printer and returns its Result; the declared exceptions
     * reach the caller.
     */
    public abstract Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord actionRecord)
            throws ClientException, IOException;
}
