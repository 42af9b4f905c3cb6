/*
 * Defines the base contract for check printer devices on top of AbstractDevice. Each printer must
 * implement the support record, pre-checks, sale and return checks, and plain and formatted text
 * printing. Every optional operation (reports, shifts, cash in and out, drawer, FN registration
 * and closing, copies, OFD reports) has a default that throws a ClientException with a "not
 * supported" message, so callers learn that a feature is missing by catching it. The recovery
 * hooks reConnect and continuePrinting do nothing by default, so a retry after them simply repeats
 * the command. The device type given to the base class is CHECK_PRINTER.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.record.CashChangeRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCorrectionCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkRequest;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkResponse;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCheckDataFilter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCheckDataRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.checkprinter.record.FNCloseRecord;
import ru.raldenor.client.android.v3.checkprinter.record.FNRegistrationRecord;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.main.AbstractDevice;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.config.DeviceType;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;

public abstract class AbstractCheckPrinter extends AbstractDevice {

    /**
     * Only the exact string "true" turns the flag on. A missing key, a null value or "TRUE" all
     * leave it false.
     */
    public AbstractCheckPrinter(Context context, DeviceSettingsRecord config, CommandQueue queueService) {
        super(context, config, queueService);
        printCheckNum = "true".equals(config.config.get("printCheckNum"));
    }

    /**
     * Protected so that subclasses can read the value parsed in the constructor; nothing in this
     * class reads it.
     */
    protected boolean printCheckNum;

    @Override
    public abstract CheckPrinterSupportRecord getSupportRecord();

    public abstract void printPredCheck(CheckCommandRecord checkRecord) throws ClientException;

    /**
     * Each printer returns a ResponsePrintCheck for the printed check. How skipWarn is handled is
     * left to the implementation.
     */
    public abstract ResponsePrintCheck printCheck(CheckCommandRecord checkRecord, List<String> skipWarn) throws ClientException;

    public abstract ResponsePrintCheck printReturnCheck(CheckCommandRecord checkRecord, List<String> skipWarn) throws ClientException;

    /**
     * This default always throws, so a printer that supports correction checks must override it
     * without calling super.
     */
    public ResponsePrintCheck printCorrectionCheck(CheckCorrectionCommandRecord correctionRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает чеки коррекции");
    }

    public abstract void printText(PrintRecord textRecord) throws ClientException;

    public abstract void printFormattedText(List<TextLineRecord> lineList) throws ClientException;

    public CheckPrinterCheckDataRecord getCheckData(CheckPrinterCheckDataFilter filter) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает получение данных по чеку");
    }

    /**
     * ZReportAction depends on this default throwing: for a printer that does not override it, the
     * action fails before any document number is saved. An override's ZReportRecord becomes
     * Result.data in the synchronous path.
     */
    public ZReportRecord reportZ(CheckPrinterCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает закрытие внутренней смены");
    }

    public void reportX(CheckPrinterCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает печать X-отчета");
    }

    /**
     * Returns the same ZReportRecord type as reportZ, so opening and closing a shift produce
     * results of one shape.
     */
    public ZReportRecord startShift(CashChangeRecord cashChange) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает открытие внутренней смены");
    }

    public void cashIncome(CashChangeRecord cashChange) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает операцию внесения наличных");
    }

    public void cashOutcome(CashChangeRecord cashChange) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает операцию изьятия наличных");
    }

    public void openDrawer() throws ClientException {
        throw new ClientException("Данный принтер не поддерживает открытие денежного ящика");
    }

    public void infoReport(CheckPrinterCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает демонстрационную печать");
    }

    public void reportByDepartment(CheckPrinterCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает печать по департаментам");
    }

    public void ofdExchangeReport(CheckPrinterCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает отчет о состоянии расчетов");
    }

    public CheckMarkResponse checkGoodsMarkForSale(CheckMarkRequest record) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает проверку марок до печати чека");
    }

    public void ofdTestReport(CheckPrinterCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает тест связи с ОФД");
    }

    public void copyLastDoc(CheckPrinterCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает запрос копии последнего чека");
    }

    public void copyDocByDocNumber(ReportCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает печать копии чека по номеру");
    }

    public void copyDocByGuid(ReportCommandRecord command) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает печать копии чека");
    }

    public void checkConnection() throws ClientException {
        throw new ClientException("Данный принтер не поддерживает проверку соединения");
    }

    public FNRegistrationRecord getCurrentRegistration() throws ClientException {
        throw new ClientException("Данный принтер не поддерживает регистрацию ФН");
    }

    public void saveRegistration(FNRegistrationRecord record) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает регистрацию ФН");
    }

    public void closeFN(FNCloseRecord record) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает закрытие ФН");
    }

    /**
     * Does nothing by default. ZReportAction calls it for Atol codes "81", "175" and "177" before
     * repeating the report. On a printer that keeps this default, that retry runs against an
     * unchanged device.
     */
    public void continuePrinting() throws ClientException {

    }

    /**
     * Returns null instead of throwing, so callers must check for null. Unlike the unsupported
     * operations above, a printer without this feature does not raise an error here.
     */
    public ResponsePrintCheck getLastDocInfo() throws ClientException {
        return null;
    }

    /**
     * Empty by default. ZReportAction calls it for Atol codes "1" and "2" and then retries once,
     * so without an override the retry uses the same connection.
     */
    public void reConnect() throws ClientException {

    }

    /**
     * Empty by default, so it can be called on any printer without first checking whether the
     * printer supports it.
     */
    public void disconnectIfNeed() throws ClientException {
    }

    /**
     * Returns false without doing anything by default; only an overriding printer can return true.
     */
    public boolean startShiftIfNeed(CheckPrinterCommandRecord command) throws ClientException {
        return false;
    }

    /**
     * Every subclass reports CHECK_PRINTER unless it overrides this method again.
     */
    @Override
    protected DeviceType getDeviceType() {
        return DeviceType.CHECK_PRINTER;
    }
}
