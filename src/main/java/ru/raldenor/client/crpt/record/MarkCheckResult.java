/*
 * What checkCode returns: either itemList is set, or exactly one flag is set to give the reason
 * the check failed.
 */
package ru.raldenor.client.crpt.record;

import java.util.List;

public class MarkCheckResult {

    public List<MarkCheckResultItem> itemList;
    public boolean isEmergency = false;
    public boolean isTimeout = false;
    public boolean isWrongToken = false;
    public boolean isServiceNotAvailable = false;
}
