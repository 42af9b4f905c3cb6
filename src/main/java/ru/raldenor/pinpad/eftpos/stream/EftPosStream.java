/*
 * Transport contract: readCommand returns a parsed record or null, writeCommand serialises an
 * outgoing command, and close releases the connection.
 */
package ru.raldenor.pinpad.eftpos.stream;

import java.io.IOException;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.out.EftPosOutCommand;

public interface EftPosStream {
    EftPosCommandRecord readCommand(int timeout) throws IOException;

    void writeCommand(EftPosOutCommand cmd) throws IOException;

    void close() throws IOException;
}
