/*
 * Shows a live camera preview with the legacy android.hardware.Camera API, lets the user cycle
 * flash modes and switch cameras, and hands the captured JPEG bytes to the hosting activity
 * through Listener. onViewCreated wires the buttons, then waits for the first layout pass before
 * setupCamera runs, because sizing reads the decor view's dimensions. setupCamera opens the
 * camera, applies flash and capture settings, and adds a SurfaceView whose surfaceCreated callback
 * starts the preview and enables the buttons. stopCamera only removes that view, and its
 * surfaceDestroyed callback releases the camera. The chosen camera id and flash mode live in
 * mState, which is kept across instance-state saves.
 */
package com.midara.cameraroll;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraControllerFragment extends Fragment {

    private static final String TAG = "CameraController";

    /**
     * Minimum width and height any chosen picture or preview size must reach in chooseBestSize; it
     * stays 0 unless setMinPictureSize is called, so by default every size passes.
     */
    private int mPictureSize;

    /**
     * Holds the user's camera and flash choice; either field may be null, meaning nothing has been
     * chosen yet.
     */
    private class State implements Serializable {
        Integer cameraId;
        String activeFlash;

        /**
         * Writes a presence flag before each field so that null values round-trip; readObject must
         * consume the fields in exactly this order.
         */
        private void writeObject(ObjectOutputStream output) throws IOException {
            output.writeBoolean(cameraId != null);
            if (cameraId != null) output.writeInt(cameraId);
            output.writeBoolean(activeFlash != null);
            if (activeFlash != null) output.writeObject(activeFlash);
        }

        /**
         * A field whose flag is false is left untouched, so it stays null.
         */
        private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
            if (input.readBoolean()) cameraId = input.readInt();
            if (input.readBoolean()) activeFlash = (String) input.readObject();
        }
    }


    /**
     * Implemented by the hosting activity; onCaptureError receives a string identifier rather than
     * message text.
     */
    public interface Listener {
        void onImageAccepted(byte[] bytes);
        void onCaptureError(String descriptionID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_controller, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException if the activity does not implement Listener.
        mListener = (Listener) getActivity();

        if (savedInstanceState != null) {
            // Without saved state, mState keeps the fresh State from its field initializer.
            mState = (State) savedInstanceState.getSerializable("state");
        }

        mContainer = getView().findViewById(R.id.container);

        setupBackButton();
        setupCameraChangeButton();
        // Buttons stay disabled until the preview surface exists and the preview has started.
        setButtonsEnabled(false);

        // setupCamera is deferred until the first layout pass, because the decor view size it
        // reads is zero before then; the listener removes itself so setup runs once, using the
        // older removal method below API 16.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                setupCamera();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state", mState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag lets onResume tell a return from pause apart from the first resume, where the
        // layout listener does the setup instead.
        mPaused = true;
        stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPaused) {
            mPaused = false;
            setupCamera();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Calling it again after onPause is harmless, because stopCamera does nothing when no
        // preview is attached.
        stopCamera();
    }

    /**
     * Only affects sizes chosen by a later setupCamera call.
     */
    public void setMinPictureSize(int pictureSize) {
        mPictureSize = pictureSize;
    }

    /**
     * The order matters: the camera must be open before its parameters are read, and the preview
     * comes last because its surface callback starts capture and enables the buttons.
     */
    private void setupCamera() {
        setButtonsEnabled(false);

        // Removing the old preview lets its surfaceDestroyed callback release the previous camera
        // before another one is opened.
        stopCamera();

        int numCameras = Camera.getNumberOfCameras();
        // With no cameras, setup returns quietly, leaving the buttons disabled and reporting no
        // error.
        if (numCameras == 0) return;

        // The first time through, the first front-facing camera is chosen, falling back to id 0;
        // for example, back=0 and front=1 gives 1.
        if (mState.cameraId == null) {
            int cameraId = 0;
            for (int i = 0; i < numCameras; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
            mState.cameraId = cameraId;
        }

        try {
            mCamera = Camera.open(mState.cameraId);
        } catch (Exception e) {
            // On failure the buttons stay disabled and the host is told through the error
            // identifier.
            Log.e(TAG, "Error opening Camera with Id: " + mState.cameraId, e);
            mListener.onCaptureError("ID_CAMROLL_CAMERA_ACCESS_ERROR");
            return;
        }

        setupFlashButtons();
        setupCaptureParams();

        setupImagePreview();
    }

    /**
     * All three flash buttons start hidden and at most one is shown at a time; each click hides
     * the current button, applies the next mode cyclically and shows that mode's button. With
     * auto, off and on all supported, the cycle is auto→off→on→auto. If fewer than two modes are
     * supported, nothing is shown and the camera's default flash is kept.
     */
    private void setupFlashButtons() {
        Camera.Parameters params = mCamera.getParameters();

        ImageButton flashAutoButton = getView().findViewById(R.id.flash_auto_button);
        ImageButton flashOffButton = getView().findViewById(R.id.flash_off_button);
        ImageButton flashOnButton = getView().findViewById(R.id.flash_on_button);

        flashAutoButton.setVisibility(View.GONE);
        flashOffButton.setVisibility(View.GONE);
        flashOnButton.setVisibility(View.GONE);

        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes == null) { // no flash for this camera
            return;
        }

        List<Pair<String, ImageButton>> flashModes = new ArrayList<>();
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            flashModes.add(new Pair<>(Camera.Parameters.FLASH_MODE_AUTO, flashAutoButton));
        }
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            flashModes.add(new Pair<>(Camera.Parameters.FLASH_MODE_OFF, flashOffButton));
        }
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            flashModes.add(new Pair<>(Camera.Parameters.FLASH_MODE_ON, flashOnButton));
        }

        if (flashModes.size() > 1) {
            int initialFlashIndex = 0;
            for (int i = 0; i < flashModes.size(); i++) {
                final String mode = flashModes.get(i).first;
                final ImageButton button = flashModes.get(i).second;

                // A saved mode that is still supported is restored; otherwise the first listed
                // mode becomes active.
                if (mode.equals(mState.activeFlash)) {
                    initialFlashIndex = i;
                }

                // The last mode wraps around to the first.
                int nextIndex = i == flashModes.size() - 1 ? 0 : i + 1;
                final String nextMode = flashModes.get(nextIndex).first;
                final ImageButton nextModeButton = flashModes.get(nextIndex).second;

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        button.setVisibility(View.GONE);
                        mState.activeFlash = nextMode;
                        Camera.Parameters params = mCamera.getParameters();
                        params.setFlashMode(nextMode);
                        mCamera.setParameters(params);
                        nextModeButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            String mode = flashModes.get(initialFlashIndex).first;
            ImageButton button = flashModes.get(initialFlashIndex).second;

            params.setFlashMode(mode);
            mCamera.setParameters(params);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The picture size is fitted to the window; focus prefers continuous-picture, then auto, and
     * is otherwise left unchanged.
     */
    private void setupCaptureParams() {
        Camera.Parameters params = mCamera.getParameters();

        Window window = getActivity().getWindow();
        // The decor view's right and bottom edges serve as the window width and height.
        int screenWidth = window.getDecorView().getRight();
        int screenHeight = window.getDecorView().getBottom();

        Camera.Size bestSize = chooseBestSize(params.getSupportedPictureSizes(), screenWidth, screenHeight);
        params.setPictureSize(bestSize.width, bestSize.height);

        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        mCamera.setParameters(params);
    }

    /**
     * Called from each surfaceCreated, so the listener always refers to the current camera. A
     * capture runs autofocus first, then takes the picture whatever the focus result. The null
     * checks skip work if the camera was released in between, for example by a pause. Any
     * RuntimeException re-enables the buttons.
     */
    private void setupTakePhotoButton() {
        ImageButton takePhotoButton = getView().findViewById(R.id.take_photo_button);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonsEnabled(false);
                try {
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (mCamera != null) {
                                try {
                                    mCamera.takePicture(null, null, new Camera.PictureCallback() {
                                        @Override
                                        public void onPictureTaken(byte[] bytes, Camera camera) {
                                            if (mCamera != null) {
                                                // The preview is torn down, which releases the
                                                // camera, before the bytes go to the host.
                                                stopCamera();
                                                mListener.onImageAccepted(bytes);
                                            }
                                        }
                                    });
                                } catch (RuntimeException e) {
                                    Log.d(TAG, "Error taking picture: " + e.getMessage());
                                    setButtonsEnabled(true);
                                }
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    Log.d(TAG, "Auto focus failed: " + e.getMessage());
                    setButtonsEnabled(true);
                }
            }
        });
    }

    private void setupBackButton() {
        ImageButton backButton = getView().findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button bypasses the camera entirely.
                getActivity().onBackPressed();
            }
        });
    }

    private void setupCameraChangeButton() {
        ImageButton changeCameraButton = getView().findViewById(R.id.change_camera_button);
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras <= 1) {
            changeCameraButton.setVisibility(View.GONE);
        } else {
            changeCameraButton.setVisibility(View.VISIBLE);
            changeCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Camera ids are cycled; with 3 cameras, id 2 wraps to 0.
                    mState.cameraId = mState.cameraId < Camera.getNumberOfCameras() - 1 ? mState.cameraId + 1 : 0;
                    setupCamera();
                }
            });
        }
    }

    /**
     * Only direct ImageButton children of mContainer are affected, and the back button is skipped
     * so it remains usable while the camera is busy.
     */
    private void setButtonsEnabled(boolean enabled) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View child = mContainer.getChildAt(i);
            if (child instanceof ImageButton && child.getId() != R.id.back_button) {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * The preview is sized to the largest rectangle with the preview's aspect ratio that fits the
     * window, and is centred. In portrait, a 1280x720 preview gives ratio 720/1280 = 0.5625; on a
     * 1080x1920 window, 1080 >= 1920*0.5625 = 1080, so the layout is 1080x1920.
     */
    private void setupImagePreview() {
        Window window = getActivity().getWindow();
        int screenWidth = window.getDecorView().getRight();
        int screenHeight = window.getDecorView().getBottom();

        Camera.Size previewSize = chooseBestSize(mCamera.getParameters().getSupportedPreviewSizes(),
                screenWidth, screenHeight);

        float ratio;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ratio = (float) previewSize.height / previewSize.width;
        } else {
            ratio = (float) previewSize.width / previewSize.height;
        }

        mPreview = new SurfaceView(getContext());

        RelativeLayout.LayoutParams layoutParams;
        if (screenWidth >= screenHeight * ratio) {
            layoutParams = new RelativeLayout.LayoutParams((int) (screenHeight * ratio), screenHeight);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth / ratio));
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        mPreview.setLayoutParams(layoutParams);
        // Index 0 puts the preview behind the buttons already in the container.
        mContainer.addView(mPreview, 0);

        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    Camera.Parameters params = mCamera.getParameters();
                    params.setPreviewSize(previewSize.width, previewSize.height);
                    // The unmirrored value sets the JPEG rotation; the mirrored value, which only
                    // front cameras get, sets the on-screen orientation.
                    params.setRotation(getDisplayRotation(false));
                    mCamera.setParameters(params);

                    mCamera.setPreviewDisplay(surfaceHolder);
                    mCamera.setDisplayOrientation(getDisplayRotation(true));
                    mCamera.startPreview();

                    // Capture is enabled only once the preview is running.
                    setupTakePhotoButton();
                    setButtonsEnabled(true);
                } catch (IOException e) {
                    // On this failure the buttons stay disabled.
                    Log.d(TAG, "Error setting camera preview: " + e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // This is the only place the camera is released; nulling it makes pending focus
                // and picture callbacks do nothing.
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        });
    }

    /**
     * Camera sizes are landscape, so in portrait the target is swapped first. A size qualifies
     * only if both sides reach mPictureSize and its height exactly equals width*height/width in
     * integer arithmetic. Among those that qualify, the smallest that covers the target wins, then
     * the largest smaller one; if none qualify, the size whose area is closest to the target area
     * wins, ignoring aspect and minimum. For a 1920x1080 target, 1280x720 qualifies but is too
     * small, and 1920x1080 covers it and is chosen.
     */
    private Camera.Size chooseBestSize(List<Camera.Size> sizes, int width, int height) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        List<Camera.Size> bigEnough = new ArrayList<>();
        List<Camera.Size> notBigEnough = new ArrayList<>();

        Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                // Compares by area, computed in long.
                return Long.signum((long) o1.width * o1.height - (long) o2.width * o2.height);
            }
        };

        for (Camera.Size size : sizes) {
            if (size.width >= mPictureSize && size.height >= mPictureSize &&
                    size.height == size.width * height / width) {
                if (size.width >= width && size.height >= height) {
                    bigEnough.add(size);
                } else {
                    notBigEnough.add(size);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, sizeComparator);
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, sizeComparator);
        } else {
            final long targetSize = (long) width * height;
            return Collections.min(sizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size o1, Camera.Size o2) {
                    return Long.signum(Math.abs(o1.width * o1.height - targetSize) -
                            Math.abs(o2.width * o2.height - targetSize));
                }
            });
        }
    }

    /**
     * Front cameras use (sensor + device) % 360, mirrored as (360 - r) % 360 when used for display
     * orientation; back cameras use (sensor - device + 360) % 360 in both cases. For example, a
     * front sensor at 270 with the device at 90 gives 0, and a back sensor at 90 with the device
     * at 0 gives 90.
     */
    private int getDisplayRotation(boolean isOrientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mState.cameraId, info);
        int deviceRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (deviceRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            if (isOrientation) {
                result = (360 - result) % 360;
            }
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Only the preview view is removed here; releasing the camera follows in surfaceDestroyed.
     */
    private void stopCamera() {
        if (mPreview != null) {
            mContainer.removeView(mPreview);
            mPreview = null;
        }
    }

    private SurfaceView mPreview;
    /**
     * Null whenever no camera is open; the callbacks check for this.
     */
    private Camera mCamera;

    private boolean mPaused;

    private Listener mListener;
    private State mState = new State();

    private ViewGroup mContainer;
}
