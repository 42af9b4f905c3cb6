/*
 * Contract for reading and writing framed Buffer messages over a connection, then closing it.
 */
package ru.raldenor.pinpad.sber.stream;

import java.io.IOException;

public interface AbstractSberStream {
    Buffer readBufFromSocket(int timeout) throws IOException;
    void writeBufferToSocket(Buffer buff) throws IOException;
    void close() throws IOException;
}
