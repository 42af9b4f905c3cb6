package ru.raldenor.client.android.v3.checkprinter.record;

import java.util.List;

/**
 * Registration parameters of the cash register and its fiscal storage, sent as a check printer
 * command.
 */
public class FNRegistrationRecord extends CheckPrinterCommandRecord {
    public String code;

    public String regNumber;     //РНМ (регистрационный номер ККТ)
    public String fnNumber;      //Номер ФН
    public String kktNumber;     //Заводской номер ККТ
    public String vendingNumber; //Заводской номер автомата
    /**
     * Null when not set; this is a different state from FFDVersion.UNKNOWN.
     */
    public FFDVersion ffdVersion; //Версия ФФД
    public String orgName;       //Наименование организации
    public String orgInn;        //ИНН организации
    public String orgAddress;    //Адрес организации
    public String orgBillingLocation; //Адрес места расчетов
    public String orgEmailFrom;  //Email отправителя

    public String ofdName;       //Название Ofd-ресивера
    public String ofdInn;        //ИНН Ofd-ресивера
    public String ofdHost;       //Хост сервера Ofd
    /**
     * Boxed, so the port can be null when no server is given, as can oismPort.
     */
    public Integer ofdPort;      //Порт сервера Ofd
    public String oismHost;      //Хост сервера Oism
    public Integer oismPort;     //Порт сервера Oism

    public String agentPaymentAgentOperation;  //Операция платежного агента
    public String agentPaymentAgentTelNum;     //Телефоны платежного агента
    public String agentTransferOperatorName;    //Наименование оператора перевода
    public String agentTransferOperatorAddress; //Адрес оператора перевода
    public String agentTransferOperatorTaxId;   //ИНН оператора перевода
    public String agentTransferOperatorTelNum;  //Телефоны оператора перевода
    public String agentContractorTelNum;        //Телефоны поставщика
    public String agentCommissionAgentTelNum;   //Телефоны комиссионера
    /**
     * Preset to nalog.ru, so it is filled even when nothing is assigned.
     */
    public String fnsAddress= "nalog.ru";     //Адреса ФНС в сети Интернет

    public String nalodTypeDefault;  //Система налогообложения по умолчанию
    public List<String> nalogTypeList; //Список систем налогообложения

    /**
     * Boolean flags are boxed and stay null unless set, so null must be told apart from false.
     */
    public Boolean correctRegistration; //Признак перерегистрации ККТ
    public CorrectionReason correctReason; //Причина перерегистрации
    public CorrectionReason2 correctReason2; //Дополнительная причина перерегистрации

    /**
     * Agent flags are separate Booleans, so several agent kinds can be set at once.
     */
    public Boolean agentPay; //Платежный агент
    public Boolean agentPaySub; //Платежный субагент
    public Boolean agentBankPay; //Банковский платежный агент
    public Boolean agentBankPaySub; //Банковский платежный субагент
    public Boolean agentAttorney; //Поверенный
    public Boolean agentCommission; //Комиссионер
    public Boolean agentOther; //Иной агент

    /**
     * Mode flags are independent Booleans; any combination can be set.
     */
    public Boolean modeBSOMode; //БСО - режим бланков строгой отчетности
    public Boolean modeLombard; //Ломбард
    public Boolean modeInsurance; //Страхование
    public Boolean modeAutonomous; //Автономный режим
    public Boolean modeAutomatic; //Автоматический режим
    public Boolean machineInstallation; //Автоматическое устройство
    public Boolean modeService; //Услуги
    public Boolean modeGoodsExcise; //Подакцизные товары
    public Boolean modeGoodsMarking; //Маркированные товары
    public Boolean modeGambling; //Расчеты в игорном доме
    public Boolean modeLottery; // Лотерея
    public Boolean modeEncryption; //Шифрование
    public Boolean modeInternetUsing; //Интернет
}
