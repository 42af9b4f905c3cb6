/*
 * Checked exception that carries a code, a title and an optional help text alongside the message,
 * which holds the detail text. The shorter constructors chain down: a detail text alone gets code
 * "0" and the default title. helpText stays null unless the four-argument form is used, and
 * forceText is set only through its setter.
 */
package ru.raldenor.client.android.v3.main;

public class ClientException extends Exception {
    private String code;
    private String title;
    private String helpText;
    private String forceText;

    public ClientException(String detailText) {
        this("0", detailText);
    }

    public ClientException(String code, String detailText) {
        this(code, "Ошибка", detailText);
    }

    public ClientException(String code, String title, String detailText) {
        super(detailText);
        this.code = code;
        this.title = title;
    }

    public ClientException(String code, String title, String detailText, String helpText) {
        super(detailText);
        this.code = code;
        this.title = title;
        this.helpText = helpText;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getHelpText() {
        return helpText;
    }

    public String getForceText() {
        return forceText;
    }

    public void setForceText(String forceText) {
        this.forceText = forceText;
    }
}
