package ru.raldenor.client.android.v3.checkprinter.record;

/**
 * response from check marking
 * <pre>
 * {
 *  "status": "CORRECT/NOT_CORRECT/NOT_CHECKED",
 *  "message": "what we write if anything wrong"
 * }
 * </pre>
 */
public class CheckMarkResponse {
    /**
     * Null until set; the Javadoc values map to CheckMarkStatus by name.
     */
    public CheckMarkStatus status;
    public String message;
}
