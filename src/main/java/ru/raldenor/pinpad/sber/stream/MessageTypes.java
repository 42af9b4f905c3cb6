/*
 * Direction of a frame, mapped to control bytes by Serializer.
 */
package ru.raldenor.pinpad.sber.stream;

public enum MessageTypes {
    CLIENT_REQUEST,
    SERVER_ANSWER,
    UNKNOWN
}
