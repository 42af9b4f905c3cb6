/*
 * Scans barcodes with the device camera through the app's main activity and fragment, and hands
 * each result back to a waiting caller. startScan and stopScan post UI work to the main thread,
 * onReceiveNextValue stores a result in currentValue, and getNextValue polls that field and
 * consumes it. Only the latest value is held, so a scan that arrives before the previous one is
 * taken replaces it.
 */
package ru.raldenor.client.android.v3.barcodescanner.device;

import android.content.Context;
import android.os.Vibrator;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import ru.raldenor.client.android.R;
import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.fragments.MainFragment;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerNotifyRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerNotifyType;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerScanRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStartRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStopRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerSupportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.SoundUtils;
import ru.raldenor.client.android.v3.utils.HexUtil;
import ru.raldenor.client.android.v3.utils.StringUtils;

public class CameraBarcodeScanner extends AbstractBarcodeScanner {
    /**
     * Set by every constructor call, so it gives static access to the most recently created camera
     * scanner.
     */
    public static CameraBarcodeScanner self;
    /**
     * Volatile because it is written in onReceiveNextValue and read in getNextValue from another
     * thread; null means no pending scan.
     */
    public volatile BarcodeScannerScanRecord currentValue;

    public CameraBarcodeScanner(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
        self = this;
    }

    @Override
    public BarcodeScannerSupportRecord getSupportRecord() {
        BarcodeScannerSupportRecord r = new BarcodeScannerSupportRecord();
        r.needStartEnd = r.notify = true;
        return r;
    }

    @Override
    public void startScan(final BarcodeScannerStartRecord scanRecord) throws ClientException {
        if (StringUtils.isEmpty(scanRecord.message)) {
            scanRecord.message = "Отсканируйте штрих-код";
        }

        // The light is switched on only when the config value is exactly the string true; a
        // missing key gives false.
        final boolean turnLightOn = "true".equals(settingsRecord.config.get("turnLightOn"));
        MainActivity.self.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null scanMultipleCodes counts as false. Multi-code mode uses the fragment's
                // scanner; single mode first stops any running fragment scanner and then starts
                // the activity's scan.
                if (Boolean.TRUE.equals(scanRecord.scanMultipleCodes)) {
                    MainFragment.mainFragment.startBarcodeScanner(scanRecord, turnLightOn);
                } else {
                    MainFragment.mainFragment.stopBarcodeScanner();
                    MainActivity.self.startScanBarCode(scanRecord, turnLightOn);
                }
            }
        });
    }

    @Override
    public void stopScan(BarcodeScannerStopRecord scanRecord) throws ClientException {
        MainActivity.self.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainFragment.mainFragment.stopBarcodeScanner();
            }
        });
    }

    @Override
    public void notifyScan(BarcodeScannerNotifyRecord scanRecord) {
        // Any failure in sound or vibration is logged and swallowed, so notifying never throws.
        try {
            // Sound and vibration are separate options, each on only for the exact string true; an
            // ERROR type plays the error sound and every other type plays the beep.
            if ("true".equals(settingsRecord.config.get("turnSoundOn"))) {
                if (BarcodeScannerNotifyType.ERROR.equals(scanRecord.type)) {
                    new SoundUtils().playBeepSound(context, R.raw.error);
                } else {
                    new SoundUtils().playBeepSound(context, R.raw.beep);
                }
            }

            if ("true".equals(settingsRecord.config.get("turnVibrationOn"))) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(200);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public synchronized BarcodeScannerScanRecord getNextValue() throws ClientException {
        int i = 0;
        while (++i <= 300) {
            if (currentValue != null) {
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                break;
            }
        }
        logger.info("get next value: " + (currentValue != null ? "yes" : "no"));
        if (currentValue != null) {
            BarcodeScannerScanRecord res = new BarcodeScannerScanRecord();
            res.scanValue = currentValue.scanValue;
            res.bytesHex = currentValue.bytesHex;
            currentValue = null;
            return res;
        }
        return null;
    }

    public void onReceiveNextValue(String value) {
        logger.info("Scan value: " + value);
        value = value.trim();

        BarcodeScannerScanRecord bsr = new BarcodeScannerScanRecord();
            bsr.scanValue = value;
        try {
            // The hex form is built from the cp1251 bytes of the trimmed value, with a final 0x0D
            // byte dropped. For AB1 it covers the three bytes 0x41 0x42 0x31.
            byte[] bytes = value.getBytes("cp1251");
            logger.info("HEX: " + convertBytesToHex(bytes));
            if (bytes.length > 0 && bytes[bytes.length-1] == 0x0D) {
                bytes = Arrays.copyOf(bytes, bytes.length - 1);
            }
            bsr.bytesHex = convertBytesToHex(bytes);
        } catch (UnsupportedEncodingException e) {
        }
        currentValue = bsr;
    }

    protected String convertBytesToHex (byte[] bytes) {
        return HexUtil.convertBytesToHex(bytes);
    }
}
