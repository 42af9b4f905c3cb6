/*
 * Checks marking codes against the remote "/api/v4/true-api/codes/check" endpoint and turns the
 * reply into one verdict per code for display. checkMark sends the request through the injected
 * RestService, then the list overload of processMarkCheck walks the returned codes and delegates
 * each one to the single-code overload. That overload applies a fixed chain of checks where the
 * first failing check decides the message and help text. The ogvsNames map is filled once in the
 * constructor and is only read when building the text for blocked codes.
 */
package ru.raldenor.client.crpt.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.crpt.record.CrptRequestCodeCheckRecord;
import ru.raldenor.client.crpt.record.CrptResponseCodeCheckItemRecord;
import ru.raldenor.client.crpt.record.CrptResponseCodeCheckRecord;
import ru.raldenor.client.crpt.record.MarkCheckResultItem;
import ru.raldenor.client.crpt.utils.CrptException;
import ru.raldenor.client.crpt.utils.HttpException;
import ru.raldenor.client.crpt.utils.MrcUtils;
import ru.raldenor.client.crpt.utils.Utils;

/**
 * Сервис для проверки маркировок
 */
public class MarkService {
    /**
     * Logger is per instance; each failure in checkMark is logged here before being propagated.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private RestService restService;
    private Map<String, String> ogvsNames;

    /**
     * The ogvsNames table is built once per service and never changed afterwards, so lookups from
     * processMarkCheck see a fixed set of seven codes.
     */
    public MarkService(RestService restService) {
        this.restService = restService;
        ogvsNames = new HashMap<>();
        ogvsNames.put("RAR", "Росалкогольтабакконтроль");
        ogvsNames.put("FTS", "ФТС России");
        ogvsNames.put("FNS", "ФНС России");
        ogvsNames.put("RSHN", "Россельхознадзор");
        ogvsNames.put("RPN", "Роспотребнадзор");
        ogvsNames.put("MVD", "МВД России");
        ogvsNames.put("RZN", "Росздравнадзор");
    }

    /**
     * Проверка кода маркировки
     *
     * @return товары с данной маркировкой
     */
    public List<MarkCheckResultItem> checkMark(String baseUrl, String apiKey, CrptRequestCodeCheckRecord requestCodeCheck)
            throws CrptException, HttpException {
        try {
            // The request and the interpretation run inside one try, so errors from either step go
            // through the same logging and rethrow handling.
            return processMarkCheck(doCheckMark(baseUrl, apiKey, requestCodeCheck));
        } catch (HttpException ex) {
            logger.error(ex.getMessage(), ex);
            // HttpException and CrptException are rethrown unchanged after logging, so callers
            // still see the HTTP status or service code they carry.
            throw ex;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            // I/O failures such as timeouts or malformed JSON are wrapped into a CrptException
            // with a null code, so callers only have to handle the two declared exception types.
            throw new CrptException(null, ex.getMessage());
        } catch (CrptException ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Проверка кода маркировки
     */
    private CrptResponseCodeCheckRecord doCheckMark(String baseUrl, String apiKey, CrptRequestCodeCheckRecord requestCodeCheck)
            throws IOException, CrptException, HttpException {
        // отправляем запрос
        return restService.makeRequest(
                baseUrl + "/api/v4/true-api/codes/check",
                apiKey,
                requestCodeCheck,
                new TypeReference<CrptResponseCodeCheckRecord>() {
                });
    }

    /**
     * Интерпретация данных от ЧЗ
     */
    private List<MarkCheckResultItem> processMarkCheck(CrptResponseCodeCheckRecord responseCodeCheck) {
        List<MarkCheckResultItem> resultItems = new ArrayList<>();
        // Output order matches the order of codes in the response, one result per entry.
        for (CrptResponseCodeCheckItemRecord item : responseCodeCheck.codes) {
            MarkCheckResultItem markCheckResultItem = processMarkCheck(item);
            // The request id and timestamp belong to the whole reply, so they are copied onto
            // every item to keep each result traceable on its own.
            markCheckResultItem.reqId = responseCodeCheck.reqId;
            markCheckResultItem.reqTimestamp = responseCodeCheck.reqTimestamp;
            resultItems.add(markCheckResultItem);
        }
        return resultItems;
    }

    /**
     * Интерпретация данных от ЧЗ по одному коду
     */
    private MarkCheckResultItem processMarkCheck(CrptResponseCodeCheckItemRecord checkCodeResponse) {
        MarkCheckResultItem checkCodeResult = new MarkCheckResultItem();
        checkCodeResult.mark = checkCodeResponse.cis;
        // Starting from invalid means every early return below reports a rejected code without
        // setting the flag again.
        checkCodeResult.valid = false;
        // Null flags count as false here, so a reply that omits valid, found, utilised or verified
        // rejects the code.
        if (!Boolean.TRUE.equals(checkCodeResponse.valid)) {
            checkCodeResult.message = "Данные марки некорректны";
            checkCodeResult.helpText = "Проверьте что сканер настроен для работы с маркировкой";
            return checkCodeResult;
        }
        if (!Boolean.TRUE.equals(checkCodeResponse.found)) {
            checkCodeResult.message = "Марка не найдена в ГИС МТ";
            checkCodeResult.helpText = "Марка на товаре не настоящая или некорректно настроен сканер";
            return checkCodeResult;
        }
        if (!Boolean.TRUE.equals(checkCodeResponse.utilised)) {
            checkCodeResult.message = "Марка ГИС МТ запрещена к продаже";
            checkCodeResult.helpText = "Отсутствует информация о нанесении данной марки на товар";
            return checkCodeResult;
        }
        if (!Boolean.TRUE.equals(checkCodeResponse.verified)) {
            checkCodeResult.message = "Марка ГИС МТ запрещена к продаже";
            checkCodeResult.helpText = "Не пройдена криптографическая проверка кода маркировки";
            return checkCodeResult;
        }
        // For sold and isBlocked the test is inverted: only an explicit true rejects the code, and
        // null lets it pass.
        if (Boolean.TRUE.equals(checkCodeResponse.sold)) {
            checkCodeResult.message = "Марка ГИС МТ запрещена к продаже";
            checkCodeResult.helpText = "Данный товар уже реализован, повторная продажа запрещена";
            return checkCodeResult;
        }
        if (Boolean.TRUE.equals(checkCodeResponse.isBlocked)) {
            checkCodeResult.message = "Марка ГИС МТ запрещена к продаже";
            checkCodeResult.helpText = "Марка заблокирована к продаже по решению органов государственной власти";
            // Codes in ogvs are replaced by names from ogvsNames, and unknown codes are shown as
            // received. For example, ["FNS", "XYZ"] appends ": ФНС России, XYZ". When ogvs is
            // null, no suffix is added.
            if (checkCodeResponse.ogvs != null) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String ogvsCode : checkCodeResponse.ogvs) {
                    String ogvsName = ogvsCode;
                    String tmp = ogvsNames.get(ogvsCode);
                    if (tmp != null) {
                        ogvsName = tmp;
                    }
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(ogvsName);
                }
                checkCodeResult.helpText += ": " + stringBuilder.toString();
            }
            return checkCodeResult;
        }
        // Either flag is enough to pass; for example realizable null with grayZone true continues
        // to the expiry check.
        if (!Boolean.TRUE.equals(checkCodeResponse.realizable) && !Boolean.TRUE.equals(checkCodeResponse.grayZone)) {
            checkCodeResult.message = "Марка ГИС МТ запрещена к продаже";
            checkCodeResult.helpText = "Данный товар не введен в оборот производителем";
            return checkCodeResult;
        }
        // An expire date that is strictly earlier than the current time rejects the code, and the
        // help text shows the date reformatted through Utils.
        if (!Utils.isEmpty(checkCodeResponse.expireDate)) {
            Date expireDate = Utils.parseDateTimeZone(checkCodeResponse.expireDate);
            if (expireDate.before(new Date())) {
                checkCodeResult.message = "Марка ГИС МТ запрещена к продаже";
                checkCodeResult.helpText = "Истек срок годности товара: " + Utils.toDateTimeString(expireDate);
                return checkCodeResult;
            }
        }
        if (!Utils.isEmpty(checkCodeResponse.productionDate)) {
            // The production date is parsed and reformatted only for codes that reached this
            // point, so rejected codes leave it unset.
            checkCodeResult.productionDate = Utils.toDateTimeString(Utils.parseDateTimeZone(checkCodeResponse.productionDate));
        }
        checkCodeResult.valid = true;
        checkCodeResult.innerUnitCount = checkCodeResponse.innerUnitCount;
        checkCodeResult.soldUnitCount = checkCodeResponse.soldUnitCount;
        // mrp is stored in hundredths and converted through intValue, so an mrp of 12345 gives a
        // maxPriceLimit of 123.45.
        checkCodeResult.maxPriceLimit = checkCodeResponse.mrp != null ? Double.valueOf(checkCodeResponse.mrp.intValue() / 100.0) : null;
        // для товарной группы 3 расшифровываем предельную цену из кода маркировки
        if (checkCodeResponse.groupIds != null && checkCodeResponse.groupIds.contains(3)) {
            // получение цены и расчет
            Number mrc = MrcUtils.decodeMrcFromMark(checkCodeResponse.cis, checkCodeResponse.packageType);
            // The value decoded from the code and package type is also in hundredths, so a decoded
            // 15000 gives a minPriceLimit of 150.0; codes outside group 3 keep minPriceLimit
            // unset.
            checkCodeResult.minPriceLimit = mrc.doubleValue() / 100.0;
        }
        return checkCodeResult;
    }
}
