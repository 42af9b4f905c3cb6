/* Stand-in for ML Kit's BarcodeScanning (com.google.mlkit.vision.barcode): ML Kit's detector is
 * native Android code that can't run in a JVM, so this scanner decodes each image with ZXing
 * (com.google.zxing:core) and answers with the codes found (format, raw value and bytes, bounding
 * box in the upright image), limited to the formats the options name. */
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BarcodeScanning {

    private static final Object[][] FORMATS = {
            {Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128},
            {Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39},
            {Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93},
            {Barcode.FORMAT_CODABAR, BarcodeFormat.CODABAR},
            {Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX},
            {Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13},
            {Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8},
            {Barcode.FORMAT_ITF, BarcodeFormat.ITF},
            {Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE},
            {Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A},
            {Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E},
            {Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417},
            {Barcode.FORMAT_AZTEC, BarcodeFormat.AZTEC}};

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return getClient(new BarcodeScannerOptions.Builder().build());
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new ZxingScanner(options.formats);
    }

    private static final class ZxingScanner implements BarcodeScanner {
        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        private volatile boolean closed;

        ZxingScanner(int formats) {
            Set<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
            for (Object[] f : FORMATS) {
                if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & (Integer) f[0]) != 0) {
                    wanted.add((BarcodeFormat) f[1]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        @Override
        public Task<List<Barcode>> process(InputImage image) {
            if (closed) {
                return Tasks.forException(new IllegalStateException("This detector is already closed!"));
            }
            try {
                return Tasks.forResult(decode(image));
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        }

        private List<Barcode> decode(InputImage image) {
            List<Barcode> found = new ArrayList<>();
            int w = image.getWidth(), h = image.getHeight();
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image.getLuminance(), w, h, 0, 0, w, h, false)));
            Result[] results;
            try {
                results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
            } catch (NotFoundException e) {
                return found;
            }
            for (Result r : results) {
                found.add(new Barcode(formatOf(r.getBarcodeFormat()), r.getText(), r.getRawBytes(), boxOf(r)));
            }
            return found;
        }

        private static int formatOf(BarcodeFormat format) {
            for (Object[] f : FORMATS) {
                if (f[1] == format) {
                    return (Integer) f[0];
                }
            }
            return Barcode.FORMAT_UNKNOWN;
        }

        /** The box around the points ZXing reports (for a 1D code: the row it read). */
        private static Rect boxOf(Result r) {
            ResultPoint[] points = r.getResultPoints();
            if (points == null || points.length == 0) {
                return null;
            }
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -1, bottom = -1;
            for (ResultPoint p : points) {
                if (p == null) continue;
                left = Math.min(left, p.getX());
                right = Math.max(right, p.getX());
                top = Math.min(top, p.getY());
                bottom = Math.max(bottom, p.getY());
            }
            return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
