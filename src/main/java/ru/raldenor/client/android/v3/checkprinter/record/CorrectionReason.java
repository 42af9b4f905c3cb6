package ru.raldenor.client.android.v3.checkprinter.record;

/**
 * Codes run 1 to 4; the field's initial 0 is always overwritten by the constructor.
 */
public enum CorrectionReason {
    ChangeFN(1), // Замена ФН
    ChangeOFD(2), //Изменение настроек обмена с ОФД
    ChangeUserAttr(3), //Смена ИНН и/или перечня ОКВЭД
    ChangeKKTSettings(4); //Изменение настроек регистрации ККТ

    int code = 0;

    CorrectionReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
