/*
 * Screen that shows a camera preview and hands the scanning work to BarcodeScannerProcessor. It
 * reads a BarcodeScannerStartRecord and a light flag from the launching Intent, both put there by
 * MainActivity.startScanBarCode. It shows the record's message under the preview and then
 * configures the camera. Permission results are forwarded to the processor.
 */
package ru.raldenor.client.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.R;
import ru.raldenor.client.android.fragments.BarcodeScannerProcessor;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStartRecord;

public class BarcodeScannerActivity extends AppCompatActivity {
    public static final String SCAN_RECORD = "ru.raldenor.client.mspos.activities.scan.BarcodeScanner.scanRecord";
    public static final String SCAN_TURN_LIGHT = "ru.raldenor.client.mspos.activities.scan.BarcodeScanner.turnLight";

    protected Logger logger = LoggerFactory.getLogger(getClass());
    BarcodeScannerStartRecord record;

    private TextView textField;

    private PreviewView pvScan;
    private BarcodeScannerProcessor barcodeScannerProcessor;

    private boolean turnLightOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_barcode_scanner);

        Intent intent = this.getIntent();

        // The launcher must supply SCAN_RECORD; without it record is null and reading
        // record.message throws a NullPointerException.
        record = (BarcodeScannerStartRecord) intent.getSerializableExtra(SCAN_RECORD);

        textField = findViewById(R.id.bottomText);
        textField.setText(record.message);

        pvScan = findViewById(R.id.cameraView);

        // Defaults to false when the launching Intent carries no light extra.
        turnLightOn = this.getIntent().getBooleanExtra(SCAN_TURN_LIGHT, false);

        barcodeScannerProcessor = new BarcodeScannerProcessor(this, pvScan);
        barcodeScannerProcessor.setupCamera(record, turnLightOn);
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Forwarded so the processor sees the permission outcome; skipped while the processor has
        // not been created.
        if (barcodeScannerProcessor != null) {
            barcodeScannerProcessor.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
