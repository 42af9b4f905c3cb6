package ru.raldenor.client.android.v3.checkprinter.record;

/**
 * By default, the lower-camel names are the JSON values; renaming changes them.
 */
public enum CorrectionCheckType {
    sellCorrection,  //ПРИХОД
    buyCorrection,  //РАСХОД
    sellReturnCorrection, //Возврат продажи
    buyReturnCorrection // возврат покупки
}
