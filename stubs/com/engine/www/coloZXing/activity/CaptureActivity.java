// Stand-in for coloZXing's CaptureActivity (com.engine.www.coloZXing, shrunk member names as the
// callers use them): instead of a camera it scans an image file. Setting: the intent extra or Java
// system property stub.scan.image = path of a PNG/JPEG holding the code. While the screen is
// resumed the image is decoded with ZXing and a hit is handed to a(Result, Bitmap, float).
package com.engine.www.coloZXing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.engine.www.coloZXing.camera.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public abstract class CaptureActivity extends Activity {
    private static final String SCAN_IMAGE = "stub.scan.image";

    /** The camera (its torch). */
    protected CameraManager a;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            decodeImage();
        }
    };

    /** The layout of the scan screen. */
    protected abstract int c();

    /** A code was read from barcode; scaleFactor is the image's scale against the preview. */
    public abstract void a(Result result, Bitmap barcode, float scaleFactor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new CameraManager();
        setContentView(c());
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(scan);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(scan);
        super.onPause();
    }

    /** Scans again after delayMs, e.g. after a code was handled or refused. */
    public void a(long delayMs) {
        handler.removeCallbacks(scan);
        handler.postDelayed(scan, delayMs);
    }

    private void decodeImage() {
        String path = getIntent().getStringExtra(SCAN_IMAGE);
        if (path == null) {
            path = System.getProperty(SCAN_IMAGE);
        }
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.w("CaptureActivity", "no scan image (" + SCAN_IMAGE + "): " + path);
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new MultiFormatReader().decode(binary,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            a(result, bitmap, 1f);
        } catch (NotFoundException e) {
            Log.w("CaptureActivity", "no code found in " + path);
        }
    }
}
