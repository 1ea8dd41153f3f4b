package com.yalantis.ucrop;

/*
 * Stand-in for the uCrop image cropper's screen: with no user interface it cuts the largest
 * centred part of the source image that has the requested aspect ratio, writes it to the output
 * uri in the requested format, and finishes with RESULT_OK and the output uri (or with
 * RESULT_CANCELED when the image cannot be read or written).
 */

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    static final int COMPRESS_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        String formatName = intent.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat format = formatName == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
        try {
            Bitmap source = readBitmap(input);
            if (source == null) throw new IOException("cannot decode " + input);
            writeBitmap(cropCentred(source, ratioX, ratioY), output, format);
            // Only the output uri is returned; uCrop also puts the crop's aspect ratio, width,
            // height and offsets in the result intent.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure ends in RESULT_CANCELED with no error extra, unlike uCrop, which finishes
            // with UCrop.RESULT_ERROR and the error in the intent.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The largest centred part of source with ratio x:y; all of source when no ratio is given.
     */
    static Bitmap cropCentred(Bitmap source, float x, float y) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (x <= 0 || y <= 0) return source;
        int cropWidth = width;
        int cropHeight = Math.round(width * y / x);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round(height * x / y);
        }
        cropWidth = Math.max(1, Math.min(cropWidth, width));
        cropHeight = Math.max(1, Math.min(cropHeight, height));
        return Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    private Bitmap readBitmap(Uri uri) throws IOException {
        InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private void writeBitmap(Bitmap bitmap, Uri uri, Bitmap.CompressFormat format) throws IOException {
        OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : getContentResolver().openOutputStream(uri);
        if (out == null) throw new IOException("cannot open " + uri);
        try {
            if (!bitmap.compress(format, COMPRESS_QUALITY, out)) throw new IOException("cannot write " + uri);
        } finally {
            out.close();
        }
    }
}
