/*
 * Stand-in for the io.usb PPP-over-USB link's status (io.usb.ppp.PppStatus), which no registry
 * serves.
 */
package io.usb.ppp;

public class PppStatus {
    /** The far side's address on the last link that carried a connection. */
    public static volatile String lastExtAddress;
}
