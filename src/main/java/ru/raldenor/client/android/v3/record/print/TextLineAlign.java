/*
 * Horizontal placement of a print line. The text constructors of TextLineRecord default to LEFT.
 */
package ru.raldenor.client.android.v3.record.print;

public enum TextLineAlign {

    LEFT, RIGHT, CENTER

}
