/*
 * Keeps the device service and the configuration service received at construction, along with a
 * class logger; neither field is reassigned after the constructor.
 */
package ru.raldenor.client.android.v3.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteCheckPrintService {
    /** Логгер */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    private DeviceService deviceService;
    private ConfigService configService;

    public RemoteCheckPrintService(DeviceService deviceService, ConfigService configService) {
        super();
        this.deviceService = deviceService;
        this.configService = configService;
    }

    public void processLoadChecksForPrint() throws Exception {
    }
}
