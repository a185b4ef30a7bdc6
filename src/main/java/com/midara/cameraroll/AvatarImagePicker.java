/*
 * Runs the avatar flow as a chain of steps in one activity. The permission check in onCreate leads
 * to openSource, which starts either the camera fragment, whose bytes come back through
 * onImageAccepted, or the system picker, whose URI comes back through onActivityResult. Both paths
 * meet in showCrop, and every step replaces the fragment in the one container. mResultSize and
 * mImageSource are read from the launching intent and used by every step.
 */
package com.midara.cameraroll;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Started by AndroidCamRoll with the extras resultSize and imgSrc. Gets the source's permission,
 * takes a photo (CameraControllerFragment) or has the system pick an image, and lets the user crop
 * it (ImageCropFragment). Ends with RESULT_OK and the cropped bitmap as extra "result",
 * RESULT_CANCELED, or RESULT_FIRST_USER after a capture error.
 */
public class AvatarImagePicker extends AppCompatActivity
        implements CameraControllerFragment.Listener, ImageCropFragment.Listener {

    private static final String TAG = "AvatarImagePicker";
    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    private int mResultSize;
    private AndroidCamRoll.ImageSource mImageSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_image_picker);

        // Both fields are read before the saved-state check below, so a recreated activity still
        // has them when its restored fragments call back.
        mResultSize = getIntent().getIntExtra("resultSize", AndroidCamRoll.DEFAULT_AVATAR_IMG_SIZE);
        mImageSource = (AndroidCamRoll.ImageSource) getIntent().getSerializableExtra("imgSrc");

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState != null) return;

        if (mImageSource.checkStatus(this) == AndroidCamRoll.SourceStatus.ENABLED) {
            openSource();
        } else {
            // OK asks the image source to request its permission. A cancelled dialog finishes with
            // no result set, which the caller receives as RESULT_CANCELED.
            new AlertDialog.Builder(this)
                    .setMessage(AndroidCamRoll.GetTextDict(mImageSource.getPermissionRationaleLabel()))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> mImageSource.requestPermission(this))
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. An empty array, as when the request is
        // interrupted, counts as refused, and the request code isn't checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openSource();
        } else {
            finish();
        }
    }

    private void openSource() {
        if (mImageSource == AndroidCamRoll.ImageSource.CAMERA) {
            CameraControllerFragment fragment = new CameraControllerFragment();
            fragment.setMinPictureSize(mResultSize);
            show(fragment);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return;
        // A cancelled pick, or one with no data, ends with no result set, so the caller gets
        // RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null) {
            showCrop(data.getData());
        } else {
            finish();
        }
    }

    @Override
    public void onImageAccepted(byte[] bytes) {
        // Every capture goes to this one cache file and overwrites the last.
        File photo = new File(getCacheDir(), "avatar_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't write the photo", e);
            // A failed write is reported like a camera failure, so the caller gets
            // RESULT_FIRST_USER rather than a cancel.
            onCaptureError("ID_CAMROLL_CAMERA_ACCESS_ERROR");
            return;
        }
        // getUriForFile throws unless a provider with this authority is declared and its paths
        // cover the cache directory. The content URI lets the crop fragment read the file.
        showCrop(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo));
    }

    @Override
    public void onCaptureError(String descriptionID) {
        Toast.makeText(this, AndroidCamRoll.GetTextDict(descriptionID), Toast.LENGTH_LONG).show();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void onCropAccepted(Bitmap croppedImage) {
        setResult(RESULT_OK, new Intent().putExtra("result", croppedImage));
        finish();
    }

    private void showCrop(Uri imageUri) {
        ImageCropFragment fragment = new ImageCropFragment();
        fragment.setImageUri(imageUri);
        fragment.setCropSize(mResultSize);
        show(fragment);
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
