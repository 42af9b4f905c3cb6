/*
 * Keeps the list of CDN hosts used for mark checks and picks which host to call. The list is
 * loaded from CrptConfigService when the service is built. A refresh fetches host names from the
 * main server, times a health check on each host, and saves the new list only if at least one host
 * answered. getActualCdnHost returns the list's own item objects, so a caller that sets
 * notActiveTime on one changes later picks. A 401 from any request is passed up rather than
 * swallowed, so a rejected token stops a refresh at once.
 */
package ru.raldenor.client.crpt.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.crpt.record.CrptCdnConfig;
import ru.raldenor.client.crpt.record.CrptCdnConfigItem;
import ru.raldenor.client.crpt.record.CrptResponseCdnCheckRecord;
import ru.raldenor.client.crpt.record.CrptResponseCdnList;
import ru.raldenor.client.crpt.record.CrptResponseHostRecord;
import ru.raldenor.client.crpt.utils.CrptException;
import ru.raldenor.client.crpt.utils.HttpException;
import ru.raldenor.client.crpt.utils.Utils;

public class CdnService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Replaced as a whole after a successful refresh, never merged, so hosts that failed the
     * latest check drop out.
     */
    private CrptCdnConfig cdnConfig;
    private CrptConfigService configService;
    private RestService restService;

    public CdnService(CrptConfigService configService, RestService restService) throws IOException {

        this.configService = configService;
        this.restService = restService;

        // A missing stored list becomes an empty one, so the first refreshListIfNeed call treats
        // it as needing an update and requires success.
        CrptCdnConfig config = configService.readCdnList();
        if (config == null) {
            config = newCrptCdnConfig();
        }
        logger.info("Используем CDN-площадки из конфига: " + (config.lastUpdateTime != null ? config.lastUpdateTime : "нет"));
        for (CrptCdnConfigItem configItem : config.itemList) {
            logger.info("CDN ЦРПТ: " + configItem.host + ", " + configItem.latency + "мс.");
        }
        this.cdnConfig = config;
    }

    private CrptCdnConfig newCrptCdnConfig() {

        CrptCdnConfig config = new CrptCdnConfig();
        config.itemList = new ArrayList<CrptCdnConfigItem>();
        return config;
    }

    /**
     * Picks the active host with the lowest latency; a host is inactive while its notActiveTime is
     * still in the future, and on equal latency the earlier item wins. Example: A at 120 ms and
     * active, B at 80 ms and inactive for ten more minutes, C at 150 ms with no notActiveTime
     * gives A.
     */
    public CrptCdnConfigItem getActualCdnHost() throws CrptException {

        // An empty or absent list cannot yield a host, so the caller gets an exception rather than
        // null.
        if (cdnConfig==null || cdnConfig.itemList==null || cdnConfig.itemList.isEmpty()) {
            throw new CrptException(null, "Нет ни одного доступного CDN-адреса ЦРПТ для проверки марок. Повторите запрос позднее.");
        }
        CrptCdnConfigItem bestItem = null;
        for (CrptCdnConfigItem cdnConfigItem : cdnConfig.itemList) {
            if (cdnConfigItem.notActiveTime!=null) {
                Date neDate = Utils.parseDateTime(cdnConfigItem.notActiveTime);
                if (neDate.after(new Date())) continue;
            }
            if (bestItem==null || bestItem.latency>cdnConfigItem.latency) {
                bestItem = cdnConfigItem;
            }
        }
        if (bestItem!=null) return bestItem;

        // все площадки неактивны: берём ту, что освободится раньше всех
        Date inactiveDate = null;
        CrptCdnConfigItem inactiveItem = null;

        for (CrptCdnConfigItem cdnConfigItem : cdnConfig.itemList) {
            if (cdnConfigItem.notActiveTime!=null) {
                Date neDate = Utils.parseDateTime(cdnConfigItem.notActiveTime);
                // Only a strictly earlier date replaces the pick, so on equal times the earlier
                // item in the list wins. Example: A free again in ten minutes and B in five gives
                // B.
                if (inactiveDate!=null && !inactiveDate.after(neDate)) continue;
                inactiveDate = neDate;
                inactiveItem = cdnConfigItem;
            }
        }
        if (inactiveItem==null) {
            throw new CrptException(null, "Нет ни одного доступного CDN-адреса ЦРПТ. Повторите запрос позднее.");
        }
        return inactiveItem;
    }

    /**
     * Refreshes when the list is empty or the last refresh is at least 360 minutes old. Example:
     * an update five hours ago returns at once; one seven hours ago triggers a refresh. A failed
     * refresh throws only in the empty case, so a stale but usable list survives it. A non-empty
     * list with no lastUpdateTime is refreshed on every call.
     */
    public void refreshListIfNeed(String serverAddress, String defToken) throws CrptException {

        boolean needUpdate = cdnConfig==null || cdnConfig.itemList==null || cdnConfig.itemList.size()==0;
        if (!needUpdate && cdnConfig.lastUpdateTime!=null) {
            Date lastUpdate = Utils.parseDateTime(cdnConfig.lastUpdateTime, false);
            if (Utils.addMinutesToDate(lastUpdate, 6*60).after(new Date())) return;
        }
        refreshCdnList(serverAddress, defToken, needUpdate);
    }

    /**
     * Builds a new list from scratch by fetching host names and health-checking each one in order.
     * The flag only decides whether a failed fetch of the names throws; when it is false, the
     * failure is logged and the current list stays in place.
     */
    public void refreshCdnList(String serverAddress, String defToken, boolean needExceptionIfNoCdnList) throws CrptException {

        logger.info("Проверяем список CDN-площадок");

        List<CrptResponseHostRecord> hostList = getCdnList(serverAddress, defToken, needExceptionIfNoCdnList);

        if (hostList.size()>0) {
            CrptCdnConfig newConfig = newCrptCdnConfig();
            // Stamped before the health checks run, so it marks the start of this refresh.
            newConfig.lastUpdateTime = Utils.toDateTimeString(new Date());
            for (CrptResponseHostRecord host : hostList) {
                try {
                    CrptCdnConfigItem newItem = checkCdn(host.host, defToken);
                    if (newItem!=null) {
                        newConfig.itemList.add(newItem);
                        logger.info("CDN ЦРПТ: " + newItem.host + ", " + newItem.latency + "мс.");
                    }
                } catch (CrptException e) {
                    // A 401 aborts the whole refresh and keeps the old list; any other failure
                    // just leaves this host out.
                    if (e.getCode()!=null && e.getCode()==401) {
                        throw e;
                    }
                }
            }
            if (newConfig.itemList.size()>0) {
                logger.info("Сохраняем информацию о CDN-площадках ЦРПТ в конфиг");
                try {
                    // Saved before being swapped in, so a failed save leaves the in-memory list
                    // unchanged and is reported as a CrptException.
                    configService.saveCdnList(newConfig);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    throw new CrptException(null, "Невозможно сохранить данные для проверки марок ЦРПТ, возможно закончилось место на диске.");
                }
                cdnConfig = newConfig;
            } else {
                logger.warn("Не удалось получить хотя бы одну рабочую CDN-площадку ЦРПТ");
            }
        } else {
            logger.warn("Не удалось получить список CDN-площадок ЦРПТ");
        }


    }

    /**
     * Sends the same request at most twice. On the first try, a 401 is thrown at once and other
     * failures are only logged. A failure on the second try throws only when
     * needExceptionIfNoCdnList is set; otherwise an empty list is returned, which refreshCdnList
     * treats as nothing to update.
     */
    private List<CrptResponseHostRecord> getCdnList(String serverAddress, String defToken, boolean needExceptionIfNoCdnList) throws CrptException {

        try {
            return restService.makeRequest(serverAddress + "/api/v4/true-api/cdn/info",
                    defToken, null, new TypeReference<CrptResponseCdnList>() {}).hosts;
        } catch (IOException | HttpException e) {
            logger.error(e.getMessage(), e);
        } catch (CrptException e) {
            logger.error(e.getMessage(), e);
            if (e.getCode()!=null && e.getCode()==401) {
                throw e;
            }
        }

        try {
            return restService.makeRequest(serverAddress + "/api/v4/true-api/cdn/info",
                    defToken, null, new TypeReference<CrptResponseCdnList>() {}).hosts;
        } catch (IOException | HttpException e) {
            logger.error(e.getMessage(), e);
            if (needExceptionIfNoCdnList) {
                // ошибка возвращается, только если флаг needExceptionIfNoCdnList установлен в true
                throw new CrptException(null, "Не удалось запросить список CDN-площадок сервиса Честный знак. Проблемы со связью.");
            }
        } catch (CrptException e) {
            logger.error(e.getMessage(), e);
            if (needExceptionIfNoCdnList) {
                throw e;
            }
        }

        return new ArrayList<CrptResponseHostRecord>();
    }

    /**
     * Builds a fresh item from one timed request. Latency is the wall-clock milliseconds around
     * the call, so it includes network delay, while avgTimeMs comes from the response. Returns
     * null on failure so the host is skipped, except that a 401 is thrown.
     */
    private CrptCdnConfigItem checkCdn(String serverHost, String defToken) throws CrptException {

        try {
            CrptCdnConfigItem newItem = new CrptCdnConfigItem();
            newItem.host = serverHost;
            newItem.notActiveTime = null;

            long startTime = System.currentTimeMillis();
            CrptResponseCdnCheckRecord healthInfo = restService.makeRequest(serverHost + "/api/v4/true-api/cdn/health/check",
                    defToken, null, new TypeReference<CrptResponseCdnCheckRecord>() {});
            newItem.latency = System.currentTimeMillis() - startTime;
            newItem.avgTimeMs = healthInfo.avgTimeMs;

            return newItem;
        } catch (IOException | HttpException e) {
            logger.error(e.getMessage(), e);
        } catch (CrptException e) {
            logger.error(e.getMessage(), e);
            if (e.getCode()!=null && e.getCode()==401) {
                throw e;
            }
        }

        return null;
    }

}
