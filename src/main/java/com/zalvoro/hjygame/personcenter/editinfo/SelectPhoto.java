/*
 * Activity that lets the user take a photo or pick one from the gallery, then returns it as a
 * single file. onCreate fixes the target file, and onClick starts the camera or the gallery with a
 * request code. onActivityResult checks that code and the result, and copies a gallery pick
 * through copyPic, before finishing. Both paths end in the same file, so each run overwrites the
 * previous picture.
 */
package com.zalvoro.hjygame.personcenter.editinfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.personcenter.utils.DataConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择图片: 拍照或从相册选择。The chosen picture goes back as a java.io.File under "output" with
 * RESULT_OK; anything else gives RESULT_CANCELED.
 */
public class SelectPhoto extends Activity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. They
     * only need to differ from each other.
     */
    private final int OPEN_CAMERA = 1;
    private final int OPEN_PHONES = 2;
    /** 拍照或从相册复制出来的图片 **/
    private File picFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personcenter_photo_choose_dialog);
        // Set before any click can happen, so the camera's output URI and copyPic both write to
        // the same head_photo.png under DataConstant.getRootFile().
        picFile = new File(DataConstant.getRootFile(), "head_photo.png");
        findViewById(R.id.openCamera).setOnClickListener(this);
        findViewById(R.id.openPhones).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openCamera:
                // 相机把照片写到picFile
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
                startActivityForResult(camera, OPEN_CAMERA);
                break;
            case R.id.openPhones:
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                gallery.setType("image/*");
                startActivityForResult(gallery, OPEN_PHONES);
                break;
            case R.id.cancel:
                // Cancel finishes at once with RESULT_CANCELED, the same result a failed pick
                // gives.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ok = false;
        if (resultCode == RESULT_OK) {
            if (requestCode == OPEN_CAMERA) {
                // Success is judged only by whether picFile exists. A file left over from an
                // earlier run also passes this test.
                ok = picFile.exists();
            } else if (requestCode == OPEN_PHONES && data != null && data.getData() != null) {
                // A gallery result with a null Intent or null data URI is skipped here. ok then
                // stays false and the result is RESULT_CANCELED.
                ok = copyPic(data.getData());
            }
        }
        if (ok) {
            Intent intent = new Intent();
            intent.putExtra("output", picFile);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Every branch reaches finish, so this activity closes as soon as the camera or gallery
        // returns.
        finish();
    }

    /** 把相册选中的图片复制到picFile **/
    private boolean copyPic(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(picFile);
            byte[] buffer = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            Log.e("Mytag", "SelectPhoto-----" + e.getMessage());
            return false;
        }
    }
}
