/*
 * Drives a card payment terminal through the INPAS PosExchange library, turning each payment,
 * cancel, return, report and connection-check request into an asynchronous exchange tied to a
 * command in the CommandQueue. Each public operation first registers a command to get its guid. It
 * then builds an SAParam request with the terminal id, an operation id and the currency code, and
 * createTask starts a PosExchange over USB, LAN or Bluetooth according to the device settings. One
 * exchange is held at a time in the task field: starting a new one cancels the previous one, and
 * the inner Handler reads the reply from that same field. The Handler posts progress texts on the
 * command, and when the exchange ends it completes the command with a filled pay or report
 * response, or marks it failed. Receipt text comes back as a '~' and '^' delimited string that is
 * parsed into tagged records and looked up by tag.
 */
package ru.raldenor.client.android.v3.pinpad.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.inpas.connector.lib.PosExchange;
import ru.inpas.connector.lib.SAParam;
import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.record.AbstractPinpadResponse;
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

public class InpasPinpad extends AbstractPinpad {

    /**
     * Read once from the device config key "terminalID" and sent as SAF_TERMINAL_ID in every pay
     * and report request.
     */
    private String terminalID;
    /**
     * The current exchange, shared with Handler: createTask replaces it, and OnDone reads its
     * response and sets it back to null once the command is completed or failed.
     */
    private PosExchange task = null;

    /**
     * Sent as SAF_TRX_CURRENCY_CODE in every request built by this class.
     */
    private String currencyCode = "643";

    public InpasPinpad(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
        this.terminalID = settingsRecord.config.get("terminalID");

        // SetParameter is called statically, so these values are library-wide settings used by
        // every PosExchange created later; the calling activity is read from MainActivity.self at
        // construction time.
        PosExchange.SetParameter(PosExchange.ParameterId.CALLING_CONTEXT, context);
        PosExchange.SetParameter(PosExchange.ParameterId.CALLING_ACTIVITY, MainActivity.self);
        PosExchange.SetParameter(PosExchange.ParameterId.LOG_MODE, PosExchange.LogMode.DEBUG);
        PosExchange.SetParameter(PosExchange.ParameterId.CONNECT_TIMEOUT, 20);
        PosExchange.SetParameter(PosExchange.ParameterId.RECEIVE_TIMEOUT, 1200);
        PosExchange.SetParameter(PosExchange.ParameterId.ACK_TIMEOUT, 5);
        PosExchange.SetParameter(PosExchange.ParameterId.ACK_COUNT, 3);
        logger.info("Init INPAS PinPad completed");
    }


    @Override
    protected PinpadSupportRecord getSupportRecord() {
        final PinpadSupportRecord record = new PinpadSupportRecord();
        record.pay = true;
        record.payCancelLastDoc = true;
        record.payCancel = true;
        record.payReturn = true;
        record.checkConnection = true;
        record.copyDocByReferenceNumber = false;
        record.copyDocByDocNum = true;
        record.copyLastDoc = true;
        record.reportShort = true;
        record.reportLong = true;
        record.reportZ = true;

        return record;
    }

    @Override
    public String pay(PinpadPayRecord record) throws ClientException {
        // The command is registered before the exchange starts, so its guid exists when the
        // Handler posts progress; the guid is returned at once and the result arrives later
        // through the queue. pay sends operation id 1.
        String guid = addCommand("pay", record);
        createPayTask(guid, record, 1);
        return guid;
    }

    @Override
    public String cancelPay(PinpadPayRecord record) throws ClientException {
        String guid = addCommand("cancelPay", record);
        // Operation id 4 is one of the two ids, with 29 in returnPay, for which createPayTask also
        // forwards the auth code and RRN.
        createPayTask(guid, record, 4);
        return guid;
    }

    @Override
    public String cancelPayOnFail(PinpadPayRecord record) throws ClientException {
        String guid = addCommand("cancelPayOnFail", record);
        // Sends operation id 53; unlike cancelPay it never carries an auth code or RRN, because
        // createPayTask adds those only for ids 4 and 29.
        createPayTask(guid, record, 53);
        return guid;
    }

    @Override
    public String returnPay(PinpadPayRecord record) throws ClientException {
        String guid = addCommand("returnPay", record);
        // Operation id 29 makes createPayTask forward any given auth code and RRN along with the
        // amount.
        createPayTask(guid, record, 29);
        return guid;
    }

    @Override
    public String reportZ() throws ClientException {
        String guid = addCommand("reportZ", null);
        // Report requests carry no amount; reportZ and checkConnection send only their operation
        // id, with no mode fields.
        createReportTask(guid, new PinpadReportRecord(), 59, null, null);
        return guid;
    }

    @Override
    public String checkConnection() throws ClientException {
        String guid = addCommand("checkConnection", null);
        // Runs as a report exchange with operation id 26, so a successful reply fills a
        // PinpadReportResponse.
        createReportTask(guid, new PinpadReportRecord(), 26, null, null);
        return guid;
    }

    @Override
    public String reportShort(PinpadReportRecord record) throws ClientException {
        // This method and the three below it share operation id 63 and the command name "reportX";
        // they differ in SAF_CMD_MODE2, which is 20 here, 21 for reportLong and 22 for both copy
        // methods.
        String guid = addCommand("reportX", null);
        createReportTask(guid, new PinpadReportRecord(), 63, 20, null);
        return guid;
    }

    @Override
    public String reportLong(PinpadReportRecord record) throws ClientException {
        String guid = addCommand("reportX", null);
        createReportTask(guid, new PinpadReportRecord(), 63, 21, null);
        return guid;
    }

    @Override
    public String copyDocByDocNumber(PinpadReportRecord record) throws ClientException {
        String guid = addCommand("reportX", null);
        // Mode 22 with false sends SAF_CMD_MODE1 = 2; copyLastDoc passes true and sends 1.
        createReportTask(guid, new PinpadReportRecord(), 63, 22, false);
        return guid;
    }

    @Override
    public String copyLastDoc(PinpadReportRecord record) throws ClientException {
        String guid = addCommand("reportX", null);
        createReportTask(guid, new PinpadReportRecord(), 63, 22, true);
        return guid;
    }

    private void createPayTask(String guid, PinpadPayRecord record, int operId) throws ClientException{

        // The amount is scaled by 100 and rounded before it is sent as a decimal string. Rounding
        // matters because 12.34*100d is 1233.9999999999998 in double arithmetic, so plain
        // truncation would give 1233 rather than 1234.
        Integer amount = Utils.roundTo(record.amount*100d);

        SAParam param = new SAParam();
        param.putString(SAParam.ID.SAF_TERMINAL_ID, this.terminalID);
        param.putInteger(SAParam.ID.SAF_OPER_ID, operId);
        param.putString(SAParam.ID.SAF_TRX_CURRENCY_CODE, this.currencyCode);
        param.putString(SAParam.ID.SAF_TRX_AMOUNT, amount + "");

        // Если отмена или возврат
        if (operId == 4 || operId == 29) {
            //Если указан код авторизации
            if(record.authCode != null){
                // A null auth code or RRN is left out of the request; a non-null value, even an
                // empty one, is sent.
                param.putString(SAParam.ID.SAF_AUTH_CODE, record.authCode);
            }

            //Если указан номер транзакции
            if (record.RRN != null) {
                param.putString(SAParam.ID.SAF_RRN, record.RRN);
            }

        }

        // Any Throwable from building the exchange removes the queued command, so the queue keeps
        // no command that would never be finished, and the error is rethrown as a ClientException.
        // An exception with no message is described by its simple class name, e.g.
        // "NullPointerException".
        try{
            createTask(guid, param, new PinpadPayResponse());
        } catch (Throwable e) {
            this.commandQueue.removeCommand(guid);
            String message = e.getMessage();
            if (StringUtils.isEmpty(message)) message = e.getClass().getSimpleName();
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", message);
        }
    }


    /**
     * @param operMode2 - Выбор отчета (20 – “X”; 21 – “X расширенный”; 22 – “копия чека”)
     * @param operMode1 - Тип копии для отчета 22 (true – 1, false – 2)
     */
    private void createReportTask(String guid, PinpadReportRecord record, int operId, Integer operMode2, Boolean operMode1) throws ClientException {

        SAParam param = new SAParam();
        param.putString(SAParam.ID.SAF_TERMINAL_ID, this.terminalID);
        param.putInteger(SAParam.ID.SAF_OPER_ID, operId);
        param.putString(SAParam.ID.SAF_TRX_CURRENCY_CODE, this.currencyCode);

        // Modes are sent only when given, and SAF_CMD_MODE1 is added only for mode 22; operMode1
        // must then be non-null, because the ternary unboxes it.
        if (operMode2 != null) {
            param.putInteger(SAParam.ID.SAF_CMD_MODE2, operMode2);

            if (operMode2 == 22) {
                param.putInteger(SAParam.ID.SAF_CMD_MODE1, operMode1 ? 1 : 2);
            }
        }


        try {
            // Failure handling is the same as in createPayTask: the command is removed and a
            // ClientException is thrown.
            createTask(guid, param, new PinpadReportResponse());
        } catch (Throwable e) {
            this.commandQueue.removeCommand(guid);
            String message = e.getMessage();
            if (StringUtils.isEmpty(message)) message = e.getClass().getSimpleName();
            throw new ClientException(null, "Ошибка подключения к банковскому терминалу", message);
        }
    }


    private void createTask(String guid, SAParam param, AbstractPinpadResponse response) {

        // Cancels any exchange still held before a new one replaces it in the shared field.
        if (task != null) task.cancel(true);

        // Each exchange gets its own Handler bound to its guid and response object, so callbacks
        // update the right queued command.
        Handler handler = new Handler(guid, response);

        // The constructor chosen selects the transport: USB needs only the context, LAN the
        // address and port, and Bluetooth the device address; a port type outside these three
        // creates no new exchange.
        if (DevicePortType.USB.equals(this.settingsRecord.portType)) {
            task = new PosExchange(context, param, handler);
        } else if (DevicePortType.LAN.equals(this.settingsRecord.portType)) {
            task = new PosExchange(this.settingsRecord.lanAddress, this.settingsRecord.lanPort, param, handler);
        } else if (DevicePortType.BLUETOOTH.equals(this.settingsRecord.portType)) {
            task = new PosExchange(this.settingsRecord.bluetoothAddress, param, handler);
        }

    }


    /**
     * Receives PosExchange callbacks for one command; its guid and response object are fixed when
     * it is created in createTask.
     */
    private class Handler implements PosExchange.IAsynHandler {

        private String guid;
        private AbstractPinpadResponse pinpadResponse;

        public Handler(String guid, AbstractPinpadResponse response) {
            this.guid = guid;
            this.pinpadResponse = response;
        }

        @Override
        public void OnProgress(PosExchange.Progress state) {
            String statusMsg = "unknown progress status";
            if (PosExchange.Progress.CONNECTED.equals(state)) {
                statusMsg = "C\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 с терминалом выполнено";
            } else if (PosExchange.Progress.CONNECTING.equals(state)) {
                statusMsg = "Установление соединения с терминалом";
            } else if (PosExchange.Progress.DISCONNECTED.equals(state)) {
                statusMsg = "Разрыв соединения с терминалом выполнен";
            } else if (PosExchange.Progress.DISCONNECTING.equals(state)) {
                statusMsg = "Разрыв соединения с терминалом";
            } else if (PosExchange.Progress.RECEIVING.equals(state)) {
                statusMsg = "Приём данных от терминала";
            } else if (PosExchange.Progress.SENDING.equals(state)) {
                statusMsg = "Передача данных терминалу";
            }
            commandQueue.setStatusForCommand(this.guid, statusMsg);
        }

        @Override
        public void OnDone(PosExchange.Result result) {

            String errorCode = null;
            String errorMsg = "ошибка взаимодействия с терминалом";

            // Starts as failure, so every path except status 1 leaves success false.
            pinpadResponse.success = false;

            if (PosExchange.Result.DONE.equals(result)) {
                // For DONE, the terminal's response code and its additional response data become
                // the error details; either is null when its field is empty.
                SAParam response = task.GetResponse();

                errorCode = getStringValue(SAParam.ID.SAF_RESPONSE_CODE, response);
                errorMsg = getStringValue(SAParam.ID.SAF_ADD_RESPONSE_DATA, response);

            } else if (PosExchange.Result.BT_ADAPTER_DISABLED.equals(result)) {
                errorMsg = "Адаптер bluetooth не включен";
            } else if (PosExchange.Result.BT_ADAPTER_NOT_FOUND.equals(result)) {
                errorMsg = "Адаптер bluetooth отсутствует";
            } else if (PosExchange.Result.BT_DEVICE_NOT_FOUND.equals(result)) {
                errorMsg = "Не найден bluetooth терминал";
            } else if (PosExchange.Result.BT_NOT_PAIRED_DEVICES.equals(result)) {
                errorMsg = "Нет сопряжённых bluetooth устройств";
            } else if (PosExchange.Result.CRC_ERROR.equals(result)) {
                errorMsg = "При приёме данных получен не корректный crc";
            } else if (PosExchange.Result.DEVICE_CONNECT_ERROR.equals(result)) {
                errorMsg = "Не удалось установить соединение с терминалом";
            } else if (PosExchange.Result.ERROR.equals(result)) {
                errorMsg = "Процесс обмена данными с терминалом завершён с ошибкой";
            } else if (PosExchange.Result.NAK_ERROR.equals(result)) {
                errorMsg = "При передачи данных превышено максимальное количество негативных подтверждений";
            } else if (PosExchange.Result.PACKET_ERROR.equals(result)) {
                errorMsg = "При разборе пакета возникли ошибки";
            } else if (PosExchange.Result.PROCESSING.equals(result)) {
                errorMsg = "Выполняется обмен данными с терминалом";
            } else if (PosExchange.Result.READ_ERROR.equals(result)) {
                errorMsg = "Ошибка чтения данных";
            } else if (PosExchange.Result.SEND_ERROR.equals(result)) {
                errorMsg = "Ошибка передачи данных";
            } else if (PosExchange.Result.USB_DEVICE_ERROR.equals(result)) {
                errorMsg = "ошибка подключения к USB устройству";
            } else if (PosExchange.Result.USB_DEVICE_NOT_FOUND.equals(result)) {
                errorMsg = "отсутствует пдключение по USB";
            }

            // The response is fetched whatever the result, so any result that still left a reply
            // goes through the status check below.
            SAParam response = task.GetResponse();

            if (response != null) {
                logResponse(response);

                Integer statusCode = response.getInteger(SAParam.ID.SAF_TRX_STATUS);
                if (statusCode == null)
                    statusCode = 0;

                // Only status 1 counts as success. Any other status from a terminal reply,
                // including a decline, still completes the command, with a processing exception
                // holding that status; a reply without one counts as status 0, undetermined. Only
                // a missing reply goes to errorCommand with the transport message chosen above.
                if (statusCode == 1) {
                    pinpadResponse.success = true;

                    if (pinpadResponse instanceof PinpadPayResponse) {
                        fillPayResponse(response, (PinpadPayResponse) pinpadResponse);
                    } else if (pinpadResponse instanceof PinpadReportResponse) {
                        fillReportResponse(response, (PinpadReportResponse) pinpadResponse);
                    }

                    commandQueue.completeCommand(guid, pinpadResponse);
                    // Clearing task means the next createTask has no finished exchange to cancel.
                    task = null;
                } else {
                    errorMsg = getErrorMessageByStatus(statusCode);
                    commandQueue.completeCommand(guid, pinpadResponse, new ClientException(statusCode + "", "Ответ процессинга", errorMsg));
                    task = null;
                }

            } else {
                commandQueue.errorCommand(guid, pinpadResponse, new ClientException(errorCode, "Ошибка подключения к банковскому терминалу", errorMsg));
                task = null;
            }

        }

        /**
         * Builds one multi-line log entry that lists every non-empty field as NAME(number): value;
         * binary fields are logged only by size, e.g. "binary data, 16 byte(s)".
         */
        private void logResponse(SAParam response) {
            StringBuilder sb = new StringBuilder();

            for (SAParam.ID id : SAParam.ID.values()) {
                if (response.isEmpty(id)) {
                    continue;
                }

                sb.append("\n" + id.toString() + String.format("(%d): ", id.getValue()));
                if (SAParam.isInteger(id)) {
                    sb.append(response.getInteger(id).toString());
                } else if (SAParam.isBinary(id)) {
                    sb.append(String.format("binary data, %d byte(s)", response.getBytes(id).length));
                } else {
                    String value = response.getString(id);
                    sb.append("'" + value + "'");
                }
            }

            logger.info(sb.toString());
        }


        /**
         * Maps known non-success statuses to fixed texts; any other status, such as 99, gives
         * "Неизвестный статус: 99".
         */
        private String getErrorMessageByStatus(int status) {
            if (status == 0) {
                return "Неопределе\u0308нныи\u0306 статус";
            } else if (status == 17) {
                return "Выполнено в OFFLINE";
            } else if (status == 16) {
                return "Отказано";
            } else if (status == 34) {
                return "Нет соединения";
            } else if (status == 53) {
                return "Операция прервана";
            } else {
                return "Неизвестный статус: " + status;
            }
        }


        /**
         * Card, terminal, merchant, auth code and RRN fields are copied straight from the reply,
         * and each may be null.
         */
        private void fillPayResponse(SAParam response, PinpadPayResponse pinpadResponse) {

            pinpadResponse.cardName = response.getString(SAParam.ID.SAF_PAN);

            String terminalId = response.getString(SAParam.ID.SAF_TERMINAL_ID);
            pinpadResponse.termNum = terminalId;

            String merchantId = response.getString(SAParam.ID.SAF_MERCHANT_ID);
            pinpadResponse.merchNum = merchantId;

            String authCode = response.getString(SAParam.ID.SAF_AUTH_CODE);
            pinpadResponse.authCode = authCode;

            String RRN = response.getString(SAParam.ID.SAF_RRN);
            pinpadResponse.RRN = RRN;

            String trxDateTime = response.getString(SAParam.ID.SAF_TRX_ORG_DATE_TIME);
            // Date and time are set only when the original transaction timestamp has at least 14
            // characters; otherwise trxDate and trxTime keep their previous values.
            if (!StringUtils.isEmpty(trxDateTime) && trxDateTime.length() >= 14) {
                Date trxDateTimeDate = Utils.parseDate2(trxDateTime);
                pinpadResponse.trxDate = Utils.toDateString(trxDateTimeDate);
                pinpadResponse.trxTime = Utils.toTimeString(trxDateTimeDate);

            }

            // SAF_RECEIPT_DATA is parsed once; a null or empty value gives an empty list, so every
            // lookup below yields null.
            List<ReceiptDataRecord> records = getReceiptDataRecord(response.getString(SAParam.ID.SAF_RECEIPT_DATA));

            // Tag "0xDE" fills cardType, and tag "0xDF" fills the buyer's check text.
            ReceiptDataRecord cardTypeRecord = getReceiptDataByTag(records, "0xDE");
            pinpadResponse.cardType = cardTypeRecord != null ? cardTypeRecord.value : null;

            ReceiptDataRecord customerCheckRecord = getReceiptDataByTag(records, "0xDF");
            pinpadResponse.checkBuyer = customerCheckRecord != null ? customerCheckRecord.value : null;

            // The seller copy under "0xDA" is read only when printSellerCheck is TRUE; null counts
            // as false and leaves checkSeller unset.
            if (Boolean.TRUE.equals(printSellerCheck)) {

                ReceiptDataRecord sellerCheckRecord = getReceiptDataByTag(records, "0xDA");
                pinpadResponse.checkSeller = sellerCheckRecord != null ? sellerCheckRecord.value : null;
            }

        }

        /**
         * Only the "0xDF" receipt entry is read, into checkStr; when there is no receipt data,
         * checkStr is left untouched.
         */
        private void fillReportResponse(SAParam response, PinpadReportResponse pinpadResponse) {
            // Получаем информаци по чеку
            String source = response.getString(SAParam.ID.SAF_RECEIPT_DATA);
            if (source != null) {
                List<ReceiptDataRecord> records = getReceiptDataRecord(source);
                ReceiptDataRecord report = getReceiptDataByTag(records, "0xDF");
                pinpadResponse.checkStr = report != null ? report.value : null;
            }

        }

        /**
         * Returns a field as text whatever its type: null when the field is empty, the number for
         * integer fields, and "BYTES: n" for binary ones.
         */
        private String getStringValue(SAParam.ID id, SAParam response) {
            if (response.isEmpty(id)) {
                return null;
            } else if (SAParam.isInteger(id)) {
                return response.getInteger(id).toString();
            } else if (SAParam.isBinary(id)) {
                return "BYTES: " + response.getBytes(id).length;
            } else {
                return response.getString(id);
            }
        }


        /**
         * A linear scan that returns the first record whose tag matches, or null; when tags
         * repeat, the earlier record wins.
         */
        public ReceiptDataRecord getReceiptDataByTag(List<ReceiptDataRecord> records, String tag) {
            for (ReceiptDataRecord record : records) {
                if (tag.equals(record.tag)) {
                    return record;
                }
            }

            return null;
        }


        // Записи разделены "~", поля записи (тег, имя, значение) разделены "^"
        public List<ReceiptDataRecord> getReceiptDataRecord(String source) {
            // The raw receipt string is logged before parsing, even when it is null or empty.
            logger.info("ReceiptData: " + source);

            List<ReceiptDataRecord> result = new ArrayList<>();

            if (StringUtils.isEmpty(source)) return result;

            // The -1 limit keeps empty parts, which are then skipped, so "A^n^v~~B^m^w~" gives two
            // records. Each kept part needs at least three '^' fields, and any after the third are
            // ignored; the caret is escaped because split takes a regex.
            for (String part : source.split("~", -1)) {
                if (StringUtils.isEmpty(part)) continue;

                String[] values = part.split("\\^", -1);

                ReceiptDataRecord record = new ReceiptDataRecord();
                record.tag = values[0];
                record.name = values[1];
                record.value = values[2];

                result.add(record);
            }

            return result;
        }

        /**
         * Returns a record's value split into lines, keeping trailing empty lines, or null when
         * the tag is missing or its value is empty; the list is fixed-size and backed by the split
         * array.
         */
        private List<String> getCheckLines(List<ReceiptDataRecord> records, String tag) {

            ReceiptDataRecord record = getReceiptDataByTag(records, tag);

            if (record == null || StringUtils.isEmpty(record.value)) {
                return null;
            }

            return Arrays.asList(record.value.split("\n", -1));
        }

    }


    /**
     * One parsed receipt entry holding the tag, display name and value; toString gives a readable
     * form for logs.
     */
    private class ReceiptDataRecord {

        public String tag;
        public String name;
        public String value;

        @Override
        public String toString() {
            return "{" +
                    "tag='" + tag + '\'' +
                    ", name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }


}
