/*
 * Text lines to print, with header and cut flags that both start as false.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import java.util.List;

public class PrintRecord {
    public List<String> lineList;
    public Boolean needHeader = false;
    public Boolean needCut = false;
}
