/*
 * Plain holder of parameters for a position line, with a free-form map for itemInfoCheckResult;
 * all fields start null.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import java.util.Map;

public class PositionIMCParamsRecord {
    public String imcType;
    public String imc;
    public String itemEstimatedStatus;
    public Integer imcModeProcessing;
    public String itemFractionalAmount;
    public String imcBarcode;
    public Map<String, Object> itemInfoCheckResult;
}
