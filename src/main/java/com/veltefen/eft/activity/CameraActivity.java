/*
 * Launches the system camera to write a photo into a cache file named after the take_type extra,
 * asking for the camera permission first when needed. onActivityResult answers the caller with the
 * path and type only when the camera wrote a non-empty file, and getImagePath reads the path back
 * from that answer.
 */
package com.veltefen.eft.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes a photo of the ID card (take_type 1 front, 2 back) with the system camera into a file and
 * answers result code 18 with its path.
 */
public class CameraActivity extends Activity {

    public static final int RESULT_CODE_TAKEN = 18;

    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name depends only on take_type, e.g. idcard_2.jpg for the back, so the same path is
        // rebuilt after recreation; without the extra it is idcard_1.jpg.
        mFile = new File(getCacheDir(), "idcard_" + getIntent().getIntExtra("take_type", 1) + ".jpg");
        if (savedInstanceState != null) {
            // A recreated activity is still waiting for the camera or permission result, so it
            // must not launch again.
            return;
        }
        // an app that declares CAMERA may only use the camera app once it is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private void takePhoto() {
        // Deleting the old photo lets the length check in onActivityResult prove that the camera
        // wrote a new one.
        mFile.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match the FileProvider declared for the app, which hands the camera a
        // content URI for the private cache file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.veltefen.eid.fileprovider", mFile));
        // Lets the camera app write through that URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked; a denial or an empty result just closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && mFile.length() > 0) {
            Intent result = new Intent();
            result.putExtra("image_path", mFile.getAbsolutePath());
            result.putExtra("take_type", getIntent().getIntExtra("take_type", 1));
            // On any other outcome the caller gets the default RESULT_CANCELED and no data.
            setResult(RESULT_CODE_TAKEN, result);
        }
        finish();
    }

    public static String getImagePath(Intent data) {
        return data.getStringExtra("image_path");
    }
}
