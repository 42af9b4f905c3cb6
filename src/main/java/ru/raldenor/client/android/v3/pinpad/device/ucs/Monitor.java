/*
 * Implements the Watchdog callbacks. Each pass call is written to the log at info level,
 * GetLastExtAddress returns null and TestSaleCard does nothing.
 */
package ru.raldenor.client.android.v3.pinpad.device.ucs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltano.mm.service.Watchdog;

public class Monitor implements Watchdog {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void pass(Object operation, int stage, String data) {
        // operation.toString() is called directly, so a null operation throws
        // NullPointerException. A null data value is concatenated as the text "null".
        logger.info("MONITOR: " + operation.toString() + "/" + stage + "/" + data);
    }

    @Override
    public String GetLastExtAddress() {
        return null;
    }

    @Override
    public void TestSaleCard(String params) {

    }
}
