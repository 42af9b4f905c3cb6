/*
 * Sends marking-code checks to the marking system through CrptService and stores that client's CDN
 * configuration. checkCode turns the hex-encoded marks of a request into plain strings, sends the
 * request, turns every returned mark back into uppercase hex, and logs both sides. The class
 * passes itself to the client as its CrptConfigService, keeping the configuration as JSON in the
 * private "kkm" shared preferences under one fixed key.
 */
package ru.raldenor.client.android.v3.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.utils.HexUtil;
import ru.raldenor.client.crpt.record.CrptCdnConfig;
import ru.raldenor.client.crpt.record.MarkCheckRequest;
import ru.raldenor.client.crpt.record.MarkCheckResult;
import ru.raldenor.client.crpt.record.MarkCheckResultItem;
import ru.raldenor.client.crpt.service.CrptConfigService;
import ru.raldenor.client.crpt.service.CrptService;
import ru.raldenor.client.crpt.utils.CrptException;
import ru.raldenor.client.crpt.utils.Utils;

/**
 * Сервис связи с ГИС МТ
 */
public class CrptClientService implements CrptConfigService {

    /** Логгер */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /** Клиент ГИС МТ */
    private CrptService client;

    /** Контекст приложения */
    private Context context;

    public CrptClientService(Context context) throws IOException {
        super();
        this.context = context;
        // The context is assigned before the client is built, so the preference-backed config
        // methods can already reach it if the client calls them.
        client = new CrptService(this);
    }
    /**
     * Проверить КМ
     *
     * @param request
     *            запрос с КМ в шестнадцатеричном виде
     */
    public MarkCheckResult checkCode(MarkCheckRequest request, String requestInfo) throws ClientException {
        try {
            logger.info("REQUEST: " + requestInfo);

            // Rewrites the caller's markList in place: spaces are stripped, the hex text goes
            // through HexUtil.hexToByte, and the bytes become a String in the platform default
            // charset, so the request holds no hex after this call.
            for(int i = 0; i < request.markList.size(); i++){
                String markHex = request.markList.get(i);
                markHex = markHex.replaceAll(" ", "");
                byte[] markBytes = HexUtil.hexToByte(markHex);
                String mark = new String(markBytes);
                request.markList.set(i, mark);
            }

            MarkCheckResult markCheckResult = client.checkCode(request);

            // A result without an item list is returned as is; otherwise each mark is hex-encoded
            // again and uppercased with Locale.ROOT, so the casing does not depend on the device
            // locale.
            if(markCheckResult.itemList != null){
                for(MarkCheckResultItem item : markCheckResult.itemList){
                    item.mark = HexUtil.convertBytesToHex(item.mark.getBytes()).toUpperCase(Locale.ROOT);
                }
            }

            logger.info("RESPONSE: " + Utils.objToJSON(markCheckResult));

            return markCheckResult;
        } catch (CrptException e) {
            logger.error(e.getMessage(), e);
            // A CrptException code is passed on in string form, e.g. 404 becomes "404"; without a
            // code the ClientException gets null, like any other exception below.
            throw new ClientException(
                e.getCode() != null ? (e.getCode() + "") : null,
                "Ошибка обращения в ГИС МТ",
                e.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ClientException(
                null,
                "Ошибка обращения в ГИС МТ",
                e.getMessage());
        }
    }

    @Override
    public CrptCdnConfig readCdnList() throws IOException {
        SharedPreferences sharedPref = context.getSharedPreferences("kkm", Context.MODE_PRIVATE);
        String json = sharedPref.getString(getConfigFileName(), null);
        if(Utils.isEmpty(json)){
            return null;
        } else {
            return Utils.getMapper().readValue(json, CrptCdnConfig.class);
        }
    }

    @Override
    public void saveCdnList(CrptCdnConfig cdnConfig) throws IOException {
        SharedPreferences sharedPref = context.getSharedPreferences("kkm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getConfigFileName(), Utils.objToJSON(cdnConfig));
        editor.commit();
    }

    private String getConfigFileName(){
        return "ytc-crpt.json";
    }
}
