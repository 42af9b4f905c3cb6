/*
 * CDN list storage: read once when CdnService is built, saved after each successful refresh.
 */
package ru.raldenor.client.crpt.service;

import java.io.IOException;

import ru.raldenor.client.crpt.record.CrptCdnConfig;

public interface CrptConfigService {

    CrptCdnConfig readCdnList() throws IOException;

    void saveCdnList(CrptCdnConfig config) throws IOException;

}
