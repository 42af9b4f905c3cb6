/*
 * Runs payment and report operations on a networked terminal through SberTTKClient. Each public
 * operation registers a command in the shared CommandQueue, builds a protocol command and passes
 * both to processPayCommand or processReportCommand. Those methods create a SberPosHandler whose
 * onProgress updates the queued command's status and whose onDone turns the result map into a
 * response that completes or fails the command. startClient then replaces any previous client with
 * a new one running on its own thread, and the public method returns the guid; the outcome is
 * delivered only through the handler. If starting fails, the queued command is removed and the
 * error surfaces as a ClientException.
 */
package ru.raldenor.client.android.v3.pinpad.device;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;
import java.util.Map;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayRecord;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayResponse;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportRecord;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportResponse;
import ru.raldenor.client.android.v3.pinpad.record.PinpadSupportRecord;
import ru.raldenor.client.android.v3.record.config.DevicePortType;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;
import ru.raldenor.pinpad.sber.SberPosHandler;
import ru.raldenor.pinpad.sber.SberTTKClient;
import ru.raldenor.pinpad.sber.command.AbstractCommand;
import ru.raldenor.pinpad.sber.command.CancelPayCommand;
import ru.raldenor.pinpad.sber.command.PaymentCommand;
import ru.raldenor.pinpad.sber.command.RefundCommand;
import ru.raldenor.pinpad.sber.command.ServiceCommand;

public class SberPinpad extends AbstractPinpad {

    /**
     * At most one client and thread live per instance; startClient replaces them and stopClient
     * releases them, but only clientThread is set back to null.
     */
    private SberTTKClient client;
    private Thread clientThread;
    /**
     * Stays null when the config has no non-empty "terminalID". Commands are built from this field
     * as it is, while startClient substitutes eight zeros for the client's own id.
     */
    private String terminalID;


    public SberPinpad(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
        initTerminalId(settingsRecord);
    }

    /**
     * "1234" becomes "00001234"; values of 8 or more characters are kept unchanged.
     */
    private void initTerminalId(DeviceSettingsRecord settingsRecord) {
        String tid = settingsRecord.config.get("terminalID");
        if (!StringUtils.isEmpty(tid)) {
            // left-pad with zeros to 8 characters
            while (tid.length() < 8)
                tid = "0" + tid;
            terminalID = tid;
        }
        logger.info("Sber terminalId: " + (terminalID == null ? "empty" : terminalID));
    }

    @Override
    public void loadDeviceInfo(DeviceSettingsRecord settingsRecord) throws ClientException {

    }

    @Override
    protected PinpadSupportRecord getSupportRecord() {
        PinpadSupportRecord support = new PinpadSupportRecord();
        support.pay = true;
        support.payCancelLastDoc = true;
        support.payCancel = true;
        support.payReturn = true;
        support.checkConnection = true;
        support.copyDocByReferenceNumber = false;
        support.reportShort = true;
        support.reportLong = true;
        support.reportZ = true;
        return support;
    }

    @Override
    public synchronized String pay(final PinpadPayRecord record) throws ClientException {
        // The command is registered first so that status updates and completion have a guid to
        // refer to; if the client cannot start, processPayCommand removes it again.
        final String guid = addCommand("pay", null);
        PaymentCommand command = new PaymentCommand(terminalID, record.amount);
        processPayCommand(guid, command);
        return guid;
    }

    @Override
    public synchronized String cancelPay(PinpadPayRecord record) throws ClientException {
        // A cancel needs the reference number of the original payment; without one, the caller is
        // pointed to the return operation instead.
        if (record.RRN == null) {
            throw new ClientException("Отмена этой операции не возможна. Запустите операцию 'ВОЗВРАТ'");
        }

        final String guid = addCommand("cancelPay", null);
        CancelPayCommand command = new CancelPayCommand(terminalID, record.RRN, record.amount);
        processPayCommand(guid, command);
        return guid;
    }

    @Override
    public synchronized String cancelPayOnFail(PinpadPayRecord record) throws ClientException {
        // Behaves exactly like cancelPay, including the reference number check.
        return cancelPay(record);
    }

    @Override
    public synchronized String returnPay(PinpadPayRecord record) throws ClientException {
        final String guid = addCommand("returnPay", null);
        // Unlike cancelPay, the reference number is passed on without a null check.
        RefundCommand command = new RefundCommand(terminalID, record.RRN, record.amount);
        processPayCommand(guid, command);
        return guid;
    }

    @Override
    public synchronized String checkConnection() throws ClientException {
        final String guid = addCommand("checkConnection", null);
        ServiceCommand command = new ServiceCommand(terminalID, ServiceCommand.TTK_OPERATION_TEST_HOST);
        processReportCommand(guid, command);
        return guid;
    }

    @Override
    public synchronized String reportZ() throws ClientException {
        final String guid = addCommand("reportZ", null);
        ServiceCommand command = new ServiceCommand(terminalID, ServiceCommand.TTK_OPERATION_TOTALS);
        processReportCommand(guid, command);
        return guid;
    }

    @Override
    public synchronized String reportShort(PinpadReportRecord record) throws ClientException {
        // The command is queued under the name "reportX".
        final String guid = addCommand("reportX", null);
        ServiceCommand command = new ServiceCommand(terminalID, ServiceCommand.TTK_OPERATION_BRIEF_REPORT);
        processReportCommand(guid, command);
        return guid;
    }

    @Override
    public synchronized String reportLong(PinpadReportRecord record) throws ClientException {
        final String guid = addCommand("reportLong", null);
        ServiceCommand command = new ServiceCommand(terminalID, ServiceCommand.TTK_OPERATION_FULL_REPORT);
        processReportCommand(guid, command);
        return guid;
    }

    @Override
    public void onDestroy() throws ClientException {
        // The base class is torn down first, then the client is closed and its thread interrupted.
        super.onDestroy();
        stopClient();
    }

    public void processPayCommand(final String guid, AbstractCommand command) throws ClientException {
        commandQueue.setStatusForCommand(guid, "Отправка данных на Пинпад. Ждем подтверждение.");
        SberPosHandler handler = new SberPosHandler() {
            @Override
            public void onProgress(Map<String, Object> param) {
                // Only non-null display messages replace the status; the report handler forwards
                // null as well.
                String message = (String) param.get("DISPLAY_MESSAGE");
                if (message != null) {
                    commandQueue.setStatusForCommand(guid, message);
                }
            }

            @Override
            public void onDone(Map<String, Object> param) {
                logger.info("DONE: " + param.toString());
                PinpadPayResponse payResponse = new PinpadPayResponse();
                try {
                    Boolean success = (Boolean) param.get("IS_SUCCESS");
                    // IS_SUCCESS only says the exchange finished. Approval additionally needs
                    // RESPONSE_CODE "00", and any other code, including null, completes the
                    // command with an exception rather than marking it as errored; for example,
                    // "05" uses MESSAGE or the default text.
                    if (Boolean.TRUE.equals(success)) {
                        String responseCode = (String) param.get("RESPONSE_CODE");
                        payResponse.termNum = terminalID;
                        payResponse.merchNum = (String) param.get("MERCHANT_ID");
                        payResponse.authCode = (String) param.get("CONFIRMATION_CODE");
                        payResponse.RRN = (String) param.get("REFERENCE_NUMBER");
                        // The single DATETIME value supplies both the date and the time strings.
                        payResponse.trxDate = Utils.toDateString((Date) param.get("DATETIME"));
                        payResponse.trxTime = Utils.toTimeString((Date) param.get("DATETIME"));
                        payResponse.cardType = (String) param.get("CARD_TYPE");
                        payResponse.cardName = (String) param.get("CARD_NUMBER");
                        payResponse.warningMessage = (String) param.get("WARNING_MESSAGE");
                        payResponse.checkBuyer = (String) param.get("CHECK_BUYER");
                        String checkSeller = (String)param.get("CHECK_SELLER");
                        // The seller copy is attached only when printSellerCheck is TRUE; null or
                        // false leaves it unset.
                        if (checkSeller != null && Boolean.TRUE.equals(printSellerCheck))
                            payResponse.checkSeller = checkSeller;
                        if ("00".equals(responseCode)) {
                            payResponse.success = true;
                            commandQueue.completeCommand(guid, payResponse);
                        } else {
                            payResponse.success = false;
                            String message = (String) param.get("MESSAGE");
                            if (StringUtils.isEmpty(message))
                                message = "Не удалось провести оплату";
                            ClientException exception = new ClientException(responseCode, "Ответ процессинга", message);
                            commandQueue.completeCommand(guid, payResponse, exception);
                        }
                    } else {
                        payResponse.success = false;
                        String errorMessage = (String) param.get("ERROR_MESSAGE");
                        String errorTitle = (String) param.get("ERROR_TITLE");
                        String errorCode = (String) param.get("ERROR_CODE");
                        commandQueue.errorCommand(guid, payResponse, new ClientException(errorCode, errorTitle, errorMessage, getHelpText(errorCode)));
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    commandQueue.errorCommand(guid, null, new ClientException(e.getMessage()));
                }
            }
        };
        try {
            startClient(handler, command);
        } catch (ConnectException e) {
            commandQueue.removeCommand(guid);
            logger.error(e.getMessage(), e);
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", "Не удалось соединиться с терминалом.", "Проверьте, что терминал подключен к сети и сетевые настройки заданы верно (" + settingsRecord.lanAddress + ":" + settingsRecord.lanPort+ ")");
        } catch (IOException e) {
            commandQueue.removeCommand(guid);
            logger.error(e.getMessage(), e);
            String message = e.getMessage();
            // Only this exact message gets a localized replacement; any other IOException message
            // is passed through.
            if ("Network is unreachable (connect failed)".equals(message))
                message = "Сетевое подключение недоступно";
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", message);
        } catch (Throwable e) {
            commandQueue.removeCommand(guid);
            throw e;
        }
    }

    public void processReportCommand(final String guid, AbstractCommand command) throws ClientException {
        commandQueue.setStatusForCommand(guid, "Отправка данных на Пинпад. Ждем подтверждение.");
        SberPosHandler handler = new SberPosHandler() {
            @Override
            public void onProgress(Map<String, Object> param) {
                logger.info("PROGRESS: " + param.toString());
                // The display message is forwarded even when it is null.
                String progressMsg = (String)param.get("DISPLAY_MESSAGE");
                commandQueue.setStatusForCommand(guid, progressMsg);
            }

            @Override
            public void onDone(Map<String, Object> param) {
                logger.info("DONE: " + param.toString());
                PinpadReportResponse response = new PinpadReportResponse();
                try {
                    Boolean success = (Boolean) param.get("IS_SUCCESS");
                    if (Boolean.TRUE.equals(success)) {
                        // The report text comes from CHECK_SELLER with no printSellerCheck test,
                        // and the terminal id comes from the result map rather than from the
                        // field.
                        response.checkStr = (String)param.get("CHECK_SELLER");
                        response.terminalId = (String)param.get("TERMINAL_ID");
                        commandQueue.completeCommand(guid, response);
                    } else {
                        String errorMessage = (String) param.get("ERROR_MESSAGE");
                        String errorTitle = (String) param.get("ERROR_TITLE");
                        String errorCode = (String) param.get("ERROR_CODE");
                        commandQueue.errorCommand(guid, null, new ClientException(errorCode, errorTitle, errorMessage, getHelpText(errorCode)));
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    commandQueue.errorCommand(guid, null, new ClientException(e.getMessage()));
                }
            }
        };
        try {
            startClient(handler, command);
        } catch (ConnectException e) {
            commandQueue.removeCommand(guid);
            logger.error(e.getMessage(), e);
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", "Не удалось соединиться с терминалом.", "Проверьте, что терминал подключен к сети и сетевые настройки заданы верно (" + settingsRecord.lanAddress + ":" + settingsRecord.lanPort+ ")");
        } catch (IOException e) {
            commandQueue.removeCommand(guid);
            String message = e.getMessage();
            if ("Network is unreachable (connect failed)".equals(message))
                message = "Сетевое подключение недоступно";
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", message);
        } catch (Throwable e) {
            commandQueue.removeCommand(guid);
            throw e;
        }
    }

    private void startClient(SberPosHandler handler, AbstractCommand command) throws IOException, ClientException {
        // Stopping first closes the previous client and interrupts its thread before the fields
        // are overwritten, so one instance never drives two clients at once.
        stopClient();
        String id = terminalID;
        if (StringUtils.isEmpty(id))
            id = "00000000";
        if (DevicePortType.LAN.equals(settingsRecord.portType)) {
            client = new SberTTKClient(id, settingsRecord.lanAddress, settingsRecord.lanPort, handler);
            // The cast keeps only the low 32 bits of the current milliseconds, so the id changes
            // with each call and can be negative.
            int requestId = (int)new Date().getTime();
            // The command is handed to the client before its thread starts; this method never
            // joins that thread.
            client.doMainCommand(command, requestId);
            clientThread = new Thread(client);
            clientThread.start();
        } else {
            // Other port types are rejected after stopClient has already run, so the previous
            // client is closed even though no new one starts.
            throw new ClientException("Данный тип пинкада не поддерживает данное подключение: " + settingsRecord.portType.name());
        }
    }

    public void stopClient() {
        // close is called whenever client is non-null, which includes a client already closed by
        // an earlier call, because the field is never cleared.
        if (client != null)
            client.close();
        if (clientThread != null) {
            clientThread.interrupt();
            clientThread = null;
        }
    }

    /**
     * Returns null for every code, so each ClientException built with it carries no help text.
     */
    private String getHelpText(String errorCode) {
        return null;
    }
}
