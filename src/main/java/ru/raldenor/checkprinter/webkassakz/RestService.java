/*
 * Sends one API call per makeRequest invocation as a JSON POST to mainUrl plus the method path,
 * authenticated by the apiKey header and bounded by the two timeouts fixed at construction. The
 * request record is serialized through Utils, and the response is read whole into a string. That
 * string is parsed twice: first generically, to inspect the error list, then into the caller's
 * TypeReference, whose Data part is returned.
 */
package ru.raldenor.checkprinter.webkassakz;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.checkprinter.webkassakz.record.AuthorizeRecord;
import ru.raldenor.checkprinter.webkassakz.record.Result;
import ru.raldenor.checkprinter.webkassakz.record.ResultError;

public class RestService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Both constructors overwrite this default.
     */
    public String mainUrl = "https://devkkm.webkassa.kz/api";

    /**
     * Values are milliseconds, as HttpURLConnection expects, so 60000 is one minute; the socket
     * value becomes the read timeout.
     */
    private int socketTimeout = 60000;
    private int connectTimeout = 60000;
    public String apiKey;

    public RestService(String mainUrl, String apiKey, int socketTimeout, int connectTimeout){
        this.mainUrl = mainUrl;
        this.apiKey = apiKey;
        this.socketTimeout = socketTimeout;
        this.connectTimeout = connectTimeout;
    }

    public RestService(String mainUrl, String apiKey){
        this(mainUrl,apiKey, 60000, 60000);
    }

    /**
     * T is the type of the response's Data part; the caller supplies the full Result<T> type so
     * Jackson can bind the generic payload.
     */
    protected <T> T makeRequest(String method, Object record, TypeReference<Result<T>> type) throws IOException, WebkassaException {

        logger.info("api request: "+method);

        // For an authorization record only the Login field is logged, keeping the rest of that
        // record out of the log.
        if(record instanceof AuthorizeRecord){
            logger.info("Request: AuthorizeRecord.login = " + ((AuthorizeRecord) record).Login);
        } else {
            logger.info("Request: "+Utils.objToJSON(record));
        }

        // No separator is inserted, so method must carry its own leading path character.
        URL url = new URL(mainUrl+method);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setReadTimeout(socketTimeout);
        con.setConnectTimeout(connectTimeout);

        con.setRequestMethod("POST");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setRequestProperty("Accept", "application/json;charset=UTF-8");
        con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        con.setRequestProperty("X-API-KEY", apiKey);
        con.setUseCaches(false);

        // The body must be fully written and closed before getResponseCode, which is what sends
        // the request and waits for the reply.
        OutputStream os = con.getOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(os, "UTF-8");

        w.write(Utils.objToJSON(record));
        w.flush();
        w.close();
        os.close();

        int responseCode = con.getResponseCode();

        // Non-200 statuses become a RuntimeException rather than WebkassaException, and the body
        // is not read.
        if(responseCode != HttpURLConnection.HTTP_OK){
            throw new RuntimeException("Сервис Webkassa.kz недоступен, возможно проблемы с интенетом (http код: "+responseCode+"). Повторте еще раз.");
        }
        StringBuilder sb = new StringBuilder();

        BufferedReader is = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));

        String s;
        // readLine strips line breaks; the JSON still parses because they are only whitespace
        // between tokens.
        while((s = is.readLine()) != null){
            sb.append(s);
        }
        is.close();
        con.disconnect();

        logger.info("API response: " + sb);

        // A raw Map payload lets Errors be read no matter what shape T has.
        TypeReference<Result<Map>> t = new TypeReference<Result<Map>>(){};
        Result<Map> res = Utils.getMapper().readValue(sb.toString(), t);
        // Only the first error's code is checked; when it is 14, any later errors are ignored and
        // Data is returned.
        if (res.Errors != null && res.Errors.size() > 0){
            // error code 14 is not treated as a failure
            if (res.Errors.get(0).Code == 14){
                return Utils.getMapper().readValue(sb.toString(), type).Data;
            } else {
                throw new WebkassaException(res.Errors);
            }
        }
        return Utils.getMapper().readValue(sb.toString(), type).Data;
    }
}
