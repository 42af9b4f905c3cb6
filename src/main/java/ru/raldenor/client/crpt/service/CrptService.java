/*
 * Runs one mark check against the CDN hosts and reports most failures as flags on MarkCheckResult.
 * It first makes sure the CDN list is fresh, then asks CdnService for the best host and sends the
 * check through MarkService. When a host fails, the service marks that host's own list item
 * inactive for 15 minutes, so the next pick skips it. A host picked a second time triggers one
 * list refresh; a repeat after that ends with service unavailable.
 */
package ru.raldenor.client.crpt.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.crpt.record.CrptCdnConfigItem;
import ru.raldenor.client.crpt.record.CrptRequestCodeCheckRecord;
import ru.raldenor.client.crpt.record.MarkCheckRequest;
import ru.raldenor.client.crpt.record.MarkCheckResult;
import ru.raldenor.client.crpt.utils.CrptException;
import ru.raldenor.client.crpt.utils.HttpException;
import ru.raldenor.client.crpt.utils.Utils;

public class CrptService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private CdnService cdnService;
    private MarkService markService;
    private RestService restService;

    /**
     * One RestService is shared by both services; building CdnService reads the stored list, so a
     * read failure surfaces here as IOException.
     */
    public CrptService(CrptConfigService configService) throws IOException {
        restService = new RestService();
        cdnService = new CdnService(configService, restService);
        markService = new MarkService(restService);
    }

    public MarkCheckResult checkCode(MarkCheckRequest request) throws CrptException {

        String defToken = request.token;
        // A null isTestEnv counts as false and selects the production address.
        String serverAddress = Boolean.TRUE.equals(request.isTestEnv) ? "https://markirovka.sandbox.crptech.ru" : "https://cdn.crpt.ru";

        try {
            cdnService.refreshListIfNeed(serverAddress, defToken);
        } catch (CrptException e) {
            // A 401 during the refresh means the token was rejected; any other refresh failure is
            // reported as service unavailable.
            if (e.getCode()!=null && e.getCode()==401) {
                MarkCheckResult result = new MarkCheckResult();
                result.isWrongToken = true;
                return result;
            } else {
                MarkCheckResult result = new MarkCheckResult();
                result.isServiceNotAvailable = true;
                return result;
            }
        }

        CrptRequestCodeCheckRecord record = new CrptRequestCodeCheckRecord();
        record.fiscalDriveNumber = request.fnSerialNumber;
        record.codes = new ArrayList<String>();
        for (String mark : request.markList) {
            record.codes.add(mark);
        }

        // refreshCount allows one list refresh per call; wasHosts holds the hosts tried since the
        // last refresh.
        int refreshCount = 0;
        Set<String> wasHosts = new HashSet<String>();
        CrptCdnConfigItem cdnItem;

        while (true) {
            // Throws CrptException on an empty list, which leaves this method as an exception
            // rather than a flag.
            cdnItem = cdnService.getActualCdnHost();
            logger.info("CDN ACTIVE: " + cdnItem.host);
            // A host tried earlier was marked inactive when it failed, so picking it again means
            // no active host is left. Example: A and B both fail and A comes up again, which
            // triggers the single refresh.
            if (wasHosts.contains(cdnItem.host)) {
                if (refreshCount>0) {
                    logger.error("Ни один CDN-адрес ЦРПТ недоступен для проверки марок. Повторите запрос позднее.");
                    MarkCheckResult result = new MarkCheckResult();
                    result.isServiceNotAvailable = true;
                    return result;
                } else {
                    refreshCount++;
                    wasHosts = new HashSet<String>();
                    try {
                        cdnService.refreshCdnList(serverAddress, defToken, false);
                    } catch (CrptException e) {
                        MarkCheckResult result = new MarkCheckResult();
                        result.isServiceNotAvailable = true;
                        return result;
                    }
                }
            }
            wasHosts.add(cdnItem.host);

            try {

                MarkCheckResult result = new MarkCheckResult();
                result.itemList = markService.checkMark(cdnItem.host, defToken, record);
                return result;

            } catch (HttpException e) {
                logger.error(e.getMessage(), e);
                // A 203 code is reported as emergency mode without trying another host.
                if (e.getCode()!=null && e.getCode()==203) {
                    MarkCheckResult result = new MarkCheckResult();
                    result.isEmergency = true;
                    return result;
                }
                // Because cdnItem is the list's own object, this in-memory mark makes the next
                // pick skip the host.
                cdnItem.notActiveTime = Utils.toDateTimeString(Utils.addMinutesToDate(new Date(), 15));
            } catch (CrptException e) {
                // A rejected token would fail on every host, so the method returns at once.
                if (e.getCode()!=null && e.getCode()==401) {
                    MarkCheckResult result = new MarkCheckResult();
                    result.isWrongToken = true;
                    return result;
                }
                cdnItem.notActiveTime = Utils.toDateTimeString(Utils.addMinutesToDate(new Date(), 15));
            }

        }

    }

}
