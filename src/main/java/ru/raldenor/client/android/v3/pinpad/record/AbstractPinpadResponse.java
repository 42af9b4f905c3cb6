/*
 * Base for the pinpad response records, holding a boxed success flag that stays null until it is
 * set.
 */
package ru.raldenor.client.android.v3.pinpad.record;

public class AbstractPinpadResponse {

    public Boolean success;

}
