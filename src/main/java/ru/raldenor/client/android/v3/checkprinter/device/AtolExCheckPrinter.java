/*
 * Keeps one ATOL driver connection open across calls and closes it lazily. Every public printer
 * operation is synchronized, calls doConnect first and then delegates to AtolCheckPrinter, so
 * back-to-back operations reuse one session. doConnect records the time of the latest request and
 * connects only while the connected flag is false. tryDisconnectIfNeed closes the driver either
 * when the fiscal storage reports no unsent documents or when no request has arrived for longer
 * than msToDisconnect. The shared state is connected and lastConnectRequestTime, and both
 * disconnect paths reset the two together.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import java.util.Date;
import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.record.CashChangeRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCorrectionCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkRequest;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkResponse;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCheckDataFilter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCheckDataRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.FNCloseRecord;
import ru.raldenor.client.android.v3.checkprinter.record.FNRegistrationRecord;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;

public class AtolExCheckPrinter extends AtolCheckPrinter {

    /**
     * True only after super.doConnect has returned and before either disconnect path runs;
     * doConnect relies on it to skip reconnecting.
     */
    private boolean connected = false;

    /**
     * Time of the most recent doConnect call, or null while disconnected; tryDisconnectIfNeed
     * measures idle time from it and does nothing when it is null.
     */
    private Date lastConnectRequestTime = null;
    /**
     * Compared with a strict greater-than, so the connection closes only when the idle time
     * exceeds 300000 ms: 300001 ms triggers a close, exactly 300000 ms does not.
     */
    private int msToDisconnect = 60000 * 5;         // 5 минут для отключения принтера в случае неактивности
    private boolean checkAllSentForDisconnect = true;    // отключаться сразу, если отправлены все документы

    public AtolExCheckPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
    }

    @Override
    protected void disconnect() throws ClientException {
        connected = false;
        lastConnectRequestTime = null;
        super.disconnect();
    }

    @Override
    protected void doConnect() throws ClientException {
        // The timestamp is refreshed even when already connected, so every operation pushes the
        // idle deadline forward.
        lastConnectRequestTime = new Date();

        if (connected) {
            return;
        }

        super.doConnect();
        // Set only after super.doConnect returns normally; if it throws a ClientException the flag
        // stays false and the next operation retries the connection.
        connected = true;
    }

    /**
     * Synchronized on the same monitor as every operation here, so a disconnect cannot interleave
     * with a print in progress.
     */
    public synchronized void tryDisconnectIfNeed() throws ClientException {
        if (!connected) return;
        if (lastConnectRequestTime == null) return;
        // Idle time is taken before the device query, so the time the query takes is not counted.
        long ms = (new Date()).getTime() - lastConnectRequestTime.getTime();

        // если включена проверка на полную отправку документов, то опрашиваем фискальник
        if (checkAllSentForDisconnect) {
            // запрос статуса обмена с ОФД и количества неотправленных документов
            fptr.setParam(65622, 1);
            // Runs the query set up by the parameter above; the count is then read from a separate
            // output parameter.
            fptr.fnQueryData();
            long countUnsentDocs = fptr.getParamInt(65625);

            logger.info("Количество не отправленных документов: " + countUnsentDocs);

            // With zero unsent documents the driver closes at once, regardless of idle time. Any
            // other count falls through to the idle check, so unsent documents keep the connection
            // open only up to msToDisconnect.
            if (countUnsentDocs == 0L) {
                closeConnect();
                return;
            }
        }


        // проверка на время неактивности
        if (ms > msToDisconnect) {
            // Example: two unsent documents and a last request 300001 ms ago still lead to a close
            // here.
            closeConnect();
        }
    }

    /**
     * Closes the driver directly through fptr.close instead of super.disconnect, but resets the
     * same two fields so the next doConnect opens a new session.
     */
    private void closeConnect() {
        connected = false;
        lastConnectRequestTime = null;

        fptr.close();

        logger.info("ATOL PRINTER DISCONNECTED");
    }

    @Override
    public synchronized void printPredCheck(CheckCommandRecord commandRecord) throws ClientException {
        // The pattern repeated by every override below: connect (or reuse the open connection),
        // then delegate to the parent with the same arguments.
        doConnect();
        super.printPredCheck(commandRecord);
    }

    @Override
    public synchronized ResponsePrintCheck printCheck(CheckCommandRecord commandRecord, List<String> skipWarn) throws ClientException {
        doConnect();
        return super.printCheck(commandRecord, skipWarn);
    }

    @Override
    public synchronized ResponsePrintCheck printReturnCheck(CheckCommandRecord commandRecord, List<String> skipWarn) throws ClientException {
        doConnect();
        return super.printReturnCheck(commandRecord, skipWarn);
    }

    @Override
    public synchronized ResponsePrintCheck printCorrectionCheck(CheckCorrectionCommandRecord commandRecord) throws ClientException {
        doConnect();
        return super.printCorrectionCheck(commandRecord);
    }

    @Override
    public synchronized void printText(PrintRecord commandRecord) throws ClientException {
        doConnect();
        super.printText(commandRecord);
    }

    @Override
    public synchronized void printFormattedText(List<TextLineRecord> records) throws ClientException {
        doConnect();
        super.printFormattedText(records);
    }

    @Override
    public synchronized ResponsePrintCheck getLastDocInfo() throws ClientException {
        // Even a read-only query counts as activity and postpones the idle disconnect.
        doConnect();
        return super.getLastDocInfo();
    }

    @Override
    public synchronized ZReportRecord
    reportZ(CheckPrinterCommandRecord checkPrinterCommandRecord) throws ClientException {
        doConnect();
        return super.reportZ(checkPrinterCommandRecord);
    }

    @Override
    public synchronized void reportX(CheckPrinterCommandRecord checkPrinterCommandRecord) throws ClientException {
        doConnect();
        super.reportX(checkPrinterCommandRecord);
    }

    @Override
    public synchronized ZReportRecord
    startShift(CashChangeRecord cashChangeRecord) throws ClientException {
        doConnect();
        return super.startShift(cashChangeRecord);
    }

    @Override
    public synchronized void cashIncome(CashChangeRecord cashChangeRecord) throws ClientException {
        doConnect();
        super.cashIncome(cashChangeRecord);
    }

    @Override
    public synchronized void cashOutcome(CashChangeRecord cashChangeRecord) throws ClientException {
        doConnect();
        super.cashOutcome(cashChangeRecord);
    }

    @Override
    public synchronized void openDrawer() throws ClientException {
        doConnect();
        super.openDrawer();
    }

    @Override
    public synchronized CheckMarkResponse checkGoodsMarkForSale(CheckMarkRequest checkMarkRequest) throws ClientException {
        doConnect();
        return super.checkGoodsMarkForSale(checkMarkRequest);
    }

    @Override
    public synchronized void infoReport(CheckPrinterCommandRecord checkPrinterCommandRecord) throws ClientException {
        doConnect();
        super.infoReport(checkPrinterCommandRecord);
    }

    @Override
    public synchronized void reportByDepartment(CheckPrinterCommandRecord checkPrinterCommandRecord) throws ClientException {
        doConnect();
        super.reportByDepartment(checkPrinterCommandRecord);
    }

    @Override
    public synchronized void ofdTestReport(CheckPrinterCommandRecord checkPrinterCommandRecord) throws ClientException {
        doConnect();
        super.ofdTestReport(checkPrinterCommandRecord);
    }

    @Override
    public synchronized void copyLastDoc(CheckPrinterCommandRecord checkPrinterCommandRecord) throws ClientException {
        doConnect();
        super.copyLastDoc(checkPrinterCommandRecord);
    }

    @Override
    public synchronized void copyDocByDocNumber(ReportCommandRecord reportCommandRecord) throws ClientException {
        doConnect();
        super.copyDocByDocNumber(reportCommandRecord);
    }

    @Override
    public synchronized CheckPrinterCheckDataRecord getCheckData(CheckPrinterCheckDataFilter checkPrinterCheckDataFilter) throws ClientException {
        doConnect();
        return super.getCheckData(checkPrinterCheckDataFilter);
    }

    @Override
    public synchronized void continuePrinting() throws ClientException {
        doConnect();
        super.continuePrinting();
    }

    @Override
    public synchronized void loadDeviceInfo(DeviceSettingsRecord settingsRecord) throws ClientException {
        doConnect();
        super.loadDeviceInfo(settingsRecord);
    }

    @Override
    public synchronized FNRegistrationRecord getCurrentRegistration() throws ClientException {
        doConnect();
        return super.getCurrentRegistration();
    }

    @Override
    public synchronized void saveRegistration(FNRegistrationRecord record) throws ClientException {
        doConnect();
        super.saveRegistration(record);
    }

    @Override
    public synchronized void closeFN(FNCloseRecord closeRecord) throws ClientException {
        // As with every operation, the connection stays open afterwards until tryDisconnectIfNeed
        // or disconnect closes it.
        doConnect();
        super.closeFN(closeRecord);
    }
}
