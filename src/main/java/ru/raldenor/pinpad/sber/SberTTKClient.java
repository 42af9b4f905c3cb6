package ru.raldenor.pinpad.sber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.pinpad.sber.command.AbstractCommand;
import ru.raldenor.pinpad.sber.in.AbstractSberInCommand;
import ru.raldenor.pinpad.sber.in.CancelSberInCommand;
import ru.raldenor.pinpad.sber.in.InfoSberInCommand;
import ru.raldenor.pinpad.sber.in.PurchaseSberInCommand;
import ru.raldenor.pinpad.sber.in.RefundSberInCommand;
import ru.raldenor.pinpad.sber.in.ServiceSberInCommand;
import ru.raldenor.pinpad.sber.stream.AbstractSberStream;
import ru.raldenor.pinpad.sber.stream.Buffer;
import ru.raldenor.pinpad.sber.stream.MessageTypes;
import ru.raldenor.pinpad.sber.stream.SberTCPStream;
import ru.raldenor.pinpad.sber.tlv.Tag;
import ru.raldenor.pinpad.sber.tlv.TlvItem;

/**
 * Drives one exchange with the terminal: doMainCommand sends the request, run reads the answer
 * frames until one of the in/ commands says the operation is over, reports it through onDone
 * exactly once and closes the stream, so an instance serves a single session.
 */
public class SberTTKClient implements Runnable {
    /**
     * Wait for the first answer: the terminal answers only after the card and PIN are in.
     */
    private static final int FIRST_WAIT_MILLIS = 150000;

    private final String ecr;
    private final AbstractSberStream stream;
    private final SberPosHandler handler;
    private final List<AbstractSberInCommand> inCommandList;
    private AbstractCommand mainCommand;

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Connects at once; a failed connect throws (ConnectException when the terminal refuses).
     */
    public SberTTKClient(String ecr, String host, Integer port, SberPosHandler handler) throws IOException {
        this.ecr = ecr;
        this.handler = handler;
        this.stream = new SberTCPStream(host, port);
        this.inCommandList = initInCommands();
    }

    public void doMainCommand(AbstractCommand command, int requestId) throws IOException {
        command.setRequestId(requestId);
        mainCommand = command;
        logger.info("SBER COMMAND >> " + command.getClass().getSimpleName() + ", ECR " + ecr + ", request " + requestId);
        stream.writeBufferToSocket(new Buffer(MessageTypes.CLIENT_REQUEST, command.getList()));
    }

    public void close() {
        try {
            stream.close();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void run() {
        int timeout = FIRST_WAIT_MILLIS;
        // One map is shared by every callback; frames add their fields to it.
        Map<String, Object> result = new HashMap<>();
        try {
            while (true) {
                Buffer buff = stream.readBufFromSocket(timeout);
                if (buff == null) {
                    // No answer in time: a finished operation is still reported, otherwise the connection is lost
                    logger.warn("SBER ANSWER NOT RECEIVED (TIMEOUT)");
                    if (Boolean.TRUE.equals(result.get(SberPosHandler.SUCCESS))) {
                        result.put(SberPosHandler.WARNING_MESSAGE, "Слип терминала возможно получен не полностью. Сделайте копию чека из истории оплат.");
                        handler.onDone(result);
                        break;
                    }
                    throw new IOException("Не удалось получить ответ от терминала, соединение прервано");
                }
                if (!isAnswerToMainCommand(buff.tagContainer))
                    continue;

                String mid = getMid(buff.tagContainer);
                TlvItem tid = AbstractSberInCommand.getTlvItem(buff.tagContainer, Tag.TAG_TTK_TERMINAL_ID);
                if (tid != null)
                    result.put(SberPosHandler.TERMINAL_ID, tid.getValueStr());

                AbstractSberInCommand command = getInCommand(mid);
                logger.info("SBER ANSWER << " + mid + ": " + command);
                if (command == null) {
                    result.put(SberPosHandler.SUCCESS, false);
                    result.put(SberPosHandler.ERROR_CODE, null);
                    result.put(SberPosHandler.ERROR_MESSAGE, "Неизвестный ответ от терминала: " + mid);
                    handler.onDone(result);
                    break;
                } else if (command.process(buff.tagContainer, result)) {
                    handler.onDone(result);
                    break;
                } else {
                    handler.onProgress(result);
                    if (command.getNextWaitTimeoutInMillis() > 0)
                        timeout = command.getNextWaitTimeoutInMillis();
                }
            }
        } catch (Exception ex) {
            // I/O failures and malformed frames end the session as a failure with the exception text.
            logger.error(ex.getMessage(), ex);
            result.put(SberPosHandler.SUCCESS, false);
            result.put(SberPosHandler.ERROR_CODE, null);
            result.put(SberPosHandler.ERROR_MESSAGE, ex.getMessage());
            handler.onDone(result);
        }
        close();
    }

    private List<AbstractSberInCommand> initInCommands() {
        List<AbstractSberInCommand> list = new ArrayList<>();
        list.add(new PurchaseSberInCommand());
        list.add(new RefundSberInCommand());
        list.add(new CancelSberInCommand());
        list.add(new ServiceSberInCommand());
        list.add(new InfoSberInCommand());
        return list;
    }

    private AbstractSberInCommand getInCommand(String mid) {
        for (AbstractSberInCommand command : inCommandList)
            if (command.getCommandId().equals(mid))
                return command;
        return null;
    }

    /**
     * The answer's message id: the server tag, or the client tag when the terminal echoes that.
     */
    private static String getMid(List<TlvItem> context) {
        TlvItem tlv = AbstractSberInCommand.getTlvItem(context, Tag.TAG_TTK_SERVER_MID);
        if (tlv == null)
            tlv = AbstractSberInCommand.getTlvItem(context, Tag.TAG_TTK_CLIENT_MID);
        return tlv == null ? "" : tlv.getValueStr();
    }

    /**
     * A frame that carries an ERN other than the request's belongs to another exchange and is
     * skipped; a frame without one is taken.
     */
    private boolean isAnswerToMainCommand(List<TlvItem> context) {
        TlvItem answerErn = AbstractSberInCommand.getTlvItem(context, Tag.TAG_TTK_SERVER_ERN);
        TlvItem requestErn = mainCommand == null ? null : AbstractSberInCommand.getTlvItem(mainCommand.getList(), Tag.TAG_TTK_CLIENT_ERN);
        if (answerErn == null || requestErn == null || answerErn.getValueStr().equals(requestErn.getValueStr()))
            return true;
        logger.warn("SBER ANSWER SKIPPED, ERN " + answerErn.getValueStr() + " is not " + requestErn.getValueStr());
        return false;
    }
}
