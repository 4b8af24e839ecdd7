package com.dalnovex.sab.profile;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dalnovex.Settings;
import com.dalnovex.sab.R;

import java.io.IOException;

/**
 * Shows the front camera's preview (the back one when there is no front one); a tap takes the
 * picture and returns it as JPEG bytes under "photo". Without a camera it returns RESULT_CANCELED.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
    private int cameraId;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraId = Settings.getFrontCameraId();
        if (cameraId == -1)
            cameraId = Settings.getBackCameraId();
        if (cameraId == -1) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.camera);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.cameraSurface);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open(cameraId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Bound by android:onClick on the preview. The preview is disabled so a second tap cannot
     * take a picture while the first is in progress.
     */
    public void takePicture(View view) {
        view.setEnabled(false);
        camera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bundle b = new Bundle();
        b.putSerializable("photo", data);

        Intent intent = new Intent();
        intent.putExtras(b);

        setResult(RESULT_OK, intent);
        finish();
    }
}
