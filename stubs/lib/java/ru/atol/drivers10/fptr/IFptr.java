/*
 * Stand-in for the fiscal printer driver's IFptr interface (ru.atol.drivers10), which no registry
 * serves. Only the members the app calls are declared. Parameters are addressed by the numeric ids
 * the app passes; every command returns 0 on success and -1 on failure, with the reason left in
 * errorCode()/errorDescription().
 */
package ru.atol.drivers10.fptr;

import java.util.Date;

public interface IFptr {

    String version();

    void destroy();

    boolean isOpened();

    int open();

    int close();

    int errorCode();

    String errorDescription();

    void setSingleSetting(String key, String value);

    int applySingleSettings();

    void setParam(int paramId, int value);

    void setParam(int paramId, long value);

    void setParam(int paramId, double value);

    void setParam(int paramId, boolean value);

    void setParam(int paramId, String value);

    void setParam(int paramId, byte[] value);

    void setParam(int paramId, Date value);

    long getParamInt(int paramId);

    boolean getParamBool(int paramId);

    double getParamDouble(int paramId);

    String getParamString(int paramId);

    Date getParamDateTime(int paramId);

    byte[] getParamByteArray(int paramId);

    int queryData();

    int fnQueryData();

    int readDeviceSetting();

    int writeDeviceSetting();

    int utilFormTlv();

    int processJson();

    int operatorLogin();

    int openShift();

    int report();

    int cashIncome();

    int cashOutcome();

    int openReceipt();

    int registration();

    int payment();

    int closeReceipt();

    int cancelReceipt();

    int checkDocumentClosed();

    int continuePrint();

    int beginNonfiscalDocument();

    int endNonfiscalDocument();

    int printText();

    int printBarcode();

    int cut();

    int openDrawer();

    int fnOperation();

    int cancelMarkingCodeValidation();

    int clearMarkingCodeValidationResult();

    int beginMarkingCodeValidation();

    int getMarkingCodeValidationStatus();

    int acceptMarkingCode();

    int declineMarkingCode();

    int checkMarkingCodeValidationsReady();
}
