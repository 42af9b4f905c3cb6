package ru.raldenor.client.android.v3.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.raldenor.client.android.AppHarness;
import ru.raldenor.client.android.R;
import ru.raldenor.client.android.fragments.MainFragment;

/** CameraBarcodeScanner's jobs through /device/action/: the camera looks at pictures made here. */
@RunWith(RobolectricTestRunner.class)
public class CameraBarcodeScannerTest {
    static final String EAN = "4006381333931";
    static final String QR = "https://example.org/check?fn=9999078900004312";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHarness app;

    @Before
    public void start() throws Exception {
        app = AppHarness.start();
        // This device list is replaced later by any test that saves its own.
        app.saveDevices("{\"name\":\"Camera\",\"modelClassName\":\"ru.raldenor.client.android.v3.barcodescanner.device.CameraBarcodeScanner\","
                + "\"type\":\"BARCODE_SCANNER\",\"config\":{\"turnLightOn\":\"true\"}}");
    }

    @After
    public void stop() {
        // Cleared so that a picture from one test never leaks into the next.
        System.clearProperty("camera.image");
        if (app != null)
            app.close();
    }

    /** A 640x480 picture with the codes drawn at the given heights (top of each code). */
    private File picture(String name, Object... codes) throws Exception {
        // Codes come as triples of text, format and top. A QR code is drawn 150x150 and any other
        // format 380x90, always at x 130; for example, an EAN at top 150 covers columns 130..509
        // and rows 150..239. setRGB with 0 paints black.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 480);
        g.dispose();
        for (int i = 0; i < codes.length; i += 3) {
            BarcodeFormat format = (BarcodeFormat) codes[i + 1];
            int top = (Integer) codes[i + 2];
            BitMatrix m = new MultiFormatWriter().encode((String) codes[i], format,
                    format == BarcodeFormat.QR_CODE ? 150 : 380, format == BarcodeFormat.QR_CODE ? 150 : 90);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y))
                        image.setRGB(130 + x, top + y, 0);
        }
        File file = tmp.newFile(name + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void oneCodeOpensTheScanScreenAndTheFirstCodeClosesIt() throws Exception {
        // Each row holds the value, its format, the expected leading bytes of bytesHex (the ASCII
        // of the first four characters) and extra start options; UPC-E has to be asked for through
        // requiredTypeList.
        String[][] cases = {{EAN, "EAN_13", "34 30 30 36", ""}, {QR, "QR_CODE", "68 74 74 70", ""},
                {"01234565", "UPC_E", "30 31 32 33", ",\"requiredTypeList\":[\"UPC_E\"]"}};
        for (String[] c : cases) {
            System.setProperty("camera.image", picture(c[1], c[0], BarcodeFormat.valueOf(c[1]), 150).getPath());
            app.done("barcodescanner/start", "{\"message\":\"Наведите камеру\"" + c[3] + "}");
            JsonNode value = app.done("barcodescanner/nextValue", "{}");
            assertEquals(c[0], value.get("scanValue").asText());
            assertTrue(value.get("bytesHex").asText().startsWith(c[2]));
            AppHarness.idle(100);
            // A single-code start closes its scan screen as soon as the first code is read.
            assertTrue("the scan screen finished", AppHarness.screens.isEmpty());
        }
        // A QR code holding only spaces comes back as an empty scanValue.
        System.setProperty("camera.image", picture("blank", "  ", BarcodeFormat.QR_CODE, 150).getPath());
        app.done("barcodescanner/start", "{}");
        assertEquals("", app.done("barcodescanner/nextValue", "{}").get("scanValue").asText());
    }

    @Test
    public void manyCodesScanInThePreviewBandUntilStopped() throws Exception {
        // a QR code above the band the screen accepts, an EAN-13 code inside it
        System.setProperty("camera.image", picture("both", QR, BarcodeFormat.QR_CODE, 20, EAN, BarcodeFormat.EAN_13, 270).getPath());
        // With scanMultipleCodes the preview shows inside MainFragment instead of on a separate
        // screen.
        app.done("barcodescanner/start", "{\"scanMultipleCodes\":true}");
        View preview = MainFragment.mainFragment.getView().findViewById(R.id.cameraView);
        AppHarness.idle(100);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Only the EAN drawn at top 270 lies in the accepted band, and it keeps being returned
        // while scanning continues; the QR code at top 20 is never reported.
        assertEquals(EAN, app.done("barcodescanner/nextValue", "{}").get("scanValue").asText());
        assertEquals(EAN, app.done("barcodescanner/nextValue", "{}").get("scanValue").asText());
        app.done("barcodescanner/stop", "{}");
        AppHarness.idle(100);
        // Stopping hides the preview again.
        assertEquals(View.GONE, preview.getVisibility());
        assertNotNull(preview);
    }

    @Test
    public void notifyPlaysTheBeepOrTheErrorSoundAndVibratesAsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<MediaPlayer> played = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded in order. The stub duration of 100 keeps
        // prepare and playback working, and the file-descriptor transform turns a raw resource
        // into a string keyed by its offset, so players can be compared with the expected
        // DataSource.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        app.saveDevices("{\"name\":\"Camera\",\"modelClassName\":\"ru.raldenor.client.android.v3.barcodescanner.device.CameraBarcodeScanner\","
                + "\"type\":\"BARCODE_SCANNER\",\"config\":{\"turnSoundOn\":\"true\",\"turnVibrationOn\":\"true\"}}");
        int[] sounds = {R.raw.beep, R.raw.error};
        String[] types = {"SUCCESS", "ERROR"};
        // SUCCESS must play the beep and ERROR must play the error sound, as player 0 and player
        // 1.
        for (int i = 0; i < 2; i++) {
            app.done("barcodescanner/notifyScan", "{\"type\":\"" + types[i] + "\"}");
            try (AssetFileDescriptor sound = context.getResources().openRawResourceFd(sounds[i])) {
                DataSource expected = DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
                assertEquals(types[i], expected, shadowOf(played.get(i)).getDataSource());
            }
        }
        // With vibration on, the last vibration lasted 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        app.saveDevices("{\"name\":\"Camera\",\"modelClassName\":\"ru.raldenor.client.android.v3.barcodescanner.device.CameraBarcodeScanner\","
                + "\"type\":\"BARCODE_SCANNER\",\"config\":{}}");
        // A vibration of 5 ms is set first, so any new vibration by notifyScan would change the
        // reading; with an empty config, no sound plays and no vibration happens.
        vibrator.vibrate(5);
        app.done("barcodescanner/notifyScan", "{\"type\":\"SUCCESS\"}");
        assertEquals(2, played.size());
        assertEquals(5, shadowOf(vibrator).getMilliseconds());
    }
}
