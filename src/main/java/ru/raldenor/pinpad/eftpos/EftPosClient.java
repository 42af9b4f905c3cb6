/*
 * Runs one exchange with a payment terminal over TCP, a serial port, or a stream passed in. The
 * caller sends the operation with doMainCommand, then runs run, which reads terminal records in a
 * loop and matches each one to a reply object from a fixed list by type and id. Each matched reply
 * fills one shared result map; handler.onProgress receives intermediate states. If the terminal
 * asks for a login, the client logs in and then resends the stored main command. Each path that
 * leaves the loop through a break or an IOException reports once through onDone, and the stream is
 * closed afterwards.
 */
package ru.raldenor.pinpad.eftpos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.pinpad.eftpos.in.EftPosAuthResponseCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosConsoleMessageCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosErrorInCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosHoldResponseCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosInCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosInitialRequireLoginCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosInitialResponseCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosLoginResponseCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosNoPrevTransactionResponseCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosOnlineAuthRequiredResponseCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosPinRequiredResponseCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosPrintLineCommand;
import ru.raldenor.pinpad.eftpos.in.EftPosFinalizeDayResponseCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosLoginCommand;
import ru.raldenor.pinpad.eftpos.out.EftPosOutCommand;
import ru.raldenor.pinpad.eftpos.stream.EftPosCOMStream;
import ru.raldenor.pinpad.eftpos.stream.EftPosStream;
import ru.raldenor.pinpad.eftpos.stream.EftPosTCPStream;

public class EftPosClient implements Runnable {
    /**
     * Transport chosen by the constructor; run closes it when the exchange ends.
     */
    private EftPosStream stream;
    private EftPosHandler handler;
    /**
     * Last command given to doMainCommand; it is resent after a login reply and passed to every
     * matched reply object.
     */
    private EftPosOutCommand mainCommand;
    /**
     * One reply object per known message kind, reused for every record that matches it.
     */
    private List<EftPosInCommand> inCommandList;

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public EftPosClient(String terminalId, String host, int port, EftPosHandler handler) throws IOException {
        super();
        this.handler = handler;
        stream = new EftPosTCPStream(host, port, terminalId);
        inCommandList = initInCommands();
    }

    public EftPosClient(String portName, String terminalId, EftPosHandler handler) throws IOException {
        super();
        this.handler = handler;
        stream = new EftPosCOMStream(portName, terminalId);
        inCommandList = initInCommands();
    }

    /**
     * Uses the given stream as it is, without opening a transport of its own.
     */
    public EftPosClient(String terminalId, EftPosStream stream, EftPosHandler handler) throws IOException {
        super();
        this.handler = handler;
        this.stream = stream;
        inCommandList = initInCommands();
    }

    /**
     * Stores the command before writing it so that a login round trip can send it again.
     */
    public void doMainCommand(EftPosOutCommand command) throws IOException {
        mainCommand = command;
        doCommand(command);
    }

    private void doCommand(EftPosOutCommand command) throws IOException {
        stream.writeCommand(command);
    }

    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void run() {
        // The first read waits 10 seconds; replies that return a positive next timeout change this
        // for later reads.
        int timeout = 10000;
        // One map collects data from every reply, so keys set earlier, such as SUCCESS, are still
        // there when later replies or the timeout branch read them.
        Map<String, Object> result = new HashMap<>();
        try {
            EftPosInCommand command;
            while (true) {
                EftPosCommandRecord record = stream.readCommand(timeout);
                if (record != null) {
                    command = getInCommand(record);
                    logger.info("EFT POS COMMAND << " + command);
                    // A login request gets a login command; a login reply resends the main command
                    // unless that command is itself a login, so a login started as the main
                    // operation is not sent twice.
                    if (command instanceof EftPosInitialRequireLoginCommand)
                        doCommand(new EftPosLoginCommand(false));
                    else if (command instanceof EftPosLoginResponseCommand && mainCommand != null && !(mainCommand instanceof EftPosLoginCommand))
                        doMainCommand(mainCommand);
                    else if (command == null) {
                        // A type and id pair with no matching reply object ends the exchange as a
                        // failure, with the raw record text in the message.
                        result.put(EftPosHandler.SUCCESS, false);
                        result.put(EftPosHandler.ERROR_CODE, null);
                        result.put(EftPosHandler.ERROR_MESSAGE, "Неизвестный ответ от терминала: " + record.commandType + "," + record.commandId + ": " + record.data);
                        handler.onDone(result);
                        break;
                    } else if (command.process(record, result)) {
                        // When process returns true the reply is final: the filled map is
                        // delivered and the loop ends.
                        handler.onDone(result);
                        break;
                    } else {
                        // Intermediate reply: a positive next timeout replaces the current wait (a
                        // reply giving 15000 makes the next read wait 15 seconds), while zero or
                        // less keeps the previous value.
                        handler.onProgress(result);
                        if (command.getNextWaitTimeoutInMillis() > 0) {
                            timeout = command.getNextWaitTimeoutInMillis();
                            logger.info("EFT POS TIMEOUT: " + timeout);
                        }
                    }
                } else {
                    // No answer in time: a successful operation may still be finished, otherwise the connection is lost
                    logger.warn("EFT POS COMMAND NOT RECEIVED (TIMEOUT)");
                    // Boolean.TRUE.equals is false for a missing or null entry, so only an earlier
                    // explicit success is treated as finished.
                    if (Boolean.TRUE.equals(result.get(EftPosHandler.SUCCESS))) {
                        result.put(EftPosHandler.WARNING_MESSAGE, "Слип терминала возможно получен не полностью. Сделайте копию чека из истории оплат.");
                        handler.onDone(result);
                    } else
                        throw new IOException("Не удалось получить ответ от терминала, соединение прервано");
                    break;
                }
            }
        } catch (IOException ex) {
            // Catches every IOException, including the one thrown on timeout; SUCCESS is set to
            // false even if a reply had set it to true.
            logger.error(ex.getMessage(), ex);
            result.put(EftPosHandler.SUCCESS, false);
            result.put(EftPosHandler.ERROR_CODE, null);
            result.put(EftPosHandler.ERROR_MESSAGE, ex.getMessage());
            handler.onDone(result);
        }
        try {
            // Runs after every loop exit and after the IOException handler, so the stream is
            // closed in both cases.
            close();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * getInCommand returns the first entry whose type and id match, so this order decides which
     * one wins if two entries share a pair.
     */
    private List<EftPosInCommand> initInCommands() {
        List<EftPosInCommand> list = new ArrayList<>();

        list.add(new EftPosAuthResponseCommand());
        list.add(new EftPosConsoleMessageCommand());
        list.add(new EftPosErrorInCommand());
        list.add(new EftPosHoldResponseCommand());
        list.add(new EftPosInitialRequireLoginCommand());
        list.add(new EftPosInitialResponseCommand());
        list.add(new EftPosLoginResponseCommand());
        list.add(new EftPosNoPrevTransactionResponseCommand());
        list.add(new EftPosOnlineAuthRequiredResponseCommand());
        list.add(new EftPosPinRequiredResponseCommand());
        list.add(new EftPosPrintLineCommand());
        list.add(new EftPosFinalizeDayResponseCommand());

        return list;
    }

    /**
     * Sets the current main command on the shared reply object before returning it, so process
     * sees the operation it is answering; returns null when nothing matches.
     */
    private EftPosInCommand getInCommand(EftPosCommandRecord record) {
        for (EftPosInCommand command : inCommandList)
            if (command.getCommandType().equals(record.commandType) && command.getCommandId().equals(record.commandId)) {
                command.setMainCommand(mainCommand);
                return command;
            }
        return null;
    }
}
