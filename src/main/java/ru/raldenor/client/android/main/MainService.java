/*
 * Foreground Android service hosting the app's local command servers. onStartCommand first stops
 * anything running, then startServer builds the services in dependency order (config, queue,
 * devices, command processor), starts an HTTP server on port 4800 and an HTTPS server on 4900,
 * creates the JavaScript bridge server, schedules a remote check loader and an idle printer
 * disconnect timer, and loads device info in the background. deviceService, configService and
 * androidJSServer are static so JavaScriptInterface can reach them, and each start replaces them.
 * stop releases devices, servers and timers, both before a restart and on destroy.
 */
package ru.raldenor.client.android.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.BuildConfig;
import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolExCheckPrinter;
import ru.raldenor.client.android.v3.services.CommandProcessor;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.services.CrptClientService;
import ru.raldenor.client.android.v3.services.DeviceService;
import ru.raldenor.client.android.v3.services.FindDeviceService;
import ru.raldenor.client.android.v3.services.RemoteCheckPrintService;
import ru.raldenor.client.android.v3.utils.Utils;

public class MainService extends Service {
    /**
     * Passed to DeviceService together with versionCode when it is created.
     */
    public static String version = "3.0.40.android";
    public static Integer versionCode = BuildConfig.VERSION_CODE;


    private HttpWebServer httpServer;
    private HttpsWebServer httpsServer;

    private Timer loadCheckTimer;
    private Timer disconnectPrinterTimer;
    private CrptClientService crptClientService;

    private RemoteCheckPrintService remoteCheckPrintService;
    private FindDeviceService findDeviceService;
    /**
     * Static so JavaScriptInterface can reach them; null before the first startServer and replaced
     * on each later one.
     */
    public static DeviceService deviceService;
    public static ConfigService configService;
    private CommandQueue commandQueue;

    private CommandProcessor commandProcessor;

    public static AndroidJSServer androidJSServer;
    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onCreate() {
        super.onCreate();
        // Only when Build.PRODUCT is google_sdk does networking get told to prefer IPv4.
        if ("google_sdk".equals(Build.PRODUCT)) {//Эмулятор
            System.setProperty("java.net.preferIPv6Addresses", "false");
            System.setProperty("java.net.preferIPv4Stack", "true");
        }
        // The notification id must be nonzero; going foreground in onCreate happens before any
        // start command is handled.
        startForeground(1337, getNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Each start command tears down the previous servers and timers first; otherwise a second
        // start would try to bind ports 4800 and 4900 while they are still in use.
        stop();
        startServer();
        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and reruns startServer.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
        logger.info("On destroy");
    }

    /**
     * Can run before startServer has set anything, so every field is null-checked; fields stay
     * assigned after stopping.
     */
    public void stop() {
        try {
            if (deviceService != null) {
                deviceService.stopDeviceList();
            }
            if (httpServer != null) {
                httpServer.stop();
            }
            if (httpsServer != null) {
                httpsServer.stop();
            }
            if (loadCheckTimer != null) {
                loadCheckTimer.cancel();
            }
            if (disconnectPrinterTimer != null) {
                disconnectPrinterTimer.cancel();
            }
        } catch (Exception e) {
        }
    }

    public boolean startServer() {
        // Set as a JVM-wide system property before the servers are created.
        System.setProperty("AccessControlAllowHeader", "*");
        logger.info("Start application");
        try {
            findDeviceService = new FindDeviceService();
            configService = new ConfigService(getApplicationContext());
            commandQueue = new CommandQueue();
            deviceService = new DeviceService(configService, commandQueue, getApplicationContext(), findDeviceService, version, versionCode);
            // A true result means settings were created just now, and they are then written out
            // through deviceService.saveConfig.
            if (configService.initDeviceSettingsIfFirstStart(deviceService, findDeviceService)) {
                deviceService.saveConfig(configService.getSettings(), null, false);
            } else {
                // Если настройки уже есть, инициализация устройств начинается здесь
                deviceService.initDeviceList();
            }
            logger.info("Устройства инициализированы");

            // The command processor shares the same commandQueue that deviceService was built
            // with.
            commandProcessor = new CommandProcessor(deviceService, commandQueue, configService);
            remoteCheckPrintService = new RemoteCheckPrintService(deviceService, configService);

            crptClientService = new CrptClientService(getApplicationContext());

            // Any exception from here on makes startServer return false; parts already started
            // stay in their fields, so a later stop can still shut them down.
            httpServer = new HttpWebServer(4800, commandProcessor, deviceService, configService, crptClientService);
            httpServer.start(5000, false);
            logger.info("Http сервер успешно запущен на порту: 4800");

            httpsServer = new HttpsWebServer(4900, commandProcessor, deviceService, configService, crptClientService);
            httpsServer.start(5000, false);
            logger.info("Https сервер успешно запущен на порту: 4900");


            // Until this line the static field still holds the previous instance or null.
            androidJSServer = new AndroidJSServer(commandProcessor, deviceService, configService);

            loadCheckTimer = new Timer();
            // The first run is after 1 minute, then every 3 minutes (1000 * 60 * 3 = 180000 ms);
            // exceptions are caught because an uncaught one would end the Timer thread and all
            // later runs.
            loadCheckTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        remoteCheckPrintService.processLoadChecksForPrint();

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }, 1000 * 60, 1000 * 60 * 3);

            disconnectPrinterTimer = new Timer();
            // The first run is after 30 s, then every 15 s; disconnectKkmIfNeed catches Throwable
            // around the disconnect for the same reason.
            disconnectPrinterTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    disconnectKkmIfNeed();
                }
            }, 1000 * 30, 1000 * 15);
            //Инициализация данных об устройствах запускается в отдельном потоке
            new AsyncTask<Void, String, Void>() {
                @SuppressLint("WrongThread")
                protected Void doInBackground(Void... voids) {
                    try {
                        @SuppressLint("WrongThread") String ip = Utils.getClientIP(true);
                        logger.info("IP адрес: " + ip);
                    } catch (Exception e) {
                        logger.info(e.getMessage(), e);
                    }
                    try {
                        deviceService.initDeviceInfo();
                    } catch (Exception e) {
                        logger.info(e.getMessage(), e);
                    }
                    return null;
                }
            }.execute();

            // True once both servers are up and the timers are scheduled; device info may still be
            // loading.
            return true;
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /*Отключение ккм при неактивности*/
    private void disconnectKkmIfNeed() {
        // Only an AtolExCheckPrinter is handled; any other printer type, or none, does nothing.
        AbstractCheckPrinter checkPrinterDevice = deviceService.getCheckPrinterDevice(null);
        if (checkPrinterDevice != null && checkPrinterDevice instanceof AtolExCheckPrinter) {
            try {
                AtolExCheckPrinter atol = (AtolExCheckPrinter) checkPrinterDevice;
                atol.tryDisconnectIfNeed();

            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }

    }

    public Notification getNotification() {
        // Below API 26 the id stays empty, and NotificationCompat ignores channels on those
        // versions.
        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createChannel();
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(
                android.R.drawable.ic_menu_mylocation).setContentTitle("snap map fake location").setContentTitle("Service").setContentText("Обработка запросов").setPriority(
                NotificationCompat.PRIORITY_LOW).setCategory(Notification.CATEGORY_SERVICE).build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        String name = "YT ";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel("YT", name, importance);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return "YT";
    }


}
