/*
 * Drives a card payment terminal through an Android bound service from the ru.seltano.mm library,
 * offering sales, reversals, refunds, reports, a connection check and slip copies as queued
 * commands. The constructor writes mmconfig.txt from the device settings. onInit binds the
 * service, and its connection callback creates the terminal object and sets mBound. loadDeviceInfo
 * waits for that flag, then asks the terminal for a TID when none is configured. Each command
 * method checks mBound, registers a command in the CommandQueue and returns its id at once. A new
 * thread then runs the terminal call inside a PayCommandProcessor or ReportCommandProcessor, which
 * turns the boolean result, message and slip into a response or a ClientException and completes or
 * fails that command in the queue.
 */
package ru.raldenor.client.android.v3.pinpad.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import ru.seltano.mm.Util;
import ru.seltano.mm.config.Config;
import ru.seltano.mm.primitives.ACode;
import ru.seltano.mm.primitives.Amount;
import ru.seltano.mm.primitives.Msg;
import ru.seltano.mm.primitives.RRN;
import ru.seltano.mm.primitives.RType;
import ru.seltano.mm.primitives.Slip;
import ru.seltano.mm.primitives.Tid;
import ru.seltano.mm.service.Lazy;
import ru.seltano.mm.service.MMBinder;
import ru.seltano.mm.service.MMFactory;
import ru.seltano.mm.service.MMService;
import ru.seltano.mm.service.Payment;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.ucs.Monitor;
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

public class EftPosMMPinpad extends AbstractPinpad {

    private Payment monitorPayment;
    private String terminalID;
    /**
     * Terminal object that every command calls. It stays null until onServiceConnected runs and
     * getInstance succeeds.
     */
    private Lazy paymentTerminal;
    /**
     * Holds only the most recently started worker thread. Each command method overwrites it, and
     * onDestroy interrupts whatever it holds at that moment.
     */
    private Thread commandThread;
    /**
     * Set only by the service callbacks. checkIfDriverBound and loadDeviceInfo read it from other
     * threads.
     */
    private boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The USB manager and the context go to the factory in these properties, so the
            // library can reach the terminal over USB.
            Properties p = new Properties();
            p.put("UsbManager", context.getSystemService(Context.USB_SERVICE));
            p.put("UsbContext", context);
            MMFactory factory = ((MMBinder) binder).getFactory();
            try {
                monitorPayment = factory.getInstance(new Monitor(), new LinkedList(), 777, p);
                paymentTerminal = factory.getInstance(p);
                // mBound becomes true only after both getInstance calls have returned. An
                // IOException from either call leaves it false, so every command method then fails
                // in checkIfDriverBound.
                mBound = true;
                logger.info("MM created");
            } catch (IOException e) {
                logger.error("MM not created", e);
                mBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag makes later commands fail fast. The existing paymentTerminal
            // reference is kept.
            mBound = false;
        }
    };

    public EftPosMMPinpad(Context context, DeviceSettingsRecord deviceSettingsRecord,
                          CommandQueue commandQueue) throws IOException, ClientException {

        super(context, deviceSettingsRecord, commandQueue);
        logger.info("1");
        // Called ahead of initSettingsForTerminal, which resolves the config file path through
        // Util.externalFile.
        Util.setContext(context);
        logger.info("2");
        initSettingsForTerminal(deviceSettingsRecord);
    }

    /**
     * Rebuilds mmconfig.txt from the settings record. It is run from the constructor and again by
     * initTerminalIdIfNeed once a TID has been learned.
     */
    private void initSettingsForTerminal(DeviceSettingsRecord deviceSettingsRecord) throws IOException {
        initTerminalId(deviceSettingsRecord);
        Config config = new Config(true, "mmconfig.txt");
        if (DevicePortType.USB.equals(deviceSettingsRecord.portType))
            config.setProperty("type", "RS");
        else if (DevicePortType.PPP.equals(deviceSettingsRecord.portType))
            config.setProperty("type", "PPP");
        else if (DevicePortType.LAN.equals(deviceSettingsRecord.portType)) {
            config.setProperty("type", "IP");
            config.setProperty(
                    "terminal",
                    deviceSettingsRecord.lanAddress + ":"
                            + deviceSettingsRecord.lanPort);
        }
        // The tid entry is written only when a terminal ID is configured. Otherwise the file
        // carries no tid.
        if (!StringUtils.isEmpty(terminalID))
            config.setProperty("tid", terminalID);
        config.setProperty("InitTimeout", "3");
        config.setProperty("PostOperTimeout", "10F");

        // Writes the settings to the external file. try-with-resources closes the stream even when
        // store throws, and the IOException goes up to the constructor.
        try (FileOutputStream out = new FileOutputStream(Util.externalFile(null, true, "mmconfig.txt"))) {
            config.store(out, "settings");
        }
    }

    /**
     * Left-pads the configured ID with zeros to ten characters, so "12345" becomes "0000012345". A
     * longer value is kept as is. An empty or missing value leaves terminalID unchanged, so a
     * previously set ID survives.
     */
    private void initTerminalId(DeviceSettingsRecord deviceSettingsRecord) {
        String terminalId = deviceSettingsRecord.config.get("terminalID");
        if (!StringUtils.isEmpty(terminalId)) {
            while (terminalId.length() < 10 ) {
                terminalId = "0" + terminalId;
            }
            this.terminalID = terminalId;
        }
        logger.info("EftPOS terminalId: " + (terminalID == null ? "empty" : terminalID));
    }


    /**
     * Polls mBound every 100 ms for at most 300 rounds, about 30 seconds, so onInit must already
     * have bound the service. An interrupt ends the wait early.
     */
    @Override
    public void loadDeviceInfo(DeviceSettingsRecord deviceSettingsRecord) throws ClientException {
        int index = 0;
        while (!mBound && ++index <= 300) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Runs even when the wait timed out without binding. A null paymentTerminal then throws
        // inside initTerminalIdIfNeed, and that exception is only logged.
        initTerminalIdIfNeed();
    }

    @Override
    protected PinpadSupportRecord getSupportRecord() {
        // Declares the operations this terminal supports; each one listed here has a command
        // method below.
        PinpadSupportRecord pinpadSupportRecord = new PinpadSupportRecord();
        pinpadSupportRecord.pay = true;
        pinpadSupportRecord.payCancelLastDoc = true;
        pinpadSupportRecord.payCancel = true;
        pinpadSupportRecord.payReturn = true;
        pinpadSupportRecord.checkConnection = true;
        pinpadSupportRecord.copyDocByReferenceNumber = true;
        pinpadSupportRecord.reportShort = true;
        pinpadSupportRecord.reportLong = true;
        pinpadSupportRecord.reportZ = true;
        return pinpadSupportRecord;
    }

    @Override
    public String pay(final PinpadPayRecord record) throws ClientException {
        checkIfDriverBound();
        // The command is registered before the thread starts, because the processor looks it up in
        // the queue by command type when it runs.
        final String commandId = addCommand("pay", null);
        commandQueue.setStatusForCommand(commandId, "Отправка данных на Пинпад. Ждем подтверждение.");
        commandThread = new Thread(new PayCommandProcessor() {
            @Override
            protected boolean runCommand() throws Exception {
                // Rounds the amount to whole kopecks and then splits it into rubles and kopecks.
                // For example 12.345 rounds to 1235, giving Amount(12, 35); 12.34 gives Amount(12,
                // 34).
                Long amountLong = Math.round(record.amount.doubleValue() * 100.0);
                return paymentTerminal.Sale(tid, new Amount(amountLong / 100, (short) (amountLong % 100)), message, slip, referenceNumber, authCode);
            }
        });
        commandThread.start();
        return commandId;
    }

    @Override
    public String cancelPay(final PinpadPayRecord record) throws ClientException {
        checkIfDriverBound();
        final String commandId = addCommand("cancelPay", null);
        commandQueue.setStatusForCommand(commandId, "Отправка данных на Пинпад. Ждем подтверждение.");
        commandThread = new Thread(new PayCommandProcessor() {
            @Override
            protected boolean runCommand() throws Exception {
                // The reversal refers to the original operation by the RRN stored in the pay
                // record.
                RRN rrn = new RRN();
                rrn.setRrn(record.RRN);

                Long amountLong = Math.round(record.amount.doubleValue() * 100.0);

                return paymentTerminal.Reversal(tid, new Amount(amountLong / 100, (short) (amountLong % 100)), rrn, message, slip, referenceNumber, authCode);
            }
        });
        commandThread.start();
        return commandId;
    }

    @Override
    public String cancelPayOnFail(PinpadPayRecord command) throws ClientException {
        // A failed payment is undone with the same reversal that cancelPay sends.
        return cancelPay(command);
    }

    @Override
    public String returnPay(final PinpadPayRecord record) throws ClientException {
        checkIfDriverBound();
        final String commandId = addCommand("returnPay", null);
        commandQueue.setStatusForCommand(commandId, "Отправка данных на Пинпад. Ждем подтверждение.");
        commandThread = new Thread(new PayCommandProcessor() {
            @Override
            protected boolean runCommand() throws Exception {
                Long amountLong = Math.round(record.amount.doubleValue() * 100.0);
                // Credit receives no RRN, so the refund is identified only by tid and amount.
                return paymentTerminal.Credit(tid, new Amount(amountLong / 100, (short) (amountLong % 100)), message, slip, referenceNumber, authCode);
            }
        });
        commandThread.start();
        return commandId;
    }


    @Override
    public String reportShort(final PinpadReportRecord record) throws ClientException {
        checkIfDriverBound();
        final String commandId = addCommand("reportShort", null);
        commandThread = new Thread(new ReportCommandProcessor() {
            @Override
            protected boolean runCommand() throws Exception {
                // A short report uses RType.RepLite, while reportLong uses RType.RepFull. The slip
                // text becomes the report output.
                return paymentTerminal.Report(tid, RType.RepLite, message, slip);
            }
        });
        commandThread.start();
        return commandId;
    }

    @Override
    public String reportLong(PinpadReportRecord record) throws ClientException {
        checkIfDriverBound();
        final String commandId = addCommand("reportLong", null);
        commandQueue.setStatusForCommand(commandId, "Отправка данных на Пинпад. Ждем подтверждение.");
        commandThread = new Thread(new ReportCommandProcessor() {
            @Override
            protected boolean runCommand() throws Exception {
                return paymentTerminal.Report(tid, RType.RepFull, message, slip);
            }
        });
        commandThread.start();
        return commandId;
    }

    @Override
    public String reportZ() throws ClientException {
        checkIfDriverBound();
        final String commandId = addCommand("reportZ", null);
        commandQueue.setStatusForCommand(commandId, "Отправка данных на Пинпад. Ждем подтверждение.");
        commandThread = new Thread(new ReportCommandProcessor() {
            @Override
            protected boolean runCommand() throws Exception {
                // Settlement also runs through ReportCommandProcessor, so its slip comes back as
                // checkStr.
                return paymentTerminal.Settlement(tid, message, slip);
            }
        });
        commandThread.start();
        return commandId;
    }

    @Override
    public String checkConnection() throws ClientException {
        checkIfDriverBound();
        final String commandId = addCommand("checkConnection", null);
        commandQueue.setStatusForCommand(commandId, "Отправка данных на Пинпад. Ждем подтверждение.");
        commandThread = new Thread(new ReportCommandProcessor() {
            @Override
            protected boolean runCommand() throws Exception {
                // The connection check is the terminal's Open call with the current tid. Its
                // boolean result decides success.
                return paymentTerminal.Open(tid);
            }
        });
        commandThread.start();
        return commandId;
    }

    @Override
    public String copyDocByReferenceNumber(final PinpadReportRecord record) throws ClientException {
        checkIfDriverBound();
        final String commandId = addCommand("copyDocByReferenceNumber", null);
        commandQueue.setStatusForCommand(commandId, "Отправка данных на Пинпад. Ждем подтверждение.");
        commandThread = new Thread(new ReportCommandProcessor() {
            @Override
            protected boolean runCommand() throws Exception {

                RRN rrn = new RRN();
                rrn.setRrn(record.referenceNumber);
                // Fetches a copy of the document for the given RRN, and that copy's slip becomes
                // the report text.
                return paymentTerminal.Info(tid, rrn, message, slip);
            }
        });
        commandThread.start();
        return commandId;
    }

    @Override
    public void onInit() throws ClientException {
        super.onInit();
        // BIND_AUTO_CREATE starts MMService if needed. The binding finishes later through
        // mConnection, which is why loadDeviceInfo polls mBound.
        Intent monitorIntent = new Intent(context, MMService.class);
        context.bindService(monitorIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() throws ClientException {
        super.onDestroy();
        // Interrupting the worker and clearing the reference happen before unbinding, so no newly
        // started command holds the thread field.
        if (commandThread != null) {
            commandThread.interrupt();
            commandThread = null;
        }
        context.unbindService(mConnection);
    }

    /**
     * Asks the terminal for its TID only when none, or zero, is configured. A positive answer is
     * stored in the settings and written to mmconfig.txt, which also sets terminalID. Failures are
     * logged and not rethrown.
     */
    private void initTerminalIdIfNeed() {
        if (!StringUtils.isEmpty(terminalID) && !terminalID.equals("0000000000"))
            return;
        try {
            logger.info("Запрашиваем TID у терминала");
            Tid resultTid = new Tid(0);
            paymentTerminal.OpenAuto(resultTid);
            if (resultTid.getTid() > 0) {
                logger.info("Ответ TID: " + resultTid.getTid());

                if (settingsRecord.config == null)
                    settingsRecord.config = new HashMap<>();
                settingsRecord.config.put("terminalID", "" + resultTid.getTid());
                initSettingsForTerminal(settingsRecord);
            } else {
                logger.info("Терминал не вернул TID");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Every command method calls this first, so an unbound driver fails the call before any
     * command is added to the queue.
     */
    private void checkIfDriverBound() throws ClientException {
        if (!mBound)
            throw new ClientException(null,
                    "Подключение к терминалу",
                    "Не удалось подключиться к драйверу терминала",
                    "Вероятно требуется перезагузить приложение. Если проблема не разрешится, обратится в тех поддержку (раздел \"Помощь\" в главном меню)");
    }


    /**
     * Runs one payment-type terminal call on a worker thread. The Msg, Slip, RRN and ACode objects
     * are passed to runCommand and filled in by the library. run then reads them to build the
     * response.
     */
    private abstract class PayCommandProcessor implements Runnable {
        protected PinpadPayResponse response = new PinpadPayResponse();
        protected Msg message = new Msg();
        protected Slip slip = new Slip();
        protected RRN referenceNumber = new RRN();
        protected ACode authCode = new ACode();
        /**
         * The field initializers run when the processor is constructed on the caller's thread, not
         * inside run(). No terminalID gives tid 0, with which the library logs in and learns the
         * terminal's; a non-numeric one, or one above 2147483647, makes parseInt throw from pay()
         * itself.
         */
        protected Tid tid = new Tid(terminalID == null ? 0 : Integer.parseInt(terminalID));

        @Override
        public void run() {
            // The queued command is found by type rather than by the commandId returned to the
            // caller. If it is missing, nothing is completed and only an error is logged.
            QueueCommand command = commandQueue.getCommandByType(getCommandType());
            boolean rez;
            if (command != null) {
                try {
                    // Any exception from the library fails the command with its message and skips
                    // the slip and error-code handling.
                    rez = runCommand();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    commandQueue.errorCommand(command.guid, null,
                            new ClientException(e.getMessage()));
                    return;
                }
                // A false result takes its text from the terminal message. An empty message is
                // reported as a connection problem with advice to check the cable. Otherwise the
                // message is shown as a processing answer.
                if (!rez) {
                    response.success = false;
                    String errorText = message.getMsg();
                    String errorCode = null;
                    String errorTitle;
                    String helpForUser = null;
                    if (StringUtils.isEmpty(errorText)) {
                        errorTitle = "Подключение к терминалу";
                        errorText = "Не удалось выполнить команду, вероятно терминал не подключен.";
                        helpForUser = "Проверьте физическое подключение банковского терминала к вашему устройству (планшету).";
                    } else {
                        // A numeric prefix before a colon at index 1 to 4 is split off as the
                        // error code. For example "06:Wrong TID" gives code "06", text "Wrong TID"
                        // and help for code 06. A colon at index 0 or 5 and beyond leaves the text
                        // whole with no code.
                        int i = errorText.indexOf(":");
                        if (i > 0 && i < 5) {
                            errorCode = errorText.substring(0, i);
                            errorText = errorText.substring(i + 1);
                            helpForUser = getHelpTextByErrorCode(errorCode);
                        }
                        errorTitle = "Ответ процессинга";
                    }

                    // When a declined operation still produced a slip, the command is completed
                    // with the response and the slip attached, so the slip can be printed. The
                    // error goes along with it, always under the processing-answer title. Without
                    // a slip the command fails.
                    if (slip.size() > 0) {
                        response.checkBuyer = StringUtils.join(slip, "\n");
                        commandQueue.completeCommand(command.guid, response,
                                new ClientException(errorCode, "Ответ процессинга", errorText, helpForUser));
                    } else {
                        commandQueue.errorCommand(command.guid, null,
                                new ClientException(errorCode, errorTitle, errorText, helpForUser));
                    }
                    return;
                }
                //answer received
                response.success = true;
                // Reports the padded configured ID, which is null when no ID was configured and
                // none was learned.
                response.termNum = terminalID;
                response.authCode = authCode.getACode();
                response.RRN = referenceNumber.getRrn();
                response.checkBuyer = StringUtils.join(slip, "\n");
                if (!StringUtils.isEmpty(response.checkBuyer)) {
                    // The joined slip is cut at its first carriage return. The part before it
                    // becomes the buyer copy, and the rest, starting with the "\r", becomes the
                    // seller copy. For "A\nB\rC" the buyer gets "A\nB" and the seller "\rC". A
                    // slip without "\r" goes wholly to the buyer.
                    int checkLength = response.checkBuyer.indexOf("\r");
                    if (checkLength > -1) {
                        String fullCheck = response.checkBuyer;
                        response.checkBuyer = fullCheck.substring(0, checkLength);
                        // The seller copy is filled only when printSellerCheck is Boolean.TRUE; a
                        // null value counts as false.
                        if (Boolean.TRUE.equals(printSellerCheck))
                            response.checkSeller = fullCheck.substring(checkLength);
                    }
                }

                commandQueue.completeCommand(command.guid, response);
            } else
                logger.error("QueueCommand is null");
        }

        abstract protected boolean runCommand() throws Exception;
    }

    /**
     * Runs one report-type terminal call, such as a report, settlement, connection check or slip
     * copy. Failures are handled like payments, but a false result always fails the command, even
     * when a slip was returned.
     */
    private abstract class ReportCommandProcessor implements Runnable {
        protected PinpadReportResponse response = new PinpadReportResponse();
        protected Msg message = new Msg();
        protected Slip slip = new Slip();
        /**
         * The tid is built from terminalID as it stands when the processor is created. A TID
         * learned later by initTerminalIdIfNeed therefore applies only to commands started after
         * that.
         */
        protected Tid tid = new Tid(terminalID == null ? 0 : Integer.parseInt(terminalID));

        @Override
        public void run() {
            QueueCommand command = commandQueue.getCommandByType(getCommandType());
            boolean rez;
            if (command != null) {
                try {
                    rez = runCommand();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    commandQueue.errorCommand(command.guid, null,
                            new ClientException(e.getMessage()));
                    return;
                }
                if (!rez) {
                    String errorText = message.getMsg();
                    String errorCode = null;
                    String errorTitle;
                    String helpForUser = null;
                    if (StringUtils.isEmpty(errorText)) {
                        errorTitle = "Подключение к терминалу";
                        errorText = "Не удалось выполнить команду, вероятно терминал не подключен.";
                        helpForUser = "Проверьте физическое подключение банковского терминала к вашему устройству (планшету).";
                    } else {
                        int i = errorText.indexOf(":");
                        if (i > 0 && i < 5) {
                            errorCode = errorText.substring(0, i);
                            errorText = errorText.substring(i + 1);
                            helpForUser = getHelpTextByErrorCode(errorCode);
                        }
                        errorTitle = "Ответ процессинга";
                    }

                    commandQueue.errorCommand(command.guid, null,
                            new ClientException(errorCode, errorTitle, errorText, helpForUser));
                    return;
                }

                //answer received

                response.success = true;
                // The whole slip is joined with newlines into one report string, without the buyer
                // and seller split used for payments.
                response.checkStr = StringUtils.join(slip, "\n");
                commandQueue.completeCommand(command.guid, response);

            } else
                logger.error("QueueCommand is null");
        }

        abstract protected boolean runCommand() throws Exception;
    }

    /**
     * Only codes "06" and "10" have advice texts; any other code, or null, gives null, so no help
     * is shown.
     */
    private String getHelpTextByErrorCode(String errorCode) {
        String helpForUser = null;
        if ("06".equals(errorCode)) {
            helpForUser = "Необходимо в настройках подключения оборудования указать правильный ID терминала (уточнить у поддержки UCS)";
        } else if ("10".equals(errorCode)) {
            helpForUser = "В главном меню экрана кассира в разделе \"Банк\" запустите функцию \"Сверка итогов\" и дождитесь завершения операции.";
        }
        return helpForUser;
    }
}
