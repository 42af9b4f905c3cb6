/*
 * Drives a bank card terminal that speaks the EFTPOS protocol, over LAN or USB, for the pinpad
 * layer. Each public operation registers a command in the shared CommandQueue, builds a protocol
 * command and hands it to a freshly started EftPosClient running on its own thread. Handler
 * callbacks then write status text, and later the final response or error, back to the queue under
 * the same command ID. Starting a client always closes the previous one first, so at most one
 * connection is live. The terminal ID comes from the settings config, or is fetched once through a
 * login command and written back into the settings.
 */
package ru.raldenor.client.android.v3.pinpad.device;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayRecord;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayResponse;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportRecord;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportResponse;
import ru.raldenor.client.android.v3.pinpad.record.PinpadSupportRecord;
import ru.raldenor.client.android.v3.record.QueueCommand;
import ru.raldenor.client.android.v3.record.config.DevicePortType;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;
import ru.raldenor.pinpad.eftpos.EftPosClient;
import ru.raldenor.pinpad.eftpos.EftPosHandler;
import ru.raldenor.pinpad.eftpos.out.EftPosCancelPayCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosCreditCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosFinalizeDayCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosGetReportCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosGetTransactionDetailsCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosLoginCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosOutCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosPayCommand;

public class EftPosPinpad extends AbstractPinpad {
    /**
     * Null until the settings or a login answer supply a non-empty ID; when set, it is zero-padded
     * to at least 10 characters.
     */
    private String terminalID;
    /**
     * Replaced on every startClient and closed by stopClient; shared by every operation of this
     * pinpad.
     */
    private EftPosClient client;
    private Thread clientThread;

    public EftPosPinpad(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
        // Runs after the super constructor so the settings record is already stored for logging
        // and later use.
        initTerminalId(settingsRecord);
    }

    private void initTerminalId(DeviceSettingsRecord settingsRecord) {
        // A null config or a missing key gives null, and then the field keeps whatever value it
        // already had.
        String terminalID = settingsRecord.config == null ? null : settingsRecord.config.get("terminalID");
        if (!StringUtils.isEmpty(terminalID)) {
            // the terminal ID is left-padded with zeros to 10 digits
            while (terminalID.length() < 10)
                terminalID = "0" + terminalID;
            // Example: "12345" becomes "0000012345"; IDs of 10 or more characters are stored
            // unchanged.
            this.terminalID = terminalID;
        }
        logger.info("EftPOS terminalId: " + (this.terminalID == null ? "empty" : this.terminalID));
    }

    @Override
    protected PinpadSupportRecord getSupportRecord() {
        // Only the flags set to true here are advertised as supported by this terminal.
        PinpadSupportRecord rec = new PinpadSupportRecord();

        rec.pay = true;
        rec.payCancelLastDoc = true;
        rec.payCancel = true;
        rec.payReturn = true;
        rec.checkConnection = true;
        rec.copyDocByReferenceNumber = true;

        rec.reportShort = true;
        rec.reportLong = true;
        rec.reportZ = true;

        return rec;
    }

    @Override
    public void loadDeviceInfo(DeviceSettingsRecord settingsRecord) throws ClientException {
        // Returns at once when an ID is already known, so the login round trip happens only when
        // the ID is missing.
        if(!StringUtils.isEmpty(terminalID))
            return;

        // Uses the same login command as checkConnection, then polls the queue for its result
        // instead of returning the command ID.
        String commandID = addCommand("checkConnection", null);
        processReportCommand(commandID, new EftPosLoginCommand(true));
        int count = 0;

        // Polls once a second; count is raised before each sleep, so the 61st poll that still
        // finds the command unfinished throws, after about 61 seconds.
        while (true) {
            count++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the wait silently, leaving the terminal ID unset.
                return;
            }

            QueueCommand command = commandQueue.getCommand(commandID);
            if (Boolean.TRUE.equals(command.isCompleted)) {
                if (command.exception != null)
                    throw command.exception;
                // The report handler below completes the command with a PinpadReportResponse,
                // which carries the TERMINAL_ID from the answer.
                PinpadReportResponse resp = (PinpadReportResponse) command.response;
                if (!StringUtils.isEmpty(resp.terminalId)) {
                    if (settingsRecord.config == null)
                        settingsRecord.config = new HashMap<>();
                    // The raw ID is stored in the config, and initTerminalId then pads it for the
                    // field.
                    settingsRecord.config.put("terminalID", resp.terminalId);
                    this.settingsRecord = settingsRecord;
                    initTerminalId(settingsRecord);
                }
                break;
            }
            if (count > 60)
                throw new ClientException("Не удалось получить ответ от терминала");
        }
    }

    @Override
    public synchronized String pay(PinpadPayRecord operation) throws ClientException {
        // Returns the command ID as soon as the client thread starts; the outcome arrives later
        // through the queue.
        final String commandID = addCommand("pay", null);
        EftPosPayCommand payCommand = new EftPosPayCommand(operation.amount);
        processPayCommand(commandID, payCommand);
        return commandID;
    }

    @Override
    public synchronized String cancelPay(PinpadPayRecord operation) throws ClientException {
        // Cancelling needs the reference number of the original transaction; without one, the
        // caller must use a return instead.
        if(operation.RRN == null)
            throw new ClientException("Отмена этой операции не возможна. Запустите операцию 'ВОЗВРАТ'");

        final String commandID = addCommand("cancelPay", null);
        processPayCommand(commandID, new EftPosCancelPayCommand(operation.RRN, operation.amount));
        return commandID;
    }

    @Override
    public synchronized String cancelPayOnFail(PinpadPayRecord operation) throws ClientException {
        // Same RRN requirement as cancelPay, because it simply delegates.
        return cancelPay(operation);
    }

    @Override
    public synchronized String returnPay(PinpadPayRecord operation) throws ClientException {
        final String commandID = addCommand("returnPay", null);
        // A return is sent as a credit for the amount alone, without a reference to the original
        // payment.
        EftPosCreditCommand payCommand = new EftPosCreditCommand(operation.amount);
        processPayCommand(commandID, payCommand);
        return commandID;
    }

    @Override
    public synchronized String checkConnection() throws ClientException {
        final String commandID = addCommand("checkConnection", null);
        processReportCommand(commandID, new EftPosLoginCommand(true));
        return commandID;
    }

    @Override
    public synchronized String reportZ() throws ClientException {
        final String commandID = addCommand("reportZ", null);
        processReportCommand(commandID, new EftPosFinalizeDayCommand());
        return commandID;
    }

    @Override
    public synchronized String reportShort(PinpadReportRecord operation) throws ClientException {
        // The short and the long report differ only in the argument given to
        // EftPosGetReportCommand; this one is queued under the name "reportX".
        final String commandID = addCommand("reportX", null);
        processReportCommand(commandID, new EftPosGetReportCommand("2"));
        return commandID;
    }

    @Override
    public synchronized String reportLong(PinpadReportRecord operation) throws ClientException {
        final String commandID = addCommand("reportLong", null);
        processReportCommand(commandID, new EftPosGetReportCommand("3"));
        return commandID;
    }

    @Override
    public synchronized String copyDocByReferenceNumber(PinpadReportRecord operation) throws ClientException {
        final String commandID = addCommand("copyLastDoc", null);
        // Reprints the document found by the caller's reference number through a
        // transaction-details request.
        processReportCommand(commandID, new EftPosGetTransactionDetailsCommand(operation.referenceNumber, false));
        return commandID;
    }

    @Override
    public void onDestroy() throws ClientException {
        super.onDestroy();
        // Closes the terminal connection and interrupts the client thread after the base cleanup.
        stopClient();
    }

    // ------------------------------------------------------------------------

    public void processPayCommand(final String commandID, final EftPosOutCommand payCommand) throws ClientException {
        // The status is set before connecting so the queue shows progress even if the connection
        // takes time.
        commandQueue.setStatusForCommand(commandID, "Отправка данных на Пинпад. Ждем подтверждение.");

        EftPosHandler handler = new EftPosHandler() {
            @Override
            public void onProgress(Map<String, Object> answer) {
                String msg = (String) answer.get("DISPLAY_MESSAGE");
                if (msg != null)
                    commandQueue.setStatusForCommand(commandID, msg);
            }

            @Override
            public void onDone(Map<String, Object> answer) {
                logger.info("DONE: " + answer.toString());

                PinpadPayResponse resp = new PinpadPayResponse();

                try {
                    // A missing or false IS_SUCCESS goes to the error branch; only a true value
                    // moves on to checking the processing response code.
                    Boolean isSuccess = (Boolean) answer.get("IS_SUCCESS");
                    if (Boolean.TRUE.equals(isSuccess)) {
                        String respCode = (String) answer.get("RESPONSE_CODE");

                        resp.termNum = terminalID;
                        resp.merchNum = (String) answer.get("MERCHANT_ID");
                        resp.authCode = (String) answer.get("CONFIRMATION_CODE");
                        resp.RRN = (String) answer.get("REFERENCE_NUMBER");
                        // The single DATETIME value is split into separate date and time strings.
                        resp.trxDate = Utils.toDateString((Date) answer.get("DATETIME"));
                        resp.trxTime = Utils.toTimeString((Date) answer.get("DATETIME"));
                        resp.cardType = (String) answer.get("CARD_TYPE");
                        resp.cardName = (String) answer.get("CARD_NUMBER");
                        resp.warningMessage = (String) answer.get("WARNING_MESSAGE");

                        List<String> clientCheck = (List<String>) answer.get("CHECK_1");
                        resp.checkBuyer = StringUtils.join(clientCheck, "\n");
                        List<String> sellerCheck = (List<String>) answer.get("CHECK_2");
                        // The seller copy is filled only when the inherited printSellerCheck flag
                        // is TRUE and the terminal sent a non-empty second receipt.
                        if (sellerCheck != null && sellerCheck.size() > 0 && Boolean.TRUE.equals(printSellerCheck))
                            resp.checkSeller = StringUtils.join(sellerCheck, "\n");

                        // Only "00" counts as approved; any other code, including null, completes
                        // the command with success false and an exception holding that code, so
                        // the receipt data still reaches the caller.
                        if ("00".equals(respCode)) {
                            resp.success = true;
                            commandQueue.completeCommand(commandID, resp);
                        } else {
                            resp.success = false;
                            String message = (String) answer.get("MESSAGE");
                            if (StringUtils.isEmpty(message))
                                message = "Не удалось провести оплату";
                            ClientException exception = new ClientException(respCode, "Ответ процессинга", message);
                            commandQueue.completeCommand(commandID, resp, exception);
                        }
                    } else {
                        // Terminal-level failures use errorCommand rather than completeCommand,
                        // carrying the terminal's error code, title and text.
                        resp.success = false;
                        String errorText = (String) answer.get("ERROR_MESSAGE");
                        String errorTitle = (String) answer.get("ERROR_TITLE");
                        String errorCode = (String) answer.get("ERROR_CODE");
                        ClientException exception = new ClientException(errorCode, errorTitle, errorText);
                        commandQueue.errorCommand(commandID, resp, exception);
                    }

                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    commandQueue.errorCommand(commandID, null, new ClientException(ex.getMessage()));
                }
            }
        };

        try {
            // Returns once the client thread is started; onProgress and onDone are then called by
            // the client, not by this caller.
            startClient(handler, payCommand);
        } catch (ConnectException ex) {
            // A command that never reached the terminal is removed from the queue so no entry is
            // left waiting.
            commandQueue.removeCommand(commandID);
            logger.error(ex.getMessage(), ex);
            // ConnectException is caught before IOException because it is a subclass; the hint
            // shows the configured address and port.
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", "Не удалось соединиться с терминалом.", "Проверьте, что терминал подключен к сети и сетевые настройки заданы верно (" + settingsRecord.lanAddress + ":" + settingsRecord.lanPort + ")");
        } catch (IOException ex) {
            commandQueue.removeCommand(commandID);
            logger.error(ex.getMessage(), ex);
            String message = ex.getMessage();
            // Only this exact message text is replaced by a localized one; any other I/O message
            // is passed through as it is.
            if ("Network is unreachable (connect failed)".equals(message))
                message = "Сетевое подключение недоступно";
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", message);
        } catch (Throwable ex) {
            // Any other failure, for example an unsupported port type from startClient, also
            // removes the command before being rethrown unchanged.
            commandQueue.removeCommand(commandID);
            throw ex;
        }
    }

    public void processReportCommand(final String commandID, final EftPosOutCommand command) throws ClientException {
        commandQueue.setStatusForCommand(commandID, "Отправка данных на Пинпад. Ждем подтверждение.");

        EftPosHandler handler = new EftPosHandler() {
            @Override
            public void onProgress(Map<String, Object> answer) {
                logger.info("PROGRESS: " + answer.toString());
                // The display message is passed on even when it is null.
                commandQueue.setStatusForCommand(commandID, (String) answer.get("DISPLAY_MESSAGE"));
            }

            @Override
            public void onDone(Map<String, Object> answer) {
                logger.info("DONE: " + answer.toString());

                PinpadReportResponse resp = new PinpadReportResponse();
                try {
                    Boolean isSuccess = (Boolean) answer.get("IS_SUCCESS");
                    if (Boolean.TRUE.equals(isSuccess)) {
                        List<String> clientCheck = (List<String>) answer.get("CHECK_1");
                        resp.checkStr = StringUtils.join(clientCheck, "\n");
                        // Read for loadDeviceInfo, which stores this ID in the settings when it is
                        // not empty.
                        resp.terminalId = (String)answer.get("TERMINAL_ID");

                        commandQueue.completeCommand(commandID, resp);
                    } else {
                        String errorText = (String) answer.get("ERROR_MESSAGE");
                        String errorTitle = (String) answer.get("ERROR_TITLE");
                        String errorCode = (String) answer.get("ERROR_CODE");
                        ClientException exception = new ClientException(errorCode, errorTitle, errorText);
                        // A failed report carries no response object, only the exception.
                        commandQueue.errorCommand(commandID, null, exception);
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    commandQueue.errorCommand(commandID, null, new ClientException(ex.getMessage()));
                }
            }
        };

        try {
            startClient(handler, command);
        } catch (ConnectException ex) {
            commandQueue.removeCommand(commandID);
            logger.error(ex.getMessage(), ex);
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", "Не удалось соединиться с терминалом.", "Проверьте, что терминал подключен к сети и сетевые настройки заданы верно (" + settingsRecord.lanAddress + ":" + settingsRecord.lanPort + ")");
        } catch (IOException ex) {
            // Same cleanup and message mapping as in processPayCommand, but this path does not log
            // the exception.
            commandQueue.removeCommand(commandID);
            String message = ex.getMessage();
            if ("Network is unreachable (connect failed)".equals(message))
                message = "Сетевое подключение недоступно";
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", message);
        } catch (Throwable ex) {
            commandQueue.removeCommand(commandID);
            throw ex;
        }
    }

    private void startClient(EftPosHandler handler, EftPosOutCommand command) throws IOException, ClientException {
        // Closes any earlier connection first, so a new command always gets a fresh client.
        stopClient();
        String terminalID = this.terminalID;
        // When no ID is known, the LAN connection falls back to ten zeros; the USB branch passes
        // the field itself.
        if (StringUtils.isEmpty(terminalID))
            terminalID = "0000000000";

        if (DevicePortType.LAN.equals(settingsRecord.portType)) {
            client = new EftPosClient(terminalID, settingsRecord.lanAddress, settingsRecord.lanPort, handler);
        } else if (DevicePortType.USB.equals(settingsRecord.portType)) {
            client = new EftPosClient(this.terminalID, new EftPosUSBStream(context, this.terminalID), handler);
        } else {
            throw new ClientException("Данный тип пинкада не поддерживает данное подключение: " + settingsRecord.portType.name());
        }
        // The command is handed to the client before its thread starts, so the run loop has it
        // from the beginning.
        client.doMainCommand(command);
        clientThread = new Thread(client);
        clientThread.start();
    }

    public void stopClient() {
        try {
            if (client != null) {
                // The reference is kept after closing, so a later stop closes the same client
                // again.
                client.close();
            }

            if (clientThread != null) {
                // Interrupts the thread without waiting for it to end, then drops the reference.
                clientThread.interrupt();
                clientThread = null;
            }
        } catch (IOException ex) {
            // A failed close is only logged, so stopClient never throws; in that case the thread
            // is not interrupted.
            logger.error(ex.getMessage(), ex);
        }
    }
}
