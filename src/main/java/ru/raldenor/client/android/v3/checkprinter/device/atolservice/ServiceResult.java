/*
 * Response wrapper holding a ResultRecord and an untyped map of extra data; unknown JSON
 * properties are ignored.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings({"unused", "WeakerAccess", "CanBeFinal"})
public class ServiceResult {
    public ResultRecord result;
    public Map<String, Object> data; //Дополнительные данные
}
