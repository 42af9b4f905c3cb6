/*
 * Not derived from CommonServiceRecord; its type field defaults to "getRegistrationInfo".
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("unused")
public class RegistrationInfoServiceRecord {
    public String type = "getRegistrationInfo";
}
