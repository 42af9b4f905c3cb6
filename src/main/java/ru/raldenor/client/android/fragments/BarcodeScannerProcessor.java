/*
 * Drives a CameraX back-camera session that feeds frames to an ML Kit barcode scanner configured
 * from a BarcodeScannerStartRecord. setupCamera waits for the camera provider on the main executor
 * and binds a preview and an analysis use case to the activity's lifecycle. If the camera
 * permission is missing, it requests it instead, and the host must forward the answer to
 * onRequestPermissionsResult, which repeats the setup. Each analysed frame is filtered by crop
 * band, QR prefix and preferred type, and throttled to one hit per 1500 ms. A hit goes to
 * CameraBarcodeScanner.self, and in single-code mode the activity is closed with RESULT_OK.
 */
package ru.raldenor.client.android.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.v3.barcodescanner.device.CameraBarcodeScanner;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStartRecord;

public class BarcodeScannerProcessor {
    protected Logger logger = LoggerFactory.getLogger(getClass());
    private PreviewView pvScan;
    private AppCompatActivity context;

    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private BarcodeScanner barcodeScanner;
    private CameraSelector cameraSelector;

    /**
     * Kept together with turnLightOn so that a setup repeated after the permission grant uses the
     * same options.
     */
    private BarcodeScannerStartRecord record;
    private boolean turnLightOn;

    /**
     * The request code sent with the permission request; onRequestPermissionsResult ignores any
     * other code.
     */
    private int PERMISSION_CAMERA_REQUEST = 1;

    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    /**
     * Epoch milliseconds before which decoded frames are ignored; zero lets the first hit through
     * at once.
     */
    private long nextAllowedTimeToScan = 0;

    public BarcodeScannerProcessor(AppCompatActivity context, PreviewView pvScan) {
        this.context = context;
        this.pvScan = pvScan;
    }

    public void setupCamera(BarcodeScannerStartRecord rec, boolean turnLightOn) {
        this.record = rec;
        this.turnLightOn = turnLightOn;

        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);

        // The listener runs on the main thread once the provider future completes, so get() does
        // not block here.
        cameraProviderFuture.addListener(() -> {

            try {
                cameraProvider = cameraProviderFuture.get();

                if (isCameraPermissionGranted()) {
                    bindCameraUseCases();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    context.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST);
                }

            } catch (ExecutionException e) {
                logger.error(e.getMessage(), e);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }

        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Closes the scanner before unbinding, so no further frames are decoded; unbindAll also
     * removes the analysis use case.
     */
    public void finishCamera() {
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        if (cameraProvider != null) {
            if (previewUseCase != null) {
                cameraProvider.unbind(previewUseCase);
            }
            cameraProvider.unbindAll();
        }
    }

    private void bindCameraUseCases() {
        bindPreviewUseCase();
        bindAnalyseUseCase();
    }

    private void bindPreviewUseCase() {

        if (cameraProvider == null) {
            return;
        }

        // Unbinding the previous preview first lets setup run again, as after a permission grant,
        // without a second preview being bound.
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        // pvScan must already be attached to a window, since its display supplies the target
        // rotation.
        previewUseCase = new Preview.Builder()
                .setTargetRotation(pvScan.getDisplay().getRotation())
                .build();

        previewUseCase.setSurfaceProvider(pvScan.getSurfaceProvider());

        try {
            cameraProvider.bindToLifecycle(context, cameraSelector, previewUseCase);
        }

         catch (IllegalStateException e) {
             logger.error(e.getMessage(), e);
        }

         catch (IllegalArgumentException e) {
             logger.error(e.getMessage(), e);
        }

    }

    private void bindAnalyseUseCase() {

        BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();

        if (this.record != null && this.record.requiredTypeList != null) {

            // A null or empty type list leaves the builder at its defaults. For codes A, B and C,
            // A becomes the first argument and [B, C] the varargs array.
            if (this.record.requiredTypeList.size() == 1) {
                //Set just one code
                builder = builder.setBarcodeFormats(this.record.requiredTypeList.get(0).getCode());

            } else if (this.record.requiredTypeList.size() > 1) {
                //Set multiple codes

                int[] additionalCodes = new int[this.record.requiredTypeList.size() - 1];
                for (int index=1; index<this.record.requiredTypeList.size(); index++) {
                    additionalCodes[index-1] = this.record.requiredTypeList.get(index).getCode();
                }

                builder = builder.setBarcodeFormats(
                        this.record.requiredTypeList.get(0).getCode(),
                        additionalCodes);
            }
        }

        BarcodeScannerOptions options = builder.build();

        // A new client is created on each bind, before the provider check, and is the one passed
        // to every frame of this analyzer.
        barcodeScanner = BarcodeScanning.getClient(options);

        if (cameraProvider == null) {
            return;
        }

        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }

        analysisUseCase = new ImageAnalysis.Builder()
                .setTargetRotation(pvScan.getDisplay().getRotation())
                .build();

        // The analyzer runs on its own single thread, so frames are processed one at a time off
        // the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        analysisUseCase.setAnalyzer(executor, imageProxy -> processImageProxy(barcodeScanner, imageProxy));

        try {

            Camera camera = cameraProvider.bindToLifecycle(context, cameraSelector, analysisUseCase);

            // The torch is turned on only when requested and when the bound camera reports a flash
            // unit.
            if (turnLightOn && camera != null && camera.getCameraInfo() != null && camera.getCameraInfo().hasFlashUnit()) {
                camera.getCameraControl().enableTorch(true);
            }

        }

        catch (IllegalStateException e) {
            logger.error(e.getMessage(), e);
        }

        catch (IllegalArgumentException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void processImageProxy(BarcodeScanner barcodeScanner, ImageProxy imageProxy) {

        if (imageProxy.getImage() == null) {
            return;
        }

        // The frame's rotation is passed along so ML Kit decodes the image upright.
        final InputImage inputImage = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

        barcodeScanner.process(inputImage)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {

                        // A non-empty result inside the 1500 ms window after the last hit is
                        // dropped without any filtering.
                        if (barcodes.size() > 0 && nextAllowedTimeToScan < (new Date()).getTime()) {

                            List<Barcode> filteredCodes = new ArrayList<Barcode>();

                            for (Barcode barcode : barcodes) {

                                //Keep only codes inside the vertical crop band of the image
                                if (Boolean.TRUE.equals(record.scanMultipleCodes)) {

                                    Rect rect = barcode.getBoundingBox();
                                    int height = inputImage.getHeight();

                                    // The band covers from about 54% to 77% of the image height.
                                    // For a height of 480, from is 260 and to is 370; a code
                                    // spanning rows 240 to 265 overlaps the band and stays.
                                    int from = (int) Math.round(0.5416666666666666 * height);
                                    int to = (int) Math.round(height * 0.7708333333333334);

                                    logger.info("IMAGE: " + height);
                                    logger.info("CROP: from " + from + " to " + to);
                                    logger.info("TOP: " + rect.top + ", bottom: " + rect.bottom);

                                    // A code is dropped only when it lies wholly above or wholly
                                    // below the band; partial overlap is enough to keep it.
                                    if (rect.bottom < from || rect.top > to) {
                                        continue;
                                    }
                                }

                                //QR codes are filtered by the allowed value prefixes

                                if (barcode.getFormat() != Barcode.FORMAT_QR_CODE) {
                                    filteredCodes.add(barcode);
                                }

                                else {
                                    // With a non-empty prefix list, a QR code is added once for
                                    // each prefix it starts with. With "A" and "AB", the value
                                    // "ABC" is added twice; a null raw value is never added.
                                    if (record.allowedQRValueStartList != null && !record.allowedQRValueStartList.isEmpty()) {

                                        for (String startPart : record.allowedQRValueStartList) {
                                            if (barcode.getRawValue() != null && barcode.getRawValue().startsWith(startPart)) {
                                                filteredCodes.add(barcode);
                                            }
                                        }
                                    }
                                    else {
                                        filteredCodes.add(barcode);
                                    }
                                }
                            }

                            if (filteredCodes.size() > 0) {

                                Barcode barcode = filteredCodes.get(0);

                                //Looking for preferred type
                                for (Barcode filteredCode : filteredCodes) {
                                    // The last matching code wins, not the first. With no
                                    // preferred type every code matches, so the last filtered code
                                    // is chosen; with no match the first one stays.
                                    if (record.preferredType == null || record.preferredType.getCode() == filteredCode.getFormat()) {
                                        barcode = filteredCode;
                                    }
                                }

                                logger.info("RAW: " + barcode.getRawValue());
                                // Starts the 1500 ms pause that keeps the same code, still in
                                // view, from being reported on every frame.
                                nextAllowedTimeToScan = (new Date()).getTime() + 1500;

                                onCodeSuccess(barcode);
                            }
                        }
                    }

                    private void onCodeSuccess(Barcode barcode) {

                        // The value is forwarded only when a CameraBarcodeScanner instance is
                        // registered; the activity is still finished in single-code mode either
                        // way.
                        if (CameraBarcodeScanner.self != null) {
                            CameraBarcodeScanner.self.onReceiveNextValue(barcode.getRawValue());
                        }

                        //Finish unless scanning multiple codes
                        if (!Boolean.TRUE.equals(record.scanMultipleCodes)) {
                            // In single-code mode, closing the scanner and finishing with
                            // RESULT_OK ends scanning after the first accepted code.
                            barcodeScanner.close();
                            imageProxy.close();

                            Intent intent = new Intent(context, MainActivity.class);
                            context.setResult(AppCompatActivity.RESULT_OK, intent);
                            context.finish();
                        }
                    }
                })

                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                    }
                })

                .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                    @Override
                    public void onComplete(Task<List<Barcode>> task) {
                        // Runs after both success and failure; closing the proxy frees CameraX to
                        // deliver the next frame to the analyzer.
                        imageProxy.close();
                    }
                });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA_REQUEST) {
            // The permission is checked again directly instead of reading grantResults; on a
            // grant, the setup runs again with the saved record and torch flag.
            if (isCameraPermissionGranted()) {
                setupCamera(record, turnLightOn);
            }
        }
    }

    private Boolean isCameraPermissionGranted() {
        int permissionCheckResult = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        return permissionCheckResult == PackageManager.PERMISSION_GRANTED;
    }
}
