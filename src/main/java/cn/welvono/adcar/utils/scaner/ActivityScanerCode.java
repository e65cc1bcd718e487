/*
 * Shows the camera preview on a SurfaceView and tries to decode every preview frame as a QR code,
 * reporting the first result or any error to a listener kept in a static field. The camera opens
 * when the surface is created, if permission is held, and is released when the surface is
 * destroyed. Without permission, onCreate asks for it and recreates the activity once it is
 * granted.
 */
package cn.welvono.adcar.utils.scaner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.welvono.adcar.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vondear.rxtool.RxActivityTool;

public class ActivityScanerCode extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Static, so callers set it before starting the activity; every instance reports to it.
     */
    private static OnRxScanerListener mScanerListener;
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;

    public static void setScanerListener(OnRxScanerListener scanerListener) {
        mScanerListener = scanerListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scaner_code);
        RxActivityTool.addActivity(this);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
        if (!cameraGranted()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (cameraGranted()) {
            // The recreated activity gets a new surface whose callback now finds permission and
            // opens the camera.
            recreate();
        } else {
            mScanerListener.onFail("QR_CODE", "no camera permission");
        }
    }

    private boolean cameraGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can be created before the permission answer arrives; in that case the
        // recreated activity opens the camera instead.
        if (!cameraGranted()) {
            return;
        }
        try {
            camera = Camera.open(0);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            mScanerListener.onFail("QR_CODE", e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames use the default NV21 preview format, whose first width*height bytes are
        // luminance; the source reads only that plane, e.g. 307200 of the 460800 bytes of a
        // 640x480 frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // Removed before reporting, so later frames cannot report a second result.
            camera.setPreviewCallback(null);
            mScanerListener.onSuccess(result.getBarcodeFormat().toString(), result);
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        }
    }
}
