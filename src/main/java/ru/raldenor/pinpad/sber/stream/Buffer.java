/*
 * Holds one framed message: a message kind, a protocol version byte and a list of TLV items. The
 * byte-array constructor parses a received frame, and makeFrame does the reverse for sending.
 * deserializeTTKLength reads the two-byte length prefix that both directions share.
 */
package ru.raldenor.pinpad.sber.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.raldenor.pinpad.sber.tlv.TlvItem;

public class Buffer{
    private MessageTypes messageType = MessageTypes.UNKNOWN;
    /**
     * Version byte used by frames built with the list constructor; a parsed frame overwrites it
     * with its own byte 3.
     */
    private byte protocolVersion = (byte)0xF2;
    public List<TlvItem> tagContainer = new ArrayList<>();

    public Buffer(MessageTypes buffType, List<TlvItem> tagContainer) {
        this.messageType = buffType;
        this.tagContainer = tagContainer;
    }

    /**
     * Expects the whole frame including its two-byte length prefix: byte 2 is the control char,
     * byte 3 the version, and the TLVs start at byte 4. A frame of four bytes or fewer keeps the
     * defaults and an empty item list.
     */
    public Buffer(byte bufData[]) {
        if (bufData.length > 4) {
            // Control bytes other than 0x96 and 0x97 leave the type UNKNOWN.
            switch(bufData[2]) {
                case (byte) 0x97:
                    messageType = MessageTypes.SERVER_ANSWER;
                    break;
                case (byte) 0x96:
                    messageType = MessageTypes.CLIENT_REQUEST;
                    break;
                default:
                    break;
            }
            protocolVersion = bufData[3];
            tagContainer = TlvItem.parseBinaryBuffer(Arrays.copyOfRange(bufData, 4, bufData.length));
        }
    }

    byte[] makeFrame() {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        try {
            byte[] data;

            for (TlvItem ti: this.tagContainer) {
                buff.write(ti.getFullTLV());
            }
            data = buff.toByteArray();
            buff.reset();

            // The size counts the control char and version byte but not the two size bytes
            // themselves, so 10 bytes of TLV give a prefix of 00 0C.
            buff.write(Serializer.serializeFrameSize(data.length + 2));
            buff.write(Serializer.serializeControlChar(this.messageType));
            buff.write(protocolVersion);
            buff.write(data);

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return buff.toByteArray();
    }


    /**
     * Reads the first two bytes as a big-endian short, so 0x01 0x2C gives 300. Values above 0x7FFF
     * come out negative, which is why the caller masks with 0xFFFF.
     */
    static short deserializeTTKLength(byte ttkLength[]) {
        ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
        bb.put(ttkLength, 0, Short.BYTES);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.flip();
        return bb.getShort();
    }
}
