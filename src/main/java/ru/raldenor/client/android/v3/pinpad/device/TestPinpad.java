/*
 * Simulates a card pinpad for testing. Each operation registers a command, builds a canned
 * response, and hands the result to the shared command queue under the returned guid; whether the
 * operation succeeds is decided by a fresh coin flip. The caller gets the guid at once and must
 * follow the command through the queue. Pay and checkConnection finish their commands later from a
 * background thread via processCommandWithDelay, while every other operation reports to the queue
 * before it returns. Receipt text is always four placeholder lines joined with newlines.
 */
package ru.raldenor.client.android.v3.pinpad.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayRecord;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayResponse;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportRecord;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportResponse;
import ru.raldenor.client.android.v3.pinpad.record.PinpadSupportRecord;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.StringUtils;

/**
 * Представление тестового пинпада.
 */
public class TestPinpad extends AbstractPinpad {

    public TestPinpad(
        Context context, DeviceSettingsRecord deviceSettingsRecord, CommandQueue commandQueue) {

        super(context, deviceSettingsRecord, commandQueue);
    }

    @Override
    protected PinpadSupportRecord getSupportRecord() {
        // A new record is built on every call, so changing one returned record does not affect
        // later ones; every capability is advertised except copying a document by reference
        // number.
        PinpadSupportRecord pinpadSupportRecord = new PinpadSupportRecord();
        pinpadSupportRecord.pay = true;
        pinpadSupportRecord.payCancelLastDoc = true;
        pinpadSupportRecord.payCancel = true;
        pinpadSupportRecord.payReturn = true;
        pinpadSupportRecord.checkConnection = true;
        pinpadSupportRecord.copyDocByReferenceNumber = false;
        pinpadSupportRecord.copyDocByDocNum = true;
        pinpadSupportRecord.copyDocNeedNumFromCashier = true;
        pinpadSupportRecord.copyLastDoc = true;
        pinpadSupportRecord.reportShort = true;
        pinpadSupportRecord.reportLong = true;
        pinpadSupportRecord.reportZ = true;
        pinpadSupportRecord.processingCancel = true;
        return pinpadSupportRecord;
    }

    @Override
    public String pay (PinpadPayRecord payRecord) throws ClientException {
        // The guid comes first because the response, status and any error are all attached to the
        // command it names, and it is also what the caller uses to find the outcome.
        final String guid = addCommand("pay", payRecord);

        PinpadPayResponse response = new PinpadPayResponse();
        // A new Random is created per call, so about half of payments succeed. A failed payment
        // still gets buyer receipt text but no seller copy, auth code or RRN.
        response.success = new Random().nextBoolean();
        if (response.success) {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка оплата: " + String.valueOf(payRecord.amount));
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkBuyer = StringUtils.join(arr1,"\n");
            // Boolean.TRUE.equals treats a null inherited flag as false instead of throwing when
            // it is unboxed, so the seller copy is filled only when the flag is exactly TRUE.
            if (Boolean.TRUE.equals(printSellerCheck)) {
                response.checkSeller = StringUtils.join(arr1, "\n");
            }
            response.authCode = "auth_code_example";
            response.RRN = "RRN_example";
        } else {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка оплата: " + String.valueOf(payRecord.amount));
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkBuyer = StringUtils.join(arr1,"\n");
        }
        // Failure here is not sent through errorCommand. The response, with success false, is
        // completed after the 10-second delay like a successful one.
        processCommandWithDelay(guid, response);
        return guid;
    }

    @Override
    public String cancelPay(PinpadPayRecord payRecord) throws ClientException {
        final String guid = addCommand("cancelPay", payRecord);

        PinpadPayResponse response = new PinpadPayResponse();
        response.success = new Random().nextBoolean();
        if (response.success) {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка возврата: " + String.valueOf(payRecord.amount));
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkBuyer = StringUtils.join(arr1,"\n");
            if (Boolean.TRUE.equals(printSellerCheck)) {
                response.checkSeller = StringUtils.join(arr1, "\n");
            }
            response.authCode = "auth_code_example";
            response.RRN = "RRN_example";
        } else {
            // On failure the command is first marked as errored, and then completeCommand on the
            // next step still runs with the same response object, whose success is false. Both
            // calls happen on the caller's thread before the guid is returned.
            commandQueue.errorCommand(
                guid, null, new ClientException("Ошибка обращения к пинпаду"));
        }
        commandQueue.completeCommand(guid, response);
        return guid;
    }

    @Override
    public String cancelPayOnFail(PinpadPayRecord payRecord) throws ClientException {
        final String guid = addCommand("cancelPayOnFail", payRecord);

        PinpadPayResponse response = new PinpadPayResponse();
        response.success = new Random().nextBoolean();
        // On success this operation fills the receipts but sets neither authCode nor RRN, unlike
        // pay, cancelPay and returnPay.
        if (response.success) {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка возврата 2: " + String.valueOf(payRecord.amount));
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkBuyer = StringUtils.join(arr1,"\n");
            if (Boolean.TRUE.equals(printSellerCheck)) {
                response.checkSeller = StringUtils.join(arr1, "\n");
            }
        } else {
            commandQueue.errorCommand(
                guid, null, new ClientException("Ошибка обращения к пинпаду"));
        }
        commandQueue.completeCommand(guid, response);
        return guid;
    }

    @Override
    public String returnPay(PinpadPayRecord payRecord) throws ClientException {
        final String guid = addCommand("returnPay", payRecord);

        PinpadPayResponse response = new PinpadPayResponse();
        response.success = new Random().nextBoolean();
        if (response.success) {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка возврата 3: " + String.valueOf(payRecord.amount));
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkBuyer = StringUtils.join(arr1,"\n");
            if (Boolean.TRUE.equals(printSellerCheck)) {
                response.checkSeller = StringUtils.join(arr1, "\n");
            }
            response.authCode = "auth_code_example";
            response.RRN = "RRN_example";
        } else {
            commandQueue.errorCommand(
                guid, null, new ClientException("Ошибка обращения к пинпаду"));
        }
        commandQueue.completeCommand(guid, response);
        return guid;
    }

    @Override
    public String reportZ() throws ClientException {
        final String guid = addCommand("reportZ", null);

        PinpadReportResponse response = new PinpadReportResponse();
        // nextBoolean returns a primitive that is boxed here, so report is never null and unboxing
        // it in the condition cannot throw.
        Boolean report = new Random().nextBoolean();
        if (report) {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка 1");
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkStr = StringUtils.join(arr1, "\n");
            // A successful Z report always carries the fixed total 1234.0. On failure, amount and
            // checkStr keep whatever defaults PinpadReportResponse gives them.
            response.amount = 1234.0;
        } else {
            commandQueue.errorCommand(
                guid, null, new ClientException("Ошибка обращения к пинпаду"));
        }
        commandQueue.completeCommand(guid, response);
        return guid;
    }

    @Override
    public String checkConnection() throws ClientException {
        final String guid = addCommand("checkConnection", null);
        // The coin flip only changes timing. A "disconnected" result blocks the calling thread for
        // 3 seconds before the usual 10-second delayed completion, so the caller waits about 3
        // seconds for the guid and about 13 for completion. Either way the command completes with
        // a null response.
        Boolean isConnected = new Random().nextBoolean();
        if (!isConnected) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) { /* not needed. */ }
        }

        processCommandWithDelay(guid, null);

        return guid;
    }

    @Override
    public String reportShort(PinpadReportRecord reportRecord) throws ClientException {
        // Both reportShort and reportLong register their command under the name "reportX" and
        // produce the same content with amount 456.0. The queue therefore sees the same command
        // name and result from either method.
        final String guid = addCommand("reportX", null);

        PinpadReportResponse response = new PinpadReportResponse();
        if (new Random().nextBoolean()) {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка 1");
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkStr = StringUtils.join(arr1, "\n");
            response.amount = 456.0;
        } else {
            commandQueue.errorCommand(
                guid, null, new ClientException("Ошибка обращения к пинпаду"));
        }
        commandQueue.completeCommand(guid, response);
        return guid;
    }

    @Override
    public String reportLong(PinpadReportRecord reportRecord) throws ClientException {
        final String guid = addCommand("reportX", null);

        PinpadReportResponse response = new PinpadReportResponse();
        if (new Random().nextBoolean()) {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка 1");
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkStr = StringUtils.join(arr1, "\n");
            response.amount = 456.0;
        } else {
            commandQueue.errorCommand(
                guid, null, new ClientException("Ошибка обращения к пинпаду"));
        }
        commandQueue.completeCommand(guid, response);
        return guid;
    }

    @Override
    public String copyLastDoc(PinpadReportRecord reportRecord) throws ClientException {
        final String guid = addCommand("copyLastDoc", null);

        PinpadReportResponse response = new PinpadReportResponse();
        // On success only the receipt text is set. No amount is assigned, unlike the short, long
        // and Z reports.
        if (new Random().nextBoolean()) {
            List<String> arr1 = new ArrayList<>();
            arr1.add("Строка 1");
            arr1.add("Строка 2");
            arr1.add("Строка 3");
            arr1.add("Строка 4");
            response.checkStr = StringUtils.join(arr1, "\n");
        } else {
            commandQueue.errorCommand(
                guid, null, new ClientException("Ошибка обращения к пинпаду"));
        }
        commandQueue.completeCommand(guid, response);
        return guid;
    }

    /**
     * Имитирует ответ пинпада: завершает команду в отдельном потоке через 10 секунд.
     */
    public void processCommandWithDelay(final String guid, final Object response) {
        // The status is set before the thread starts, so anyone polling the queue sees the waiting
        // message for the whole delay.
        commandQueue.setStatusForCommand(guid, "Отправка данных на Пинпад. " +
            "Ждем подтверждение.");
        // Each call starts its own thread, so several pending commands wait in parallel and
        // complete in roughly the order they were started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the thread is interrupted, sleep throws at once and the exception is
                    // ignored, so completeCommand runs early rather than never.
                    Thread.sleep(10000);
                } catch (InterruptedException e) { /*Not needed*/ }

                // completeCommand runs on this background thread, not the caller's, so the queue
                // must accept completions from other threads.
                commandQueue.completeCommand(guid, response);
            }
        }).start();
    }
}
