/*
 * Reply for one command, carrying its guid, a success flag, an untyped data payload, error texts
 * and a status.
 */
package ru.raldenor.client.android.v3.record;

public class Result {

    public String commandGuid;
    public Boolean isSuccess = false;
    /**
     * Defaults to true, so a Result counts as completed unless commandCompleted is set to false.
     */
    public Boolean commandCompleted = true;

    public Object data;

    public String errorCode;
    public String errorMessage;
    public String errorTitle;
    public String errorHelpText;
    public String forceButton;

    public String commandStatus;

    /**
     * The argument replaces the false default, so passing null leaves isSuccess null.
     */
    public Result(Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

}
