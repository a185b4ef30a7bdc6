package com.midara.cameraroll;

import static com.midara.cameraroll.AndroidCamRoll.ImageSource.CAMERA;
import static com.midara.cameraroll.AndroidCamRoll.ImageSource.PHOTO_LIBRARY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawEngine;
import com.midara.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import loopback.LoopbackHttpsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AndroidCamRollTest.DeviceMediaStore.class)
public class AndroidCamRollTest {
    private ClawActivity mClaw;

    /** Focuses at once, takes a real JPEG. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback cb) {
            cb.onAutoFocus(true, null);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(jpeg(), null);
        }
    }

    /** The device's media store decodes the image (Robolectric's answers a blank 100x100 one). */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void setUp() {
        ClawEngine.reset();
        ClawEngine.answer("AndroidCamRoll.GetTextDict", "text");
        mClaw = Robolectric.buildActivity(ClawActivity.class).setup().get();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A tall photo: a blue square between red bands at the top and the bottom. */
    private static byte[] tallJpeg() {
        Bitmap photo = Bitmap.createBitmap(1200, 2000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.RED);
        canvas.clipRect(0, 400, 1200, 1600);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String format(byte[] image) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(image, 0, image.length, o);
        return o.outMimeType + " " + o.outWidth + "x" + o.outHeight;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant(String permission) {
        shadowOf(mClaw.getApplication()).grantPermissions(permission);
    }

    private IntentForResult start(AndroidCamRoll.ImageSource src) {
        AndroidCamRoll.startImagePicker(7, 64, src.ordinal());
        return shadowOf(mClaw).getNextStartedActivityForResult();
    }

    private AvatarImagePicker picker(IntentForResult request) {
        AvatarImagePicker picker = Robolectric.buildActivity(AvatarImagePicker.class, request.intent).setup().get();
        idle();
        return picker;
    }

    private void returnResult(IntentForResult request, AvatarImagePicker picker) {
        assertTrue(picker.isFinishing());
        shadowOf(mClaw).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The picker for the request, to which the user's photo library gives tallJpeg. */
    private AvatarImagePicker pickTallPhoto(IntentForResult request) throws IOException {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(mClaw.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), tallJpeg());
        var picker = picker(request);
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return picker;
    }

    @Test
    public void pickedImageIsCroppedToResultSize() throws Exception {
        mClaw.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        var request = start(PHOTO_LIBRARY);
        var picker = pickTallPhoto(request);
        mClaw.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        picker.findViewById(R.id.accept_button).performClick();
        returnResult(request, picker);

        var done = ClawEngine.calls("AndroidCamRoll.OnCamRollDone");
        assertEquals("7 image/jpeg 64x64", done.get(0)[0] + " " + format((byte[]) done.get(0)[1]));
        // The circle framed the blue square, side to side.
        Bitmap crop = BitmapFactory.decodeByteArray((byte[]) done.get(0)[1], 0, ((byte[]) done.get(0)[1]).length);
        for (int[] p : new int[][]{{2, 2}, {61, 2}, {2, 61}, {61, 61}})
            assertTrue(Integer.toHexString(crop.getPixel(p[0], p[1])), Color.red(crop.getPixel(p[0], p[1])) < 64);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mClaw.getRequestedOrientation());
        // The listener is gone.
        shadowOf(mClaw).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, done.size() + ClawEngine.calls("AndroidCamRoll.OnCamRollCanceled").size());
    }

    private static MotionEvent touch(long t, int action, float y, float... x) {
        var props = new MotionEvent.PointerProperties[x.length];
        var coords = new MotionEvent.PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x[i];
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, t, action, x.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on the middle row, from `from` to `to` pixels either side of the centre. */
    private static void pinch(View v, long t, float from, float to) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f, d = from;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN, y, x - d));
        v.onTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | second, y, x - d, x + d));
        for (int i = 1; i <= 3; i++) {
            d = from + (to - from) * i / 3;
            v.onTouchEvent(touch(t + 10 * i, MotionEvent.ACTION_MOVE, y, x - d, x + d));
        }
        v.onTouchEvent(touch(t + 40, MotionEvent.ACTION_POINTER_UP | second, y, x - d, x + d));
        v.onTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, y, x - d));
    }

    @Test
    public void imagePinchedSmallerAtTheCropEdgeStillFillsTheCrop() throws Exception {
        var request = start(PHOTO_LIBRARY);
        var picker = pickTallPhoto(request);

        View scroll = picker.findViewById(R.id.image_scroll);
        long t = SystemClock.uptimeMillis();
        pinch(scroll, t, 100, 140);
        // A drag to the right stops where the image's left edge meets the crop's.
        float y = scroll.getHeight() / 2f;
        scroll.onTouchEvent(touch(t += 100, MotionEvent.ACTION_DOWN, y, 100));
        for (int i = 1; i <= 6; i++)
            scroll.onTouchEvent(touch(t += 10, MotionEvent.ACTION_MOVE, y, 100 + 10 * i));
        scroll.onTouchEvent(touch(t += 10, MotionEvent.ACTION_UP, y, 160));
        // Smaller, but still above the smallest scale.
        pinch(scroll, t + 100, 150, 120);
        picker.findViewById(R.id.accept_button).performClick();
        returnResult(request, picker);

        byte[] crop = (byte[]) ClawEngine.calls("AndroidCamRoll.OnCamRollDone").get(0)[1];
        int left = BitmapFactory.decodeByteArray(crop, 0, crop.length).getPixel(1, 32);
        assertTrue(Integer.toHexString(left), Color.blue(left) > 192);
    }

    @Test
    public void deniedPermissionCancelsAndCheckStatusFollowsTheAsking() {
        assertEquals(AndroidCamRoll.SourceStatus.NEEDS_PERMISSION, PHOTO_LIBRARY.checkStatus(mClaw));
        var request = start(PHOTO_LIBRARY);
        var picker = picker(request);

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("text", ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
        picker.onRequestPermissionsResult(PHOTO_LIBRARY.ordinal(), asked, new int[]{PackageManager.PERMISSION_DENIED});
        returnResult(request, picker);

        assertEquals(7, ClawEngine.calls("AndroidCamRoll.OnCamRollCanceled").get(0)[0]);
        assertEquals(AndroidCamRoll.SourceStatus.PERMISSIONS_DENIED, PHOTO_LIBRARY.checkStatus(mClaw));
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(AndroidCamRoll.SourceStatus.ENABLED, PHOTO_LIBRARY.checkStatus(mClaw));
    }

    @Test
    public void unsupportedSourceIsDoneWithNull() {
        shadowOf(mClaw.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertNull(start(CAMERA));
        assertArrayEquals(new Object[]{7, null}, ClawEngine.calls("AndroidCamRoll.OnCamRollDone").get(0));
    }

    private static String flash(Activity a, Camera.Parameters params) {
        String s = params.getFlashMode();
        for (int id : new int[]{R.id.flash_auto_button, R.id.flash_off_button, R.id.flash_on_button})
            if (a.findViewById(id).getVisibility() == View.VISIBLE)
                s += " " + a.getResources().getResourceEntryName(id);
        return s;
    }

    @Test
    @Config(shadows = PhotoCamera.class)
    public void cameraCyclesFlashModesAndTakenPhotoReachesTheCrop() throws Exception {
        grant(Manifest.permission.CAMERA);
        shadowOf(mClaw.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.Parameters params = Camera.open(0).getParameters();
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        var request = start(CAMERA);
        var picker = picker(request);
        assertEquals("off flash_off_button", flash(picker, params));
        picker.findViewById(R.id.flash_off_button).performClick();
        assertEquals("on flash_on_button", flash(picker, params));
        picker.findViewById(R.id.flash_on_button).performClick();
        assertEquals("off flash_off_button", flash(picker, params));

        View takePhoto = picker.findViewById(R.id.take_photo_button);
        SurfaceView preview = (SurfaceView) ((ViewGroup) takePhoto.getParent()).getChildAt(0);
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(preview.getHolder());
        takePhoto.performClick();
        idle();

        assertTrue(picker.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ImageCropFragment);
        assertEquals("image/jpeg 400x300", format(Files.readAllBytes(new File(picker.getCacheDir(), "avatar_photo.jpg").toPath())));
        picker.findViewById(R.id.accept_button).performClick();
        returnResult(request, picker);
        var done = ClawEngine.calls("AndroidCamRoll.OnCamRollDone");
        assertEquals("7 image/jpeg 64x64", done.get(0)[0] + " " + format((byte[]) done.get(0)[1]));
    }

    private static Object[] post(String url, byte[] file) {
        HttpMultipartPost post = new HttpMultipartPost(url, "avatar.jpg", 42, file);
        post.AddParam("user", "alice");
        int before = ClawEngine.calls("HttpMultipartPost.OnResponse").size();
        post.sendRequest();
        // The post runs on AsyncTask's own thread; its result is posted to the main looper.
        MainLooper.runUntil(() -> ClawEngine.calls("HttpMultipartPost.OnResponse").size() > before);
        List<Object[]> responses = ClawEngine.calls("HttpMultipartPost.OnResponse");
        return responses.get(responses.size() - 1);
    }

    @Test
    public void postsParamsAndFileAsMultipart() throws Exception {
        LoopbackHttpsServer.trust();
        AtomicReference<String> seen = new AtomicReference<>();
        LoopbackHttpsServer server = new LoopbackHttpsServer().handle("/upload", ex -> {
            seen.set(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        }).start();
        String params = "POST multipart/form-data; boundary=%1$s\n"
                + "--%1$s\r\nContent-Disposition: form-data; name=\"user\"\r\n\r\nalice\r\n";
        assertArrayEquals(new Object[]{200, "OK", 42}, post(server.url() + "upload", new byte[]{1, 2, 3}));
        assertEquals(String.format(params + "--%1$s\r\nContent-Disposition: form-data; name=\"file\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n\u0001\u0002\u0003\r\n--%1$s--\r\n", boundary(seen.get())), seen.get());

        assertArrayEquals(new Object[]{200, "OK", 42}, post(server.url() + "upload", null));
        assertEquals(String.format(params + "--%1$s--\r\n", boundary(seen.get())), seen.get());
        server.stop();
    }

    private static String boundary(String request) {
        return request.replaceAll("(?s).*boundary=(\\S+).*", "$1");
    }

    @Test
    public void plainHttpIsAnInternalError() {
        assertArrayEquals(new Object[]{-1, "Internal error", 42}, post("http://127.0.0.1:1/upload", new byte[]{1}));
    }
}
