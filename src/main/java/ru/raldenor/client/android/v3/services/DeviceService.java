/*
 * Keeps a catalogue of supported device models and the set of running device objects: check
 * printers, bank pinpads, kitchen printers and barcode scanners. The constructor builds the
 * catalogue once. saveConfig gives new settings entries GUIDs and saves them, destroys the running
 * devices, and rebuilds them by reflection from each entry's modelClassName. It then asks each
 * device to load its info. Lookup methods find running devices by type and GUID or by printer
 * number, while the status, log upload and LAN search helpers read the same device list and
 * catalogue. The running list is replaced on every rebuild, so a device object fetched earlier has
 * already had onDestroy called once a rebuild runs.
 */
package ru.raldenor.client.android.v3.services;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.barcodescanner.device.AbstractBarcodeScanner;
import ru.raldenor.client.android.v3.barcodescanner.device.CameraBarcodeScanner;
import ru.raldenor.client.android.v3.barcodescanner.device.ComBarcodeScanner;
import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolExCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolPrinterCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.ESCPOSCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.EvotorCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.EvotorWithBankCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.TestTextCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.WebKassaKZCheckPrinter;
import ru.raldenor.client.android.v3.kitchenprinter.device.AbstractKitchenPrinter;
import ru.raldenor.client.android.v3.kitchenprinter.device.ESCPOSKitchenPrinter;
import ru.raldenor.client.android.v3.kitchenprinter.device.FRKitchenPrinter;
import ru.raldenor.client.android.v3.main.AbstractDevice;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.device.EftPosMMPinpad;
import ru.raldenor.client.android.v3.pinpad.device.EftPosPinpad;
import ru.raldenor.client.android.v3.pinpad.device.InpasPinpad;
import ru.raldenor.client.android.v3.pinpad.device.SberPinpad;
import ru.raldenor.client.android.v3.pinpad.device.TestPinpad;
import ru.raldenor.client.android.v3.record.StatusRecord;
import ru.raldenor.client.android.v3.record.config.ActionField;
import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;
import ru.raldenor.client.android.v3.record.config.ConfigField;
import ru.raldenor.client.android.v3.record.config.DeviceCountry;
import ru.raldenor.client.android.v3.record.config.DeviceModelRecord;
import ru.raldenor.client.android.v3.record.config.DevicePortType;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.config.DeviceType;
import ru.raldenor.client.android.v3.record.config.FindNetworkAddressRecord;
import ru.raldenor.client.android.v3.record.config.FindNetworkAddressResult;
import ru.raldenor.client.android.v3.record.config.FreeNetworkAddressRecord;
import ru.raldenor.client.android.v3.record.config.SelectValueRecord;
import ru.raldenor.client.android.v3.utils.LogUtils;
import ru.raldenor.client.android.v3.utils.NetworkUtils;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;

/**
 * The service passes itself to each device it creates through setDeviceService, so the devices and
 * the service refer to each other.
 */
public class DeviceService {

    /**
     * Created with getClass(), so a subclass logs under its own class name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Passed to every device constructor and to LogUtils when collecting and pruning log files.
     */
    private Context context;
    private ConfigService configService;
    /**
     * Shared by every device created here; it is passed unchanged into each device constructor.
     */
    private CommandQueue commandQueue;
    /**
     * Used only to look up an address for entries set to Bluetooth that have no address yet.
     */
    private FindDeviceService findDeviceService;
    /**
     * Running devices, in the order of the settings entries. Stays null until the first
     * initDeviceList or stopDeviceList call, which is why the lookup methods check for null. After
     * that it is a fresh list, replaced on each rebuild.
     */
    private List<AbstractDevice> deviceList;
    /**
     * Catalogue of supported models. It is built once in the constructor, and getModelList returns
     * it as it is.
     */
    private List<DeviceModelRecord> modelList;
    /**
     * version and versionCode are only reported back in getDeviceStatusInfo.
     */
    private String version;
    private Integer versionCode;

    /**
     * Only stores the collaborators and builds the model catalogue. No device is started here, so
     * deviceList stays null until an init call.
     */
    public DeviceService(ConfigService configService, CommandQueue commandQueue, Context context,
                         FindDeviceService findDeviceService, String version, Integer versionCode) {
        this.version = version;
        this.versionCode = versionCode;
        this.configService = configService;
        this.commandQueue = commandQueue;
        this.context = context;
        this.findDeviceService = findDeviceService;
        initModeList();
    }

    /**
     * Builds the catalogue one entry at a time, and callers of getModelList see the entries in
     * this order. Each record's name is the fully qualified name of the implementing class. A
     * DeviceSettingsRecord must carry the same string as modelClassName for initDevice to load
     * that class and for getDeviceModelByClass and getFindNetworkAddress to match it.
     */
    private void initModeList() {
        // This single ConfigField object is shared by the three Atol fiscal entries below, so
        // changing it changes all of them. Across these fields the third argument is one of list,
        // boolean, text or number. List fields carry their choices as SelectValueRecord pairs of a
        // code and a display text.
        ConfigField vatField = new ConfigField("Ставка НДС", "vat", "list", true, "NO", null, true,
                Arrays.asList(
                        new SelectValueRecord("NO", "Без НДС"),
                        new SelectValueRecord("VAT0", "НДС 0%"),
                        new SelectValueRecord("VAT10", "НДС 10%"),
                        new SelectValueRecord("VAT18", "НДС 18%"),
                        new SelectValueRecord("VAT20", "НДС 20%"),
                        new SelectValueRecord("VAT110", "НДС 10/110%"),
                        new SelectValueRecord("VAT118", "НДС 18/118%"),
                        new SelectValueRecord("VAT120", "НДС 20/120%")
                )
        );
        modelList = new ArrayList<>();

        //Принтеры чеков
        DeviceModelRecord atolR = new DeviceModelRecord();
        atolR.name = AtolCheckPrinter.class.getName();
        atolR.title = "АТОЛ (с постоянным соединением)";
        atolR.type = DeviceType.CHECK_PRINTER;
        // Arrays.asList gives a fixed-size list, so these port lists can be read but not appended
        // to.
        atolR.portList = Arrays.asList(
                DevicePortType.USB,
                DevicePortType.BLUETOOTH,
                DevicePortType.LAN,
                DevicePortType.UART
        );
        // The next two Atol entries copy this value instead of repeating the number, so changing
        // it here moves all three defaults together.
        atolR.defaultLanPort = 5555;
        atolR.configList = new ArrayList<>();
        atolR.configList.add(vatField);
        // ofdChannel defaults to PROTO. The entry without a permanent connection repeats the same
        // three choices in its own list.
        atolR.configList.add(new ConfigField("Связь с ОФД", "ofdChannel", "list", true, "PROTO",
                Arrays.asList(
                        new SelectValueRecord("PROTO", "Средствами драйвера"),
                        new SelectValueRecord("ETHERNET", "Через ETHERNET"),
                        new SelectValueRecord("WIFI", "Через Wi-Fi модуль")
                )
        ));
        atolR.configList.add(new ConfigField("Печатать номер заказа", "printCheckNum", "boolean", false, "true"));
        atolR.configList.add(new ConfigField("Проверка чеков на дубликаты", "preventDuplicateCheck", "boolean", false, "true", null, true, null));
        // Action paths begin with the device kind (checkprinter/, pinpad/ or kitchenprinter/). The
        // third argument is either null or a message text.
        atolR.actionList = new ArrayList<>();
        atolR.actionList.add(new ActionField("checkprinter/ofdTest", "Тест связи ОФД", null));
        atolR.actionList.add(new ActionField("checkprinter/infoReport", "Отчет ККТ", null));
        atolR.actionList.add(new ActionField("checkprinter/ofdExchangeReport", "Состояние расчетов", null));
        atolR.actionList.add(new ActionField("checkprinter/continuePrinting", "Допечатать документ", "Операция успешно завершена"));
        atolR.actionList.add(new ActionField("checkprinter/saveRegistration", "Регистрация ФН", null));
        atolR.actionList.add(new ActionField("checkprinter/closeFN", "Закрытие ФН", null));
        atolR.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(atolR);

        //Принтеры чеков
        DeviceModelRecord atolExR = new DeviceModelRecord();
        atolExR.name = AtolExCheckPrinter.class.getName();
        atolExR.title = "АТОЛ (без постоянного соединения)";
        atolExR.type = DeviceType.CHECK_PRINTER;
        atolExR.portList = Arrays.asList(
                DevicePortType.USB,
                DevicePortType.BLUETOOTH,
                DevicePortType.LAN,
                DevicePortType.UART
        );
        // Copied from atolR, so both Atol connection modes default to the same LAN port.
        atolExR.defaultLanPort = atolR.defaultLanPort;
        atolExR.configList = new ArrayList<>();
        atolExR.configList.add(vatField);
        atolExR.configList.add(new ConfigField("Связь с ОФД", "ofdChannel", "list", true, "PROTO",
                Arrays.asList(
                        new SelectValueRecord("PROTO", "Средствами драйвера"),
                        new SelectValueRecord("ETHERNET", "Через ETHERNET"),
                        new SelectValueRecord("WIFI", "Через Wi-Fi модуль")
                )
        ));
        atolExR.configList.add(new ConfigField("Печатать номер заказа", "printCheckNum", "boolean", false, "true"));
        atolExR.configList.add(new ConfigField("Проверка чеков на дубликаты", "preventDuplicateCheck", "boolean", false, "true", null, true, null));
        atolExR.actionList = new ArrayList<>();
        atolExR.actionList.add(new ActionField("checkprinter/ofdTest", "Тест связи ОФД", null));
        atolExR.actionList.add(new ActionField("checkprinter/infoReport", "Отчет ККТ", null));
        atolExR.actionList.add(new ActionField("checkprinter/ofdExchangeReport", "Состояние расчетов", null));
        atolExR.actionList.add(new ActionField("checkprinter/continuePrinting", "Допечатать документ", "Операция успешно завершена"));
        atolExR.actionList.add(new ActionField("checkprinter/saveRegistration", "Регистрация ФН", null));
        atolExR.actionList.add(new ActionField("checkprinter/closeFN", "Закрытие ФН", null));
        atolExR.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(atolExR);

        //Принтеры чеков АТОЛ Driver
        DeviceModelRecord atolService = new DeviceModelRecord();
        atolService.name = AtolServiceCheckPrinter.class.getName();
        atolService.title = "АТОЛ (через Драйвер ККТ)";
        atolService.type = DeviceType.CHECK_PRINTER;
        // Compared with the two entries above, this one drops the OFD channel and duplicate-check
        // options.
        atolService.configList = new ArrayList<>();
        atolService.configList.add(vatField);
        atolService.configList.add(new ConfigField("Печатать номер заказа", "printCheckNum", "boolean", false, "true"));
        atolService.actionList = new ArrayList<>();
        atolService.actionList.add(new ActionField("checkprinter/ofdExchangeReport", "Состояние расчетов", null));
        atolService.actionList.add(new ActionField("checkprinter/continuePrinting", "Допечатать", "Операция успешно завершена"));
        atolService.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(atolService);

        //Принтеры чеков АТОЛ Printer
        DeviceModelRecord atolPrinter = new DeviceModelRecord();
        atolPrinter.name = AtolPrinterCheckPrinter.class.getName();
        // As a plain printer without a fiscal storage, this entry gets only the info report action
        // and no VAT or OFD options.
        atolPrinter.title = "АТОЛ (как принтер, без ФН)";
        atolPrinter.type = DeviceType.CHECK_PRINTER;
        atolPrinter.portList = Arrays.asList(
                DevicePortType.USB,
                DevicePortType.BLUETOOTH,
                DevicePortType.LAN,
                DevicePortType.UART
        );
        // Taken from atolExR, which took it from atolR, so it still ends at atolR's port.
        atolPrinter.defaultLanPort = atolExR.defaultLanPort;
        atolPrinter.actionList = new ArrayList<>();
        atolPrinter.actionList.add(new ActionField("checkprinter/infoReport", "Отчет ККТ", null));
        modelList.add(atolPrinter);

        DeviceModelRecord escPosR = new DeviceModelRecord();
        escPosR.name = ESCPOSCheckPrinter.class.getName();
        escPosR.title = "ESC/POS принтер";
        escPosR.type = DeviceType.CHECK_PRINTER;
        // Only LAN is offered. getFindNetworkAddress probes 6001 for this model and also 9100
        // under the ESC/POS rule there.
        escPosR.portList = Arrays.asList(DevicePortType.LAN);
        escPosR.defaultLanPort = 6001;
        escPosR.configList.add(new ConfigField("Наименование принтера", "printServiceName", "text", false, null, "USB", false, null));
        // lineWidth is stored as a character count. The labels pair 32 characters with 57mm tape,
        // and 42 or 48 characters with 80mm tape.
        escPosR.configList.add(
                new ConfigField("Ширина ленты", "lineWidth", "list", true, "42", null, true,
                        Arrays.asList(
                                new SelectValueRecord("32", "57мм (32 символа)"),
                                new SelectValueRecord("42", "80мм (42 символа)"),
                                new SelectValueRecord("48", "80мм (48 символов)")
                        )
                )
        );
        escPosR.configList.add(
                new ConfigField("Кодировка", "encoding", "list", true, "cp866", null, true,
                        Arrays.asList(
                                new SelectValueRecord("cp866", "cp866"),
                                new SelectValueRecord("cp1251", "cp1251"),
                                new SelectValueRecord("utf-8", "utf-8")
                        )
                )
        );
        // codePage is a number field, but its default 17 is written as a string; every default in
        // this catalogue is either a string or null.
        escPosR.configList.add(new ConfigField("Кодовая страница", "codePage", "number", true, "17", null, true, null));
        escPosR.configList.add(
                new ConfigField("Масштаб", "scale", "list", true, "1", null, true,
                        Arrays.asList(
                                new SelectValueRecord("0", "Мелкий размер"),
                                new SelectValueRecord("1", "Обычный размер"),
                                new SelectValueRecord("2", "Средний размер (2x)"),
                                new SelectValueRecord("3", "Крупный размер (3x)")
                        )
                )
        );
        // initBytes defaults to an empty string, not null.
        escPosR.configList.add(new ConfigField("Код инициализации", "initBytes", "text", false, "", null, true, null));
        escPosR.actionList = new ArrayList<>();
        escPosR.actionList.add(new ActionField("checkprinter/checkConnection", "Тест связи", "Проверка связи завершена успешно"));
        modelList.add(escPosR);

        //Принтеры чеков Эвотор
        DeviceModelRecord evotorR = new DeviceModelRecord();
        evotorR.name = EvotorCheckPrinter.class.getName();
        evotorR.title = "Эвотор (через коннектор)";
        evotorR.type = DeviceType.CHECK_PRINTER;
        // Both Evotor entries get empty port, option and action lists, so they expose nothing
        // beyond the model choice itself.
        evotorR.portList = new ArrayList<>();
        evotorR.configList = new ArrayList<>();
        evotorR.actionList = new ArrayList<>();
        evotorR.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(evotorR);

        //Принтеры чеков Эвотор 2
        DeviceModelRecord evotorFull = new DeviceModelRecord();
        evotorFull.name = EvotorWithBankCheckPrinter.class.getName();
        evotorFull.title = "Эвотор + банк (через коннектор)";
        evotorFull.type = DeviceType.CHECK_PRINTER;
        evotorFull.portList = new ArrayList<>();
        evotorFull.configList = new ArrayList<>();
        evotorFull.actionList = new ArrayList<>();
        evotorFull.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(evotorFull);

        //Принтеры чеков для Казахстана
        ConfigField kzVatField = new ConfigField("Ставка НДС", "vat", "list", true, "NO", null, true,
                Arrays.asList(
                        new SelectValueRecord("NO", "Без НДС"),
                        new SelectValueRecord("VAT12", "НДС 12%")
                )
        );
        DeviceModelRecord webKassaKZ = new DeviceModelRecord();
        webKassaKZ.name = WebKassaKZCheckPrinter.class.getName();
        webKassaKZ.title = "Webkassa.kz";
        webKassaKZ.type = DeviceType.CHECK_PRINTER;
        webKassaKZ.portList = new ArrayList<>();
        webKassaKZ.configList = new ArrayList<>();
        // cashBox is a text field with no default value.
        webKassaKZ.configList.add(new ConfigField("ID Кассы", "cashBox", "text", true, null));
        webKassaKZ.configList.add(kzVatField);
        // Shares the printerNum key and the same three choices with the kitchen printer entries.
        webKassaKZ.configList.add(new ConfigField("Сервис принтер", "printerNum", "list", true, "1",
                Arrays.asList(
                        new SelectValueRecord("1", "Принтер №1"),
                        new SelectValueRecord("2", "Принтер №2"),
                        new SelectValueRecord("3", "Принтер №3")
                )
        ));
        webKassaKZ.actionList = new ArrayList<>();
        webKassaKZ.countryList = Arrays.asList(DeviceCountry.KZ);
        modelList.add(webKassaKZ);

        DeviceModelRecord testPrinter = new DeviceModelRecord();
        testPrinter.name = TestTextCheckPrinter.class.getName();
        testPrinter.title = "Тестовый принтер";
        testPrinter.type = DeviceType.CHECK_PRINTER;
        testPrinter.portList = new ArrayList<>();
        testPrinter.configList = new ArrayList<>();
        // The test printer defaults to format 1.2, the last of the four choices.
        testPrinter.configList.add(new ConfigField("Версия ФФД", "ffdVersion", "list", true, "1.2",
                Arrays.asList(
                        new SelectValueRecord("1.0", "ФФД 1.0"),
                        new SelectValueRecord("1.05", "ФФД 1.05"),
                        new SelectValueRecord("1.1", "ФФД 1.1"),
                        new SelectValueRecord("1.2", "ФФД 1.2 (маркировка)")
                )
        ));
        // Built with Arrays.asList, so unlike most action lists here this one has a fixed size.
        testPrinter.actionList = Arrays.asList(
                new ActionField("checkprinter/checkConnection", "Тест связи", "Проверка связи завершена успешно"),
                new ActionField("checkprinter/ofdExchangeReport", "Отчет состояния расчетов", null),
                new ActionField("checkprinter/saveRegistration", "Регистрация ФН", null),
                new ActionField("checkprinter/closeFN", "Закрытие ФН", null)
        );
        modelList.add(testPrinter);

        //Банковские пинпады
        DeviceModelRecord sberR = new DeviceModelRecord();
        sberR.name = SberPinpad.class.getName();
        sberR.title = "Сбербанк";
        sberR.type = DeviceType.BANK_PINPAD;
        sberR.portList = Arrays.asList(DevicePortType.LAN);
        // LAN defaults for pinpads: 8888 here, 4001 for both UCS entries and 27015 for InPas.
        // getFindNetworkAddress probes only that one port for each of them.
        sberR.defaultLanPort = 8888;
        sberR.configList = new ArrayList<>();
        // terminalID here passes a sixth argument, LAN, which the UCS and InPas terminalID fields
        // do not.
        sberR.configList.add(new ConfigField("ID терминала", "terminalID", "text", true, null, "LAN"));
        sberR.configList.add(new ConfigField("Печатать копию чека для заведения", "printSellerCheck", "boolean", false, "true"));
        sberR.actionList.add(new ActionField("pinpad/checkConnection", "Тест связи", "Проверка связи завершена успешно"));
        sberR.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(sberR);

        DeviceModelRecord eftposR = new DeviceModelRecord();
        eftposR.name = EftPosPinpad.class.getName();
        eftposR.title = "UCS EftPos";
        eftposR.type = DeviceType.BANK_PINPAD;
        eftposR.portList = Arrays.asList(DevicePortType.LAN, DevicePortType.USB);
        eftposR.defaultLanPort = 4001;
        // Fixed-size list from Arrays.asList. Its two fields are the same as the MM entry below.
        eftposR.configList = Arrays.asList(
                new ConfigField("ID терминала", "terminalID", "text", false),
                new ConfigField("Печатать копию чека для заведения", "printSellerCheck", "boolean", false, "true")
        );
        eftposR.actionList.add(new ActionField("pinpad/checkConnection", "Тест связи", "Проверка связи завершена успешно"));
        eftposR.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(eftposR);

        DeviceModelRecord eftposMMR = new DeviceModelRecord();
        eftposMMR.name = EftPosMMPinpad.class.getName();
        eftposMMR.title = "UCS EftPos MM";
        eftposMMR.type = DeviceType.BANK_PINPAD;
        // Differs from the plain EftPos entry only in also offering PPP.
        eftposMMR.portList = Arrays.asList(DevicePortType.LAN, DevicePortType.USB, DevicePortType.PPP);
        eftposMMR.defaultLanPort = 4001;
        eftposMMR.configList = Arrays.asList(
                new ConfigField("ID терминала", "terminalID", "text", false),
                new ConfigField("Печатать копию чека для заведения", "printSellerCheck", "boolean", false, "true")
        );
        eftposMMR.actionList.add(new ActionField("pinpad/checkConnection", "Тест связи", "Проверка связи завершена успешно"));
        eftposMMR.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(eftposMMR);

        DeviceModelRecord inpasR = new DeviceModelRecord();
        inpasR.name = InpasPinpad.class.getName();
        inpasR.title = "InPas Smart sale";
        inpasR.type = DeviceType.BANK_PINPAD;
        inpasR.portList = Arrays.asList(DevicePortType.LAN, DevicePortType.USB, DevicePortType.BLUETOOTH);
        inpasR.defaultLanPort = 27015;
        // Same two fields as the UCS entries, except that the fourth argument of terminalID is
        // true here.
        inpasR.configList = Arrays.asList(
                new ConfigField("ID терминала", "terminalID", "text", true),
                new ConfigField("Печатать копию чека для заведения", "printSellerCheck", "boolean", false, "true")
        );
        inpasR.actionList.add(new ActionField("pinpad/checkConnection", "Тест связи", "Проверка связи завершена успешно"));
        inpasR.countryList = Arrays.asList(DeviceCountry.RU);
        modelList.add(inpasR);

        DeviceModelRecord testPinpadR = new DeviceModelRecord();
        testPinpadR.name = TestPinpad.class.getName();
        testPinpadR.title = "Тестовый пинпад";
        testPinpadR.type = DeviceType.BANK_PINPAD;
        // The test pinpad sets no portList, defaultLanPort or countryList.
        testPinpadR.configList = Arrays.asList(
                new ConfigField("ID терминала", "terminalID", "text", true),
                new ConfigField("Печатать копию чека для заведения", "printSellerCheck", "boolean", false, "true")
        );
        testPinpadR.actionList.add(new ActionField("pinpad/checkConnection", "Тест связи", "Проверка связи завершена успешно"));
        modelList.add(testPinpadR);

        //Кухонные принтеры
        DeviceModelRecord escPosKPR = new DeviceModelRecord();
        escPosKPR.name = ESCPOSKitchenPrinter.class.getName();
        escPosKPR.title = "ESC/POS принтер";
        escPosKPR.type = DeviceType.KITCHEN_PRINTER;
        // The kitchen ESC/POS printer shares port 6001 with the receipt ESC/POS entry, so the 9100
        // rule in getFindNetworkAddress applies to both.
        escPosKPR.portList = Arrays.asList(DevicePortType.LAN);
        escPosKPR.defaultLanPort = 6001;
        escPosKPR.configList = new ArrayList<>();
        // The values 1 to 3 stored under printerNum are what getKitchenPrinterDeviceByNum compares
        // against a running kitchen printer's config.
        escPosKPR.configList.add(new ConfigField("Номер принтера", "printerNum", "list", true, "1",
                Arrays.asList(
                        new SelectValueRecord("1", "Принтер №1"),
                        new SelectValueRecord("2", "Принтер №2"),
                        new SelectValueRecord("3", "Принтер №3")
                )
        ));
        escPosKPR.configList.add(new ConfigField("Наименование принтера", "printServiceName", "text", false, null, "USB", false, null));
        escPosKPR.configList.add(
                new ConfigField("Ширина ленты", "lineWidth", "list", true, "42", null, true,
                        Arrays.asList(
                                new SelectValueRecord("32", "57мм (32 символа)"),
                                new SelectValueRecord("42", "80мм (42 символа)"),
                                new SelectValueRecord("48", "80мм (48 символов)")
                        )
                )
        );
        escPosKPR.configList.add(
                new ConfigField("Кодировка", "encoding", "list", true, "cp866", null, true,
                        Arrays.asList(
                                new SelectValueRecord("cp866", "cp866"),
                                new SelectValueRecord("cp1251", "cp1251"),
                                new SelectValueRecord("utf-8", "utf-8")
                        )
                )
        );
        escPosKPR.configList.add(new ConfigField("Кодовая страница", "codePage", "number", true, "17", null, true, null));
        escPosKPR.configList.add(
                new ConfigField("Масштаб", "scale", "list", true, "1", null, true,
                        Arrays.asList(
                                new SelectValueRecord("0", "Мелкий размер"),
                                new SelectValueRecord("1", "Обычный размер"),
                                new SelectValueRecord("2", "Средний размер (2x)"),
                                new SelectValueRecord("3", "Крупный размер (3x)")
                        )
                )
        );
        escPosKPR.configList.add(new ConfigField("Код инициализации", "initBytes", "text", false, "", null, true, null));
        escPosKPR.actionList = new ArrayList<>();
        escPosKPR.actionList.add(new ActionField("kitchenprinter/checkConnection", "Тест связи", "Проверка связи завершена успешно"));
        modelList.add(escPosKPR);

        DeviceModelRecord frKP = new DeviceModelRecord();
        frKP.name = FRKitchenPrinter.class.getName();
        // A kitchen printer entry that carries only a printer number and a connection test, with
        // no port list.
        frKP.title = "печатать на кассе";
        frKP.type = DeviceType.KITCHEN_PRINTER;
        frKP.configList = new ArrayList<>();
        frKP.configList.add(new ConfigField("Номер принтера", "printerNum", "list", true, "1",
                Arrays.asList(
                        new SelectValueRecord("1", "Принтер №1"),
                        new SelectValueRecord("2", "Принтер №2"),
                        new SelectValueRecord("3", "Принтер №3")
                )
        ));
        frKP.actionList = new ArrayList<>();
        frKP.actionList.add(new ActionField("kitchenprinter/checkConnection", "Тест связи", "Проверка связи завершена успешно"));
        modelList.add(frKP);

        //Сканеры штрих-кода
        DeviceModelRecord cameraSR = new DeviceModelRecord();
        cameraSR.name = CameraBarcodeScanner.class.getName();
        cameraSR.title = "Камера Android";
        cameraSR.type = DeviceType.BARCODE_SCANNER;
        // Camera scanner: three boolean toggles, each defaulting to true. No port list or action
        // list is set.
        cameraSR.configList.addAll(
                Arrays.asList(
                        new ConfigField("Включить подсветку", "turnLightOn", "boolean", false, "true"),
                        new ConfigField("Включить звуковое уведомление", "turnSoundOn", "boolean", false, "true"),
                        new ConfigField("Включить вибрацию", "turnVibrationOn", "boolean", false, "true")
                )
        );
        modelList.add(cameraSR);

        DeviceModelRecord comSR = new DeviceModelRecord();
        comSR.name = ComBarcodeScanner.class.getName();
        comSR.title = "Сканер штрих-кодов (COM)";
        comSR.type = DeviceType.BARCODE_SCANNER;
        comSR.configList = new ArrayList<>();
        // vendorId is a number field with no default value.
        comSR.configList.addAll(
                Arrays.asList(
                        new ConfigField("VendorId", "vendorId", "number", false, null)
                )
        );
        modelList.add(comSR);
    }

    /**
     * Linear search by class name; className must not be null. Returns null for any name that
     * matches no catalogue entry.
     */
    public DeviceModelRecord getDeviceModelByClass(String className) {
        for (DeviceModelRecord r : modelList) {
            if (className.equals(r.name)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Order of steps: assign GUIDs, save, rebuild the devices, load their info, save again, then
     * return the stored copy. With isCheckConnection true, a failure during init or info loading
     * is thrown only after the first save, so the new GUIDs stay saved even though the call fails.
     */
    public AppSettingsRecord saveConfig
            (AppSettingsRecord appSettingsRecord, String deviceGuid, boolean isCheckConnection) throws Throwable {
        if (appSettingsRecord.deviceList == null) {
            appSettingsRecord.deviceList = new ArrayList<>();
        }
        String generateGuid = null;
        // Every entry without a GUID gets a random UUID. generateGuid keeps only the last one, so
        // when two new entries arrive in one call, the second entry's GUID is the one used below.
        for (DeviceSettingsRecord d : appSettingsRecord.deviceList) {
            if (StringUtils.isEmpty(d.guid)) {
                d.guid = UUID.randomUUID().toString();
                generateGuid = d.guid;
            }
        }
        // A deviceGuid passed by the caller always wins. Without one, the newly added device
        // becomes the device whose init error is reported.
        if (deviceGuid == null && generateGuid != null) {
            deviceGuid = generateGuid;
        }
        // Saved before the rebuild so that the new GUIDs are stored even if initialisation then
        // throws.
        configService.saveSettings(appSettingsRecord);
        initDeviceList(appSettingsRecord, isCheckConnection, deviceGuid);
        loadDeviceInfo(appSettingsRecord, isCheckConnection);
        // Returns what configService now holds rather than the argument, so the result reflects
        // the later save in loadDeviceInfo.
        return configService.getSettings();
    }

    /**
     * Asks each running device to load its info from its own settings entry, then saves the whole
     * settings record so that anything the devices wrote into their entries is kept.
     */
    private void loadDeviceInfo(AppSettingsRecord appSettingsRecord, boolean isCheckConnection) throws ClientException, IOException {

        for (AbstractDevice d : deviceList) {
            // This call is outside the try. If a running device's GUID has no settings entry,
            // getDeviceSettings throws ClientException whatever isCheckConnection is, and the
            // final save is skipped.
            DeviceSettingsRecord deviceSettingsRecord = getDeviceSettings(appSettingsRecord, d.getGuid());
            try {
                d.loadDeviceInfo(deviceSettingsRecord);
            } catch (Throwable e) {
                // In check mode the first failure ends the loop, so later devices get no info and
                // the settings are not saved. Otherwise the error is logged and the next device is
                // tried.
                if (isCheckConnection) {
                    throw e;
                } else {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        configService.saveSettings(appSettingsRecord);
    }

    /**
     * Rebuilds deviceList from the settings entries, in their order. Example: entries A, B and C,
     * where A and C fail onInit. With deviceGuid set to C, C's error is thrown. With deviceGuid
     * set to B, which succeeds, A's error is thrown because it was seen first.
     */
    private void initDeviceList
            (AppSettingsRecord appSettingsRecord, boolean isCheckConnection, String deviceGuid) throws Throwable {
        // Stopping first makes sure the old device objects are destroyed and deviceList is a fresh
        // empty list before any device is added. A null settings list therefore leaves no devices
        // running.
        stopDeviceList();
        if (appSettingsRecord.deviceList == null) {
            return;
        }
        Throwable initError = null;
        for (DeviceSettingsRecord device : appSettingsRecord.deviceList) {
            try {
                // An entry set to Bluetooth with no address is looked up through
                // findDeviceService. If an address is found, it is written into the entry and the
                // whole settings record is saved straight away.
                if (DevicePortType.BLUETOOTH.equals(device.portType)
                        && StringUtils.isEmpty(device.bluetoothAddress)) {
                    DeviceSettingsRecord foundDevice =
                            findDeviceService.findDevice
                                    (this, device.modelClassName, DevicePortType.BLUETOOTH);
                    if (foundDevice != null && foundDevice.bluetoothAddress != null) {
                        device.bluetoothAddress = foundDevice.bluetoothAddress;
                        configService.saveSettings(appSettingsRecord);
                    }
                }
            } catch (Exception e) {
                // A discovery failure is only logged. The device is still created, with its
                // address still empty.
                logger.error(e.getMessage(), e);
            }
            // This call is outside the try. A missing class or constructor, or a failing
            // constructor, propagates at once and ends the loop with only the earlier devices in
            // deviceList.
            AbstractDevice d = initDevice(device);
            try {
                d.onInit();
            } catch (Throwable e) {
                // Check mode keeps one error: the first failure, replaced by the failure of the
                // device matching deviceGuid if that device fails too.
                if (isCheckConnection) {
                    if (initError == null) {
                        initError = e;
                    }
                    if (deviceGuid != null && deviceGuid.equals(d.getGuid())) {
                        initError = e;
                    }
                } else {
                    logger.error(e.getMessage(), e);
                }
            }
            // Added even when onInit failed, so the lookups below can return a device that did not
            // start.
            deviceList.add(d);
        }
        // Thrown only after every entry has been handled, so all devices are already in deviceList
        // when the error reaches saveConfig, which then skips loadDeviceInfo.
        if (initError != null) {
            throw initError;
        }
    }

    /**
     * Calls onDestroy on each running device and logs any failure, so one failing device does not
     * stop the rest. deviceList is replaced afterwards even when it was null.
     */
    public void stopDeviceList() {
        if (deviceList != null) {
            for (AbstractDevice d : deviceList) {
                try {
                    d.onDestroy();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        deviceList = new ArrayList<>();
    }

    /**
     * Rebuilds the devices from the stored settings without check mode. It lets nothing escape:
     * every failure is caught and logged.
     */
    public void initDeviceList() {
        try {
            initDeviceList(configService.getSettings(), false, null);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Loads info for the current deviceList from the stored settings and logs any error. It only
     * reaches devices already built by an earlier init call.
     */
    public void initDeviceInfo() {
        try {
            loadDeviceInfo(configService.getSettings(), false);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The class named by modelClassName must be an AbstractDevice with a public constructor taking
     * Context, DeviceSettingsRecord and CommandQueue, because getConstructor finds only public
     * constructors. The service back-reference is set after construction, so it is not available
     * inside that constructor.
     */
    private AbstractDevice initDevice(DeviceSettingsRecord device) throws Exception {
        Class clazz = Class.forName(device.modelClassName);
        AbstractDevice ret =
                (AbstractDevice) clazz
                        .getConstructor(Context.class, DeviceSettingsRecord.class, CommandQueue.class)
                        .newInstance(context, device, commandQueue);
        ret.setDeviceService(this);
        return ret;
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes the catalogue
     * used by every lookup in this service.
     */
    public List<DeviceModelRecord> getModelList() {
        return modelList;
    }

    /**
     * Builds a fresh snapshot: the app version, this device's IP from Utils.getClientIP(true), and
     * one info record per running device, in deviceList order. Before any init the device list in
     * the snapshot is empty.
     */
    public StatusRecord getDeviceStatusInfo() throws Exception {
        StatusRecord ret = new StatusRecord();
        ret.version = version;
        ret.versionCode = versionCode;
        ret.ipAddress = Utils.getClientIP(true);
        ret.deviceList = new ArrayList<>();
        if (deviceList != null) {
            for (AbstractDevice d : deviceList) {
                ret.deviceList.add(d.getInfoRecord());
            }
        }
        return ret;
    }

    /**
     * A null guid returns the first check printer in deviceList order. Otherwise it returns only
     * the check printer with that GUID, or null if there is none. The kitchen printer, pinpad and
     * scanner lookups below follow the same pattern.
     */
    public AbstractCheckPrinter getCheckPrinterDevice(String guid) {
        if (deviceList == null) {
            return null;
        }
        for (AbstractDevice d : deviceList) {
            if (!(d instanceof AbstractCheckPrinter)) {
                continue;
            }
            if (guid != null && !guid.equals(d.getGuid())) {
                continue;
            }
            return (AbstractCheckPrinter) d;
        }
        return null;
    }

    public AbstractKitchenPrinter getKitchenPrinterDevice(String guid) {
        if (deviceList == null) {
            return null;
        }
        for (AbstractDevice d : deviceList) {
            if (!(d instanceof AbstractKitchenPrinter)) {
                continue;
            }
            if (guid != null && !guid.equals(d.getGuid())) {
                continue;
            }
            return (AbstractKitchenPrinter) d;
        }
        return null;
    }

    /**
     * Matches on the printerNum config entry instead of the GUID. printerNum must not be null,
     * since equals is called on it. Devices with no settings or no config are skipped. Example:
     * "2" returns the first kitchen printer whose config holds "2", one of the three catalogue
     * choices.
     */
    public AbstractKitchenPrinter getKitchenPrinterDeviceByNum(String printerNum) {
        if (deviceList == null) {
            return null;
        }
        for (AbstractDevice d : deviceList) {
            if (!(d instanceof AbstractKitchenPrinter)) {
                continue;
            }
            if (d.getSettingsRecord() == null || d.getSettingsRecord().config == null) {
                continue;
            }
            if (!printerNum.equals(d.getSettingsRecord().config.get("printerNum"))) {
                continue;
            }
            return (AbstractKitchenPrinter) d;
        }
        return null;
    }

    public AbstractPinpad getPinpadDevice(String guid) {
        if (deviceList == null) {
            return null;
        }
        for (AbstractDevice d : deviceList) {
            if (!(d instanceof AbstractPinpad)) {
                continue;
            }
            if (guid != null && !guid.equals(d.getGuid())) {
                continue;
            }
            return (AbstractPinpad) d;
        }
        return null;
    }

    public AbstractBarcodeScanner getBarcodeScannerDevice(String guid) {
        if (deviceList == null) {
            return null;
        }
        for (AbstractDevice d : deviceList) {
            if (!(d instanceof AbstractBarcodeScanner)) {
                continue;
            }
            if (guid != null && !guid.equals(d.getGuid())) {
                continue;
            }
            return (AbstractBarcodeScanner) d;
        }
        return null;
    }

    /**
     * Linear search in the given settings; expects a non-null device list and guid. A GUID with no
     * entry raises ClientException with the GUID in the message, and that exception is what ends
     * loadDeviceInfo for an unknown device.
     */
    public DeviceSettingsRecord getDeviceSettings
            (AppSettingsRecord appSettingsRecord, String guid) throws ClientException {
        for (DeviceSettingsRecord d : appSettingsRecord.deviceList) {
            if (guid.equals(d.guid)) {
                return d;
            }
        }
        throw new ClientException("Не найдены настройки для устройства: " + guid);
    }

    /**
     * Collects five groups of log files, uploads them in one request titled fileTitle, then asks
     * each running EvotorCheckPrinter to send its own logs. Old archives are pruned before
     * collecting and again at the end. An exception from the upload or from an Evotor send skips
     * the remaining steps, including the second pruning.
     */
    public void sendLogFiles(Activity mainActivity, String fileTitle) throws IOException, ClientException {
        LogUtils.removeOldArhives(context);

        //Соберем файлы логов
        List<File> fileList = new ArrayList<>();
        List<File> fileListYTC = LogUtils.getYTCLogFile(context);
        if (!fileListYTC.isEmpty()) {
            fileList.addAll(fileListYTC);
        }
        List<File> fileListFront = LogUtils.getFrontLogFile(context);
        if (!fileListFront.isEmpty()) {
            fileList.addAll(fileListFront);
        }
        List<File> fileListCrpt = LogUtils.getCrptLogFile(context);
        if (!fileListCrpt.isEmpty()) {
            fileList.addAll(fileListCrpt);
        }
        List<File> fileListKKM = LogUtils.getKKMLogFiles(context);
        if (!fileListKKM.isEmpty()) {
            fileList.addAll(fileListKKM);
        }
        // Pinpad logs are gathered through the Activity, not the stored context.
        List<File> fileListPinpad = LogUtils.getPinpadLogFiles(mainActivity);
        if (!fileListPinpad.isEmpty()) {
            fileList.addAll(fileListPinpad);
        }

        //Отправим файлы
        logger.info("Отправка файлов: " + fileList.size());
        // LinkedHashMap keeps the collection order. Each file is sent under its own name, and a
        // File that appears in two groups is sent only once.
        Map<File, String> files = new LinkedHashMap<>();
        for (File f : fileList) {
            files.put(f, f.getName());
        }
        Utils.sendFileToServer("https://logs.example/utils/send_log_file.php", files, fileTitle);

        //Отправим логи с касс
        if (deviceList != null) {
            for (AbstractDevice d : deviceList) {
                // Any instance of EvotorCheckPrinter or a subclass of it takes part; all other
                // devices are skipped.
                if (d instanceof EvotorCheckPrinter) {
                    EvotorCheckPrinter printer = (EvotorCheckPrinter) d;
                    printer.sendLogFromDevice();
                }
            }
        }

        //Удалим старые архивы
        LogUtils.removeOldArhives(context);
    }

    /**
     * Finds LAN hosts that answer on the default port of the requested model. Example: the ESC/POS
     * class name gives ports [6001, 9100] and the Sber class name gives [8888]. An empty or
     * unknown name returns an empty result without scanning.
     */
    public FindNetworkAddressResult getFindNetworkAddress(FindNetworkAddressRecord requestData) throws IOException {
        if (StringUtils.isEmpty(requestData.modelClassName)) {
            return new FindNetworkAddressResult();
        }

        //Запросим определение портов для класса модели устройства
        List<Integer> portList = new ArrayList<>();
        for (DeviceModelRecord r : modelList) {
            if (requestData.modelClassName.equals(r.name)) {
                if (r.defaultLanPort != null) {
                    portList.add(r.defaultLanPort);
                    // An Integer compared with an int literal is unboxed and compared by value.
                    // Both ESC/POS entries use 6001, so both get the extra port.
                    if (r.defaultLanPort == 6001) {
                        //Специальное правило для ESC POS
                        portList.add(9100);
                    }
                }
                // Stops at the first model with a matching name, whether or not it has a port.
                break;
            }
        }
        // Also covers a matching model whose defaultLanPort is null, so no scan runs without a
        // port.
        if (portList.isEmpty()) {
            return new FindNetworkAddressResult();
        }

        NetworkUtils networkUtils = new NetworkUtils();
        String clientIP = networkUtils.getClientIP();
        FindNetworkAddressResult responseData = new FindNetworkAddressResult();
        // findHost searches from this device's own IP using the collected ports.
        responseData.list = networkUtils.findHost(clientIP, portList);
        return responseData;
    }

    public FreeNetworkAddressRecord getFindFreeNetworkAddress() throws IOException {
        NetworkUtils networkUtils = new NetworkUtils();
        String clientIP = networkUtils.getClientIP();
        FreeNetworkAddressRecord responseData = new FreeNetworkAddressRecord();
        responseData.ip = networkUtils.findFreeHost(clientIP);
        responseData.gateway = networkUtils.getSubnet(clientIP) + ".1";
        responseData.mask = "255.255.255.0";
        return responseData;
    }
}
