/*
 * Holds a single contact string, email or phone, for a client.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("unused")
public class ClientInfoServiceRecord {
    public String emailOrPhone;

}
