/*
 * Scans QR codes from the camera preview: onResume opens the camera, points its preview at the
 * layout's SurfaceView and registers this activity for every frame, and onPause undoes all three.
 * Each frame's luminance goes through one reused ZXing QRCodeReader. The first success sets
 * mHandled and calls handleText, which opens text that parses as a URI with scheme and host, sends
 * anything else to ActivityTab4Search as a keyword, and then finishes. surfaceCreated re-attaches
 * the preview for the case where the camera opened before the surface existed.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.util.Log;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weldarix.tycushotapps.R;

/**
 * 二维码扫描：从相机预览帧中解码二维码。链接（网址或应用链接）直接打开，其他文字交给搜索。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * Latched true by the first decoded frame so that frames already queued do not start a second
     * intent; it is never cleared, because handleText always finishes the activity.
     */
    private boolean mHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mHolder = ((SurfaceView) findViewById(R.id.surfaceview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any failure here, including a missing camera, is only logged; if open itself failed,
            // mCamera stays null and both onPause and surfaceCreated skip it.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing so that no frame is delivered
            // for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mHandled || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The default preview format, NV21, starts with a width×height luminance plane, so the
            // source reads the whole frame from offset 0 with no mirroring; at 640×480 that is the
            // first 307200 bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            mHandled = true;
            handleText(result.getText());
        } catch (ReaderException e) {
            // 这一帧里没有可读的二维码，等下一帧。
        }
    }

    void handleText(String text) {
        // Trimmed only for the URI test; the search keyword keeps the raw text. An opaque string
        // such as "tel:123" has a scheme but no host, so it goes to search.
        Uri uri = Uri.parse(text.trim());
        Intent intent;
        if (uri.getScheme() != null && uri.getHost() != null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            intent = new Intent(this, ActivityTab4Search.class);
            intent.setAction("com.evnelia.market.yuyin.search");
            intent.putExtra("search_key_word", text);
        }
        try {
            // A URI that no installed app can view throws here; the error is logged and the
            // activity still finishes.
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "open " + text, e);
        }
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // mCamera is null when opening failed in onResume, and then there is nothing to attach.
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "camera", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
