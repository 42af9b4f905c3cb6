/*
 * Drives the terminal over a serial port with a control-character handshake. writeCommand builds
 * the same text message as the TCP stream, then sends ENQ and waits for ACK, sends the frame DLE
 * STX message DLE ETX LRC and waits for ACK, and ends with EOT, trying each step up to three
 * times. readCommand runs the receiving side: it answers ENQ with ACK, checks each frame's LRC and
 * answers ACK or NAC, and stops on EOT or repeated silence. The reply it parses sets how long
 * writeCommand must wait before sending, and both methods are synchronized on the instance.
 */
package ru.raldenor.pinpad.eftpos.stream;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.out.EftPosOutCommand;

public class EftPosCOMStream implements EftPosStream {

    protected Logger logger;
    private String terminalId;

    private SerialPort comPort;

    public enum SpecialSymbol {
        /**
         * Byte values of the link control characters used in framing and handshakes.
         */
        ENQ(0x05), ACK(0x06), DLE(0x10), STX(0x02), ETX(0x03), EOT(0x04), NAC(0x15);

        private byte code;
        SpecialSymbol(int code) {
            this.code = (byte) code;
        }
        public byte getCode() {
            return code;
        }
    }

    /**
     * Sets only the logger and terminal id and leaves comPort null; the public constructor is the
     * one that finds and opens a port.
     */
    protected EftPosCOMStream(String terminalId) throws IOException {
        logger = LoggerFactory.getLogger(getClass());
        this.terminalId = terminalId;
    }

    public EftPosCOMStream(String terminalId, String portName) throws IOException {
        this(terminalId);

        // Matches the port by its system name, e.g. COM3; an unknown name leaves comPort null and
        // throws below.
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (portName.equals(port.getSystemPortName())) {
                comPort = port;
                break;
            }
        }

        if (comPort == null) {
            throw new IOException("Порт не доступен: " + portName);
        }

        logger.info("com port: " + comPort);
        if (!comPort.openPort()) {
            throw new IOException("Не удалось открыть порт: " + portName);
        }
        // In jSerialComm timeout mode 0 is non-blocking, so reads return at once, and each read in
        // this class first polls bytesAvailable.
        comPort.setComPortTimeouts(0, 0, 0);
        logger.info("connected");
    }

    @Override
    public void close() throws IOException {
        comPort.closePort();
        logger.info("Close port");
    }

    @Override
    public synchronized void writeCommand(EftPosOutCommand cmd) throws IOException {
        if (System.currentTimeMillis() < nextWriteCommandTime) {
            logger.info("Wait before " + nextWriteCommandTime);
        }

        // Spins until the pause recorded by the last readCommand has passed; the field is static,
        // so the pause spans all instances.
        while (System.currentTimeMillis() < nextWriteCommandTime) {
        }

        // Drains stale bytes so they are not mistaken for the ACK that waitResponse scans for.
        readDataBeforeWriteCommandIfExists();

        logger.info("EFT POS COMMAND >> " + cmd);

        EftPosCommandRecord rec = cmd.process();
        StringBuilder sb = new StringBuilder(rec.commandType + rec.commandId + terminalId);
        // Two uppercase hex digits of the data length in characters, e.g. 12 characters give 0C;
        // cp1251 uses one byte per character, so this equals the byte count.
        sb.append(String.format("%02X", rec.data != null ? rec.data.length() : 0));
        if (rec.data != null)
            sb.append(rec.data);

        logger.info("EFT POS SEND: " + sb.toString());
        byte[] dataBytes = sb.toString().getBytes(Charset.forName("cp1251"));
        // The LRC covers only the message bytes, not the DLE STX and DLE ETX around them.
        byte lrc = calcLRC(dataBytes);

        boolean result;
        int attemptsCount = 0;
        int writeAttempts = 0;
        // Sends ENQ up to three times, waiting about 3 seconds each for ACK; the loop ends on ACK
        // or after the third attempt.
        do {
            writeAttempts++;
            try {
                doWriteCommand(SpecialSymbol.ENQ);
                result = waitResponse(SpecialSymbol.ACK, 3000);
                if (result || (!result && writeAttempts > 2)) break;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        } while (true);

        if (!result) {
            throw new IOException("Не получен ответ от устройства: " + SpecialSymbol.ACK.getCode());
        }

        // Resends the whole frame, up to three times, until the terminal answers ACK, with a fresh
        // 3-second wait per attempt.
        do {
            doWriteCommand(SpecialSymbol.DLE);
            doWriteCommand(SpecialSymbol.STX);
            doWriteCommand(dataBytes);
            doWriteCommand(SpecialSymbol.DLE);
            doWriteCommand(SpecialSymbol.ETX);

            doWriteCommand(lrc, "LRC");
            try {
                result = waitResponse(SpecialSymbol.ACK, 3000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            attemptsCount++;
        } while (!result && attemptsCount < 3);

        if (!result) {
            throw new IOException("Не получен ответ от устройства: " + SpecialSymbol.ACK.getCode() + " (2)");
        }

        // EOT closes the exchange once the frame is acknowledged.
        doWriteCommand(SpecialSymbol.EOT);
    }

    /**
     * Reads and logs whatever is already buffered, then discards it.
     */
    protected void readDataBeforeWriteCommandIfExists() throws IOException {
        if (comPort.bytesAvailable() > 0) {
            logger.info("Some data available before write command.");

            int length = comPort.bytesAvailable();
            byte[] dataBytes = new byte[length];
            int bytesReaded = comPort.readBytes(dataBytes, length);
            logger.info(" << (" + bytesReaded + "): " + convertBytesToHex(dataBytes));
        }
    }

    @Override
    public synchronized EftPosCommandRecord readCommand(int startTimeoutInMillis) throws IOException {

        // commandBytes holds the last valid frame, enqCount shows whether the terminal has opened
        // a session, and attemptsCount counts NAC retries and frame checks together, so three of
        // them in any mix end the exchange.
        List<Byte> commandBytes = null;
        int enqCount = 0;
        int attemptsCount = 0;

        int timeout = startTimeoutInMillis;
        int nextTimeout = 200;
        int startTimeout = 5000;
        int timeoutInsideCommand = 3000;

        // After a frame is accepted, empty waits are counted and never reset, so the third one in
        // total ends the loop; until then late bytes such as EOT can still be read.
        int needToReadAfterEOT = 3;
        int currentNeedToReadAfterEOT = 0;

        do {
            try {
                List<Byte> symbols = waitCommandResponse(timeout, nextTimeout);

                // Silence while no ENQ has been seen returns null at once; this check comes before
                // the other empty cases.
                if (symbols.isEmpty() && enqCount == 0) {
                    return null;
                }

                // Silence after ENQ but before a valid frame: ask again with NAC; continue skips
                // the timeout update, so the same timeout is used again.
                if (symbols.isEmpty() && attemptsCount < 3 && commandBytes == null) {
                    attemptsCount++;
                    doWriteCommand(SpecialSymbol.NAC);
                    continue;
                }

                if (symbols.isEmpty() && attemptsCount >= 3 && commandBytes == null) {
                    doWriteCommand(SpecialSymbol.EOT);
                    return null;
                }

                if (symbols.isEmpty() && commandBytes != null) {
                    currentNeedToReadAfterEOT++;
                    if (currentNeedToReadAfterEOT < needToReadAfterEOT) {
                        continue;
                    }

                    break;
                }

                // ENQ opens the session, and the ACK tells the terminal to send its frame.
                if (symbols.get(0) == SpecialSymbol.ENQ.getCode()) {
                    enqCount++;
                    doWriteCommand(SpecialSymbol.ACK);
                }

                // Frames begin with DLE or STX, and both are handled by the same frame check.
                if (symbols.get(0) == SpecialSymbol.DLE.getCode() ||
                        symbols.get(0) == SpecialSymbol.STX.getCode()) {
                    attemptsCount++;
                    // A valid frame is acknowledged and replaces any earlier one; a bad frame gets
                    // NAC, or on the third attempt EOT and an exit, after which the last valid
                    // frame, if any, is still parsed below.
                    if (isCommandValid(symbols)) {
                        doWriteCommand(SpecialSymbol.ACK);
                        commandBytes = symbols;
                    } else {
                        if (attemptsCount < 3) {
                            doWriteCommand(SpecialSymbol.NAC);
                        } else {
                            doWriteCommand(SpecialSymbol.EOT);
                            break;
                        }
                    }
                }

                // EOT from the terminal ends the exchange, whether or not a frame arrived.
                if (symbols.get(0) == SpecialSymbol.EOT.getCode()) {
                    break;
                }

                // shorter wait once a valid command has been accepted
                timeout = commandBytes != null ? timeoutInsideCommand : startTimeout;

            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        } while (true);

        if (commandBytes == null) {
            return null;
        }

        // Decodes the bytes between STX and the first DLE; the header must be at least 14
        // characters or substring throws StringIndexOutOfBoundsException.
        String commandString = new String(getCommandDataBytes(commandBytes), Charset.forName("cp1251"));
        logger.info("EFT POS RESP: " + commandString.substring(0, 14));
        EftPosCommandRecord command = new EftPosCommandRecord();

        // Layout: 1 character type, 1 character id, 10 characters of terminal id, 2 hex digits of
        // data length, then the data, e.g. length 1A announces 26 characters.
        command.commandType = commandString.substring(0, 1);
        command.commandId = commandString.substring(1, 2);
        command.terminalId = commandString.substring(2, 12);

        int dataLength = Integer.parseInt(commandString.substring(12, 14), 16);
        if (dataLength > 0) {
            // Data is the rest of the string, not cut to the announced length.
            command.data = commandString.substring(14);
            logger.info("EFT POS DATA: " + command.data);
        }

        // The parsed reply sets how long the next writeCommand must wait.
        nextWriteCommandTime = System.currentTimeMillis() + command.getNextOutTimeoutInMillis();
        return command;
    }

    /**
     * Static, so all EftPosCOMStream instances in the JVM share one pause, separate from the TCP
     * stream's field of the same name.
     */
    protected static Long nextWriteCommandTime = System.currentTimeMillis();

    /**
     * The three overloads log the bytes as hex with a label, then write them through
     * writeDataToPort.
     */
    protected void doWriteCommand(SpecialSymbol specialSymbol) throws IOException {
        final byte[] bytes = new byte[]{specialSymbol.getCode()};
        logger.info(" >> " + convertBytesToHex(bytes) + " " + specialSymbol.name());
        writeDataToPort(bytes);
    }

    protected void doWriteCommand(byte code, String comment) throws IOException {
        byte[] bytes = new byte[]{code};
        logger.info(" >> " + convertBytesToHex(bytes) + " " + comment);
        writeDataToPort(bytes);
    }

    protected void doWriteCommand(byte[] bytes) throws IOException {
        logger.info(" >> " + convertBytesToHex(bytes));
        writeDataToPort(bytes);
    }

    protected void writeDataToPort(byte[] bytes) throws IOException {
        comPort.writeBytes(bytes, bytes.length);
    }

    /**
     * Polls in 1 ms steps while no bytes are buffered, so timeout counts idle milliseconds only.
     * It reads all buffered bytes and succeeds if any equals the symbol; otherwise it recurses
     * with the time left, e.g. a NAC arriving after 200 ms leaves 2800 ms for ACK from a 3000 ms
     * start.
     */
    protected boolean waitResponse(SpecialSymbol symbol, int timeout) throws InterruptedException, IOException {
        logger.info("wait " + symbol.name() + ", timeout: " + timeout);

        while (comPort.bytesAvailable() == 0) {
            Thread.sleep(1);
            timeout--;
            if (timeout <= 0) {
                return false;
            }
        }

        byte[] dataBytes = new byte[comPort.bytesAvailable()];
        comPort.readBytes(dataBytes, dataBytes.length);

        for (int i = 0; i < dataBytes.length; i++)
            if (dataBytes[i] == symbol.getCode()) {
                logger.info(" << " + convertBytesToHex(dataBytes) + " " + symbol.name());
                return true;
            }

        logger.info(" << " + convertBytesToHex(dataBytes));
        return waitResponse(symbol, timeout);
    }

    /**
     * Phase one reads byte by byte, dropping anything but ENQ, DLE, STX or EOT, until one arrives
     * or timeout steps run out, which gives an empty list. ENQ and EOT are returned alone. After
     * DLE or STX, phase two gathers bytes until a DLE and an ETX are present with at least one
     * byte, the LRC, after the first ETX, or until timeoutAfterCommand steps pass.
     */
    protected List<Byte> waitCommandResponse(int timeout, int timeoutAfterCommand) throws InterruptedException, IOException {
        logger.info("wait ENQ DLE STX or EOT, timeout: " + timeout);

        List<Byte> symbols = Arrays.asList(
                SpecialSymbol.ENQ.getCode(), SpecialSymbol.DLE.getCode(), SpecialSymbol.STX.getCode(), SpecialSymbol.EOT.getCode()
        );
        List<Byte> inSymbols = new ArrayList<>();

        while (true) {
            if (comPort.bytesAvailable() > 0) {
                byte[] dataBytes = new byte[1];
                comPort.readBytes(dataBytes, 1);

                logger.info(" << " + convertBytesToHex(dataBytes) + " " + getSymbolByCode(dataBytes[0]));
                if (symbols.contains(dataBytes[0])) {
                    inSymbols.add(dataBytes[0]);
                    break;
                }
            }
            // The timeout drops on every pass, including passes that read and drop a non-matching
            // byte.
            Thread.sleep(1);
            timeout--;
            if (timeout <= 0) {
                return inSymbols;
            }
        }

        if (inSymbols.size() == 0) {
            return inSymbols;
        }

        if (inSymbols.contains(SpecialSymbol.ENQ.getCode()) || inSymbols.contains(SpecialSymbol.EOT.getCode())) {
            return inSymbols;
        }

        logger.info("read command, timeout: " + timeoutAfterCommand);
        while (true) {
            if (comPort.bytesAvailable() > 0) {
                int length = comPort.bytesAvailable();
                byte[] dataBytes = new byte[length];
                comPort.readBytes(dataBytes, dataBytes.length);

                logger.info(" << " + convertBytesToHex(dataBytes));
                for (int i = 0; i < length; i ++) {
                    inSymbols.add(dataBytes[i]);
                }

                int dleIndex = inSymbols.indexOf(SpecialSymbol.DLE.getCode());
                int etxIndex = inSymbols.indexOf(SpecialSymbol.ETX.getCode());

                // Uses first occurrences, so the frame counts as complete once any byte follows
                // the first ETX.
                if (dleIndex > -1 && etxIndex > -1 && inSymbols.size() > etxIndex + 1) break;
            }
            Thread.sleep(1);
            timeoutAfterCommand--;
            if (timeoutAfterCommand <= 0) {
                break;
            }
        }

        if (inSymbols.size() > 0 && inSymbols.contains(SpecialSymbol.STX.getCode())) {
            // Drops everything before the first STX, so a frame that arrived as DLE STX is returned
            // starting at STX.
            inSymbols = inSymbols.subList(inSymbols.indexOf(SpecialSymbol.STX.getCode()), inSymbols.size());
        }
        return inSymbols;
    }

    /**
     * Checks in order: the list is not empty, it has STX, DLE and ETX, a byte follows the first
     * ETX, and that byte equals the XOR of the message bytes.
     */
    protected boolean isCommandValid(List<Byte> bytes) {
        if (bytes.isEmpty()) {
            logger.info("command is empty");
            return false;
        }

        if (bytes.indexOf(SpecialSymbol.STX.getCode()) == -1) {
            logger.info("no STX in command");
            return false;
        }

        if (bytes.indexOf(SpecialSymbol.DLE.getCode()) == -1) {
            logger.info("no DLE in command");
            return false;
        }

        int etx = bytes.indexOf(SpecialSymbol.ETX.getCode());
        if (etx == -1) {
            logger.info("no ETX in command");
            return false;
        }

        if (bytes.size() < etx + 1 + 1) {
            logger.info("no LRC in command");
            return false;
        }

        // E.g. message bytes 0x31 0x30 give an LRC of 0x01.
        byte lrc = bytes.get(etx + 1);
        byte lrcCalculated = calcLRC(getCommandDataBytes(bytes));
        if (lrcCalculated != lrc) {
            logger.info("wrong LRC");
            return false;
        }
        return true;
    }

    /**
     * Takes the bytes after the first STX up to the first DLE. The list must start at STX, as
     * waitCommandResponse returns it, so that this DLE is the closing one and not the DLE before
     * STX.
     */
    protected byte[] getCommandDataBytes(List<Byte> commandWithSymbolsBytes) {
        List<Byte> dataBytesList = commandWithSymbolsBytes.subList(
                commandWithSymbolsBytes.indexOf(SpecialSymbol.STX.getCode()) + 1,
                commandWithSymbolsBytes.indexOf(SpecialSymbol.DLE.getCode())
        );
        byte[] dataBytes = new byte[dataBytesList.size()];
        for (int i = 0; i < dataBytesList.size(); i++) {
            dataBytes[i] = dataBytesList.get(i);
        }
        return dataBytes;
    }

    protected String convertBytesToHex(byte[] bytes) {
        StringBuilder hexBytesBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes positive, e.g. -1 becomes ff; single digits
            // get a leading zero.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            hexBytesBuilder.append(hex + " ");
        }

        return hexBytesBuilder.toString();
    }

    /**
     * XOR of all bytes; an empty array gives 0.
     */
    protected byte calcLRC(final byte[] arr) {
        byte lrc = 0;
        for (int i = 0; i < arr.length; i++) {
            lrc ^= arr[i];
        }
        return lrc;
    }

    /**
     * Returns the symbol name for logging, or an empty string for ordinary bytes.
     */
    protected String getSymbolByCode(byte code) {
        for (SpecialSymbol sym : SpecialSymbol.values()) {
            if (sym.getCode() == code) {
                return sym.name();
            }
        }
        return "";
    }

}
