/*
 * Performs one blocking JSON call over HttpURLConnection and returns the reply as a typed object.
 * makeRequest sends a POST with a serialized body when one is given and a GET otherwise, passing
 * the API key in the X-API-KEY header. HTTP 401 becomes a CrptException, and any other non-200
 * status becomes an HttpException. A 200 body is read in full, mapped to T with the shared Utils
 * mapper, and rejected as a CrptException when its code field is not zero.
 */
package ru.raldenor.client.crpt.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.crpt.record.CrptResponseAbstract;
import ru.raldenor.client.crpt.utils.CrptException;
import ru.raldenor.client.crpt.utils.HttpException;
import ru.raldenor.client.crpt.utils.Utils;

/**
 * Сервис взаимодействия с REST API
 */
public class RestService {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private int socketTimeout = 60 * 1000;
    private int connectTimeout = 60 * 1000;

    /**
     * The timeouts are in milliseconds and apply to every request made through this instance.
     */
    public RestService(int socketTimeout, int connectTimeout) {
        this.socketTimeout = socketTimeout;
        this.connectTimeout = connectTimeout;
    }

    /**
     * Конструктор с таймаутом по умолчанию (10 сек)
     */
    public RestService() {
        this(10000, 10000);
    }

    /**
     * Выполнить запрос
     */
    protected <T extends CrptResponseAbstract> T makeRequest(String wrkUrl,
                                                             String apiKey,
                                                             Object postBody,
                                                             TypeReference<T> typeReference)
            throws IOException, CrptException, HttpException {
        // The request body is logged in full, the same way the raw response is logged at the end.
        logger.info("api request: " + wrkUrl);
        if (postBody != null) {
            logger.info("Request: " + Utils.objToJSON(postBody));
        }
        URL requestUrl = new URL(wrkUrl);
        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
        conn.setReadTimeout(socketTimeout);
        conn.setConnectTimeout(connectTimeout);
        // A body decides the verb, so passing a null body is how a caller requests a GET.
        conn.setRequestMethod(postBody != null ? "POST" : "GET");
        conn.setDoInput(true);
        if (postBody != null) {
            // Output is enabled only for POST, because getOutputStream is needed only when a body
            // is written.
            conn.setDoOutput(true);
        }
        conn.setRequestProperty("Accept", "application/json;charset=UTF-8");
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        conn.setRequestProperty("X-API-KEY", apiKey);
        conn.setUseCaches(false);

        if (postBody != null) {
            OutputStream os = conn.getOutputStream();
            OutputStreamWriter wr = new OutputStreamWriter(os, "UTF-8");
            try {
                // The body is serialized a second time here rather than reusing the logged string,
                // so both calls go through Utils.objToJSON.
                wr.write(Utils.objToJSON(postBody));
                wr.flush();
            } finally {
                wr.close();
                os.close();
            }
        }
        // Reading the status sends the request and waits up to the read timeout for the reply.
        int http_code = conn.getResponseCode();
        if (http_code != HttpURLConnection.HTTP_OK) {
            // Only 401 maps to a CrptException, with code 401; every other non-200 status,
            // including redirects and 5xx, becomes an HttpException carrying the status.
            if (http_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new CrptException(401, "Неправильный токен для доступа к ГИС МТ.");
            }
            throw new HttpException(http_code, "Сервис CRPT недоступен, возможно проблемы с интенетом (http код: "
                    + http_code + "). Повторте еще раз.");
        }
        StringBuilder result = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        // readLine drops line breaks, so a multi-line JSON body is joined into one string before
        // parsing.
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        rd.close();
        conn.disconnect();
        logger.info("API response: " + result);
        T response = Utils.getMapper().readValue(result.toString(), typeReference);
        // Even with HTTP 200, a nonzero code in the reply fails the call, and its description
        // becomes the exception message.
        if (response.code.intValue() != 0) {
            throw new CrptException(response.code, response.description);
        }
        return response;
    }
}
