/*
 * Turns a message type into its control byte and a frame size into two big-endian bytes, in the
 * form Buffer.makeFrame writes them.
 */
package ru.raldenor.pinpad.sber.stream;

public class Serializer {

    public static byte serializeControlChar(MessageTypes messageType) {
        byte b;
        switch(messageType) {
            case CLIENT_REQUEST:
                b = (byte)0x96;
                break;
            case SERVER_ANSWER:
                b = (byte)0x97;
                break;
            default:
            // UNKNOWN and any other value become 0.
            case UNKNOWN:
                b = 0;
                break;
        }
        return b;
    }


    public static byte[] serializeFrameSize(int bufSize) {
        // Only the low 16 bits are kept: 300 becomes 0x01 0x2C.
        return new byte[]{((byte)((bufSize >> 8) & 0xFF)), (byte)(bufSize & 0xFF)};
    }

}
