package ru.raldenor.client.android.v3.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.raldenor.client.android.AppHarness;
import ru.raldenor.client.android.R;
import ru.raldenor.client.android.activities.BarcodeScannerActivity;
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
        app.saveDevices("{\"name\":\"Camera\",\"modelClassName\":\"ru.raldenor.client.android.v3.barcodescanner.device.CameraBarcodeScanner\","
                + "\"type\":\"BARCODE_SCANNER\",\"config\":{\"turnLightOn\":\"true\"}}");
    }

    @After
    public void stop() {
        System.clearProperty("camera.image");
        if (app != null)
            app.close();
    }

    /** A 640x480 picture with the codes drawn at the given heights (top of each code). */
    private File picture(String name, Object... codes) throws Exception {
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

    private JsonNode scanner(String action, String data) throws Exception {
        JsonNode result = app.action(action, data);
        assertTrue(action + ": " + result, result.get("isSuccess").asBoolean());
        return result.get("data");
    }

    @Test
    public void oneCodeOpensTheScanScreenAndTheFirstCodeClosesIt() throws Exception {
        String[][] cases = {{EAN, "EAN_13", "34 30 30 36"}, {QR, "QR_CODE", "68 74 74 70"}};
        for (String[] c : cases) {
            System.setProperty("camera.image", picture(c[1], c[0], BarcodeFormat.valueOf(c[1]), 150).getPath());
            scanner("barcodescanner/start", "{\"message\":\"Наведите камеру\"}");
            AppHarness.idle(100);
            Intent started = shadowOf(app.activity.get()).getNextStartedActivity();
            assertEquals(BarcodeScannerActivity.class.getName(), started.getComponent().getClassName());
            // Android would start the screen the app asked for
            try (ActivityController<BarcodeScannerActivity> screen = Robolectric.buildActivity(BarcodeScannerActivity.class, started).setup()) {
                JsonNode value = scanner("barcodescanner/nextValue", "{}");
                assertEquals(c[0], value.get("scanValue").asText());
                assertTrue(value.get("bytesHex").asText().startsWith(c[2]));
                assertTrue(screen.get().isFinishing());
            }
        }
    }

    @Test
    public void manyCodesScanInThePreviewBandUntilStopped() throws Exception {
        // a QR code above the band the screen accepts, an EAN-13 code inside it
        System.setProperty("camera.image", picture("both", QR, BarcodeFormat.QR_CODE, 20, EAN, BarcodeFormat.EAN_13, 270).getPath());
        scanner("barcodescanner/start", "{\"scanMultipleCodes\":true}");
        View preview = MainFragment.mainFragment.getView().findViewById(R.id.cameraView);
        AppHarness.idle(100);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(EAN, scanner("barcodescanner/nextValue", "{}").get("scanValue").asText());
        assertEquals(EAN, scanner("barcodescanner/nextValue", "{}").get("scanValue").asText());
        scanner("barcodescanner/stop", "{}");
        AppHarness.idle(100);
        assertEquals(View.GONE, preview.getVisibility());
        assertNotNull(preview);
    }
}
