/*
 * Tracks one command's request, response, status, type and any ClientException. isSuccess and
 * isCompleted both start false until they are updated.
 */
package ru.raldenor.client.android.v3.record;

import ru.raldenor.client.android.v3.main.ClientException;

public class QueueCommand {

    public String guid;
    public String action;
    public Object request;
    public Object response;
    public Boolean isSuccess = false;
    public Boolean isCompleted = false;
    public String status;
    public String type;
    public ClientException exception;
}
