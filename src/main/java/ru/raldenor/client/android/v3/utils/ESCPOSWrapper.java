/*
 * Sends a list of text and QR lines to a receipt printer over a TCP socket using the ESC/POS
 * library. printLines opens the connection through getPrinter, which picks the transport in
 * getPrinterByPort (only LAN is accepted) and opens the socket in getTCPOutputStream. getPrinter
 * then resets the printer and applies the charset, optional raw init bytes and the character
 * table. Each record is styled from the device's "scale" setting, after which the paper is fed and
 * cut and the printer closed. Connection failures become ClientException with a Russian title,
 * message and hint.
 */
package ru.raldenor.client.android.v3.utils;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DevicePortType;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineAlign;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.record.print.TextLineSize;
import ru.raldenor.client.android.v3.record.print.TextLineType;
import ru.raldenor.client.android.v3.record.print.TextLineWeight;

public class ESCPOSWrapper {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public void printLines(List<TextLineRecord> lines, DeviceSettingsRecord deviceSettingsRecord)
            throws ClientException {

        try {
            // The "scale" config value is compared as a string; "1" is used when the key is
            // absent, and only "0" to "3" get a size branch below.
            String scale = "1";

            if (deviceSettingsRecord.config.get("scale") != null) {
                scale = deviceSettingsRecord.config.get("scale");
            }

            // Called outside the inner try, so a failed connect never reaches printer.close(); its
            // IOException goes straight to the outer catch.
            EscPos printer = getPrinter(deviceSettingsRecord);
            try {
                for (TextLineRecord line : lines) {
                    if (TextLineType.QR.equals(line.type)) {
                        QRCode qrCode = new QRCode();
                        if (TextLineAlign.LEFT.equals(line.align)) {
                            qrCode.setJustification(EscPosConst.Justification.Left_Default);
                        } else if (TextLineAlign.CENTER.equals(line.align)) {
                            qrCode.setJustification(EscPosConst.Justification.Center);
                        } else if (TextLineAlign.RIGHT.equals(line.align)) {
                            qrCode.setJustification(EscPosConst.Justification.Right);
                        }
                        qrCode.setJustification(EscPosConst.Justification.Center);

                        // Module size is 4 only for scale "1" and 5 for every other value,
                        // including "0".
                        int qrCodeSize = 4;
                        if (!scale.equals("1")) {
                            qrCodeSize = 5;
                        }
                        qrCode.setSize(qrCodeSize);


                        printer.write(qrCode, line.text);
                    } else {

                        Style lineStyle = new Style();
                        // Font B is chosen here only for scale "2"; scale "0" sets it again below,
                        // and every other value keeps font A.
                        lineStyle.setFontName(scale.equals("2") ? Style.FontName.Font_B : Style.FontName.Font_A_Default);

                        // Each branch sets the (width, height) multipliers, and DOUBLE lines
                        // enlarge them: scale "2" with DOUBLE ends at width 3, height 2, while
                        // scale "1" with DOUBLE gives width 2, height 1. A scale outside "0" to
                        // "3" sets no size at all, leaving the library default.
                        if (scale.equals("0")) {
                            lineStyle.setFontName(Style.FontName.Font_B);
                            lineStyle.setFontSize(Style.FontSize._1, Style.FontSize._1);

                            if (TextLineSize.DOUBLE.equals(line.size)) {
                                lineStyle.setFontSize(Style.FontSize._2, Style.FontSize._1);
                            }

                        } else if (scale.equals("1")) {
                            lineStyle.setFontSize(Style.FontSize._1, Style.FontSize._1);

                            if (TextLineSize.DOUBLE.equals(line.size)) {
                                lineStyle.setFontSize(Style.FontSize._2, Style.FontSize._1);
                            }
                        } else if (scale.equals("2")) {
                            lineStyle.setFontSize(Style.FontSize._2, Style.FontSize._2);

                            if (TextLineSize.DOUBLE.equals(line.size)) {
                                lineStyle.setFontSize(Style.FontSize._3, Style.FontSize._2);
                            }
                        } else if (scale.equals("3")) {
                            lineStyle.setFontSize(Style.FontSize._2, Style.FontSize._1);

                            if (TextLineSize.DOUBLE.equals(line.size)) {
                                lineStyle.setFontSize(Style.FontSize._3, Style.FontSize._2);
                            }
                        }

                        // A null or unknown alignment sets no justification, so the style keeps
                        // its default.
                        if (TextLineAlign.LEFT.equals(line.align)) {
                            lineStyle.setJustification(EscPosConst.Justification.Left_Default);
                        } else if (TextLineAlign.CENTER.equals(line.align)) {
                            lineStyle.setJustification(EscPosConst.Justification.Center);
                        } else if (TextLineAlign.RIGHT.equals(line.align)) {
                            lineStyle.setJustification(EscPosConst.Justification.Right);
                        }

                        if (TextLineWeight.BOLD.equals(line.weight)) {
                            lineStyle.setBold(true);
                        }

                        // writeLF ends the text with a line feed, so each record prints as its own
                        // line.
                        printer.writeLF(lineStyle, line.text);
                    }
                }

                // Runs once per call, after all records: four blank lines, then a full cut.
                printer.feed(4)
                        .cut(EscPos.CutMode.FULL);
            } finally {
                // Runs even when a write fails; the IOException still propagates to the outer
                // catch after the stream is closed.
                printer.close();
            }

            try {
                // Waits 800 ms after closing. An interrupted sleep is only logged, and the method
                // still returns normally.
                Thread.sleep(800);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } catch (IOException ioException) {
            // Any IOException from setup or writing ends here, with the same USB hint. A
            // ClientException from getPrinterByPort is not an IOException, so it passes through
            // with its own LAN text.
            throw new ClientException(null, "Подключение к сервис-принтеру",
                    "Не удается подключиться к сервис-принтеру",
                    "Убедитесь что принтер включен (горят лампочки) и USB-кабелем подключен к компьютеру.");
        }
    }

    /**
     * initializePrinter runs first because it resets the printer; the charset, init bytes and
     * character table applied after it are the ones that stay in effect.
     */
    private EscPos getPrinter(DeviceSettingsRecord deviceSettingsRecord) throws ClientException, IOException {
        EscPos printer = getPrinterByPort(deviceSettingsRecord);
        printer.initializePrinter();

        printer.setCharsetName(deviceSettingsRecord.config.get("encoding"));

        if (!StringUtils.isEmpty(deviceSettingsRecord.config.get("initBytes"))) {
            logger.info("init bytes: " + deviceSettingsRecord.config.get("initBytes"));
            // Spaces are stripped, so the config may hold grouped hex such as "AA BB", which
            // becomes "AABB" before conversion. The bytes are written raw, ahead of the character
            // table command.
            byte[] initBytes = HexUtil.hexToByte(deviceSettingsRecord.config.get("initBytes").replaceAll(" ", ""));
            printer.write(initBytes, 0, initBytes.length);
        }

        String codePage = deviceSettingsRecord.config.get("codePage");
        try {
            // A missing or non-numeric codePage makes parseInt throw NumberFormatException (null
            // included), and table 17 is used instead.
            printer.setPrinterCharacterTable(Integer.parseInt(codePage));
        } catch (NumberFormatException e) {
            logger.info(e.getMessage(), e);
            printer.setPrinterCharacterTable(17);
        }

        return printer;
    }

    private EscPos getPrinterByPort(DeviceSettingsRecord deviceSettingsRecord) throws ClientException {
        // Any port type other than LAN, including null, throws before a connection is attempted.
        if (!DevicePortType.LAN.equals(deviceSettingsRecord.portType)) {
            throw new ClientException("Неизвестный порт связи принтера: " + deviceSettingsRecord.portType);
        }

        try {
            return new EscPos(getTCPOutputStream(deviceSettingsRecord.lanAddress,
                    deviceSettingsRecord.lanPort));

        } catch (SocketTimeoutException | ConnectException ste) {
            // Both subclasses of IOException have to be caught before the general IOException
            // branch. Their messages are matched exactly against known socket texts; an unmatched
            // message is shown to the user as is.
            logger.error(ste.getMessage(), ste);
            String title = "Подключение к сервис-принтеру";
            String message = ste.getMessage();
            String helpMessage = "Проверьте, что принтер подключен к локальной сети и сетевые настройки заданы " +
                    "верно (" + deviceSettingsRecord.lanAddress + ":" + deviceSettingsRecord.lanPort + "). " +
                    "Возможно требуется перезагрузить принтер.";

            if ("Operation timed out (Connection timed out)".equals(ste.getMessage())) {
                message = "Не удалось соединиться с принтером.";
            }

            // For example, a connect that exceeds the 10-second limit in getTCPOutputStream and
            // reports "connect timed out" is shown as "Нет связи с принтером.".
            if ("connect timed out".equals(ste.getMessage())) {
                message = "Нет связи с принтером.";
            }

            if ("Host is down (connect failed)".equals(ste.getMessage())) {
                message = "Нет связи с принтером.";
            }

            throw new ClientException(null, title, message, helpMessage);
        } catch (IOException ioException) {
            // Covers every other connection failure, such as an unresolvable host name, with a
            // generic message and the same network hint.
            String title = "Подключение к сервис-принтеру";
            String message = "Не удается подключиться к принтеру";
            String helpMessage = "Проверьте, что принтер подключен к локальной сети и сетевые настройки заданы " +
                    "верно (" + deviceSettingsRecord.lanAddress + ":" + deviceSettingsRecord.lanPort + "). " +
                    "Возможно требуется перезагрузить принтер.";

            throw new ClientException(null, title, message, helpMessage);
        }
    }

    /**
     * Returns the single installed print service name. It throws when there are none, and also
     * when there are several, because the user must then pick one.
     */
    public String getPrinterNameIfEmpty() throws ClientException {
        String[] printServicesNames = PrinterOutputStream.getListPrintServicesNames();
        if (printServicesNames.length == 0) {
            throw new ClientException(null,
                    "Неверные настройки", "Не найден ни один принтер",
                    "Сейчас в списке устройств к компьютеру не подключен ни один принтер.");
        }

        if (printServicesNames.length == 1) {
            return printServicesNames[0];
        }

        // Joins the names with ", " and no trailing separator, so services A and B give "Доступные
        // варианты: A, B" as the help text.
        String options = "Доступные варианты: ";
        for (int i = 0; i < printServicesNames.length; i++) {
            if (i > 0) {
                options += ", ";
            }

            options += printServicesNames[i];
        }

        throw new ClientException(null,
                "Неверные настройки", "Укажите наименование принтера", options);
    }

    private OutputStream getTCPOutputStream(String hostname, int port) throws IOException, ClientException {
        logger.info("Connect to printer: " + hostname + ":" + port);
        Socket socket = new Socket();
        // Limits each blocking read to 10 seconds; the connect call below has its own separate
        // 10-second limit.
        socket.setSoTimeout(10 * 1000); // 10 seconds
        socket.connect(new InetSocketAddress(hostname, port), 10 * 1000); // 10 seconds

        if (!socket.isConnected()) {
            String title = "Подключение к сервис-принтеру";
            String message = "Не удалось соединиться с принтером.";
            String helpMessage = "Проверьте, что принтер подключен к локальной сети и сетевые настройки заданы " +
                    "верно (" + hostname + ":" + port + "). " + "Возможно требуется перезагрузить принтер.";

            throw new ClientException(null, title, message, helpMessage);
        }

        // The socket is reachable only through this stream, and closing the stream also closes the
        // socket.
        return socket.getOutputStream();
    }

}
