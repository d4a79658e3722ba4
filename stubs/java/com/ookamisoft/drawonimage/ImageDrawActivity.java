/*
 * Stand-in for com.ookamisoft.drawonimage.ImageDrawActivity (draw-on-image library, not served
 * by any registry). Started with the Intent from Creator.createDrawOnImageActivityIntent(context,
 * title) whose data the caller sets to the image's Uri (file:// or content://). Shows the picture
 * (EXIF orientation applied); the user draws on it with a finger. "Gem" writes the drawn picture
 * back as JPEG to the same Uri and finishes with RESULT_OK and the Uri as the result data;
 * "Annuller" (or back) finishes with RESULT_CANCELED. Views are built in code, no resources.
 */
package com.ookamisoft.drawonimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageDrawActivity extends Activity {

    private static final String TAG = "ImageDrawActivity";
    private static final String EXTRA_TITLE = "com.ookamisoft.drawonimage.TITLE";
    /** Largest side of the picture held in memory while drawing. */
    private static final int MAX_SIDE = 2048;
    private static final int JPEG_QUALITY = 90;

    private Uri imageUri;
    private DrawView drawView;

    /** Makes the Intent that starts the drawing screen; the caller sets its data to the image Uri. */
    public static class Creator {

        public Creator() {
        }

        public Intent createDrawOnImageActivityIntent(Context context, String title) {
            Intent intent = new Intent(context, ImageDrawActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        imageUri = getIntent().getData();
        Bitmap picture = null;
        if (imageUri != null) {
            try {
                picture = loadPicture(imageUri);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "could not open " + imageUri, e);
            }
        }
        if (picture == null) {
            Toast.makeText(this, "Billedet kunne ikke åbnes", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        setContentView(buildContent(title, picture));
    }

    private View buildContent(String title, Bitmap picture) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        if (title != null && !title.isEmpty()) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            int pad = dp(12);
            titleView.setPadding(pad, pad, pad, pad);
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        drawView = new DrawView(this, picture);
        root.addView(drawView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);

        Button cancel = new Button(this);
        cancel.setText("Annuller");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button save = new Button(this);
        save.setText("Gem");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void save() {
        Bitmap result = drawView.commitAndGetBitmap();
        try {
            writeJpeg(imageUri, result);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "could not save " + imageUri, e);
            Toast.makeText(this, "Billedet kunne ikke gemmes", Toast.LENGTH_LONG).show();
            return;
        }
        Intent data = new Intent();
        data.setData(imageUri);
        setResult(RESULT_OK, data);
        finish();
    }

    // ---- reading and writing the picture ----

    private boolean isFile(Uri uri) {
        return "file".equals(uri.getScheme()) || uri.getScheme() == null;
    }

    private InputStream open(Uri uri) throws IOException {
        if (isFile(uri)) {
            return new FileInputStream(new File(uri.getPath()));
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        return in;
    }

    private Bitmap loadPicture(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
                sample *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded;
        try (InputStream in = open(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("not a picture: " + uri);
        }

        int rotation = readRotation(uri);
        Bitmap upright = decoded;
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
        }
        Bitmap mutable = upright.copy(Bitmap.Config.ARGB_8888, true);
        if (mutable == null) {
            throw new IOException("could not copy the picture");
        }
        return mutable;
    }

    /** Degrees the stored picture must be turned to stand upright (EXIF orientation). */
    private int readRotation(Uri uri) {
        try {
            ExifInterface exif;
            if (isFile(uri)) {
                exif = new ExifInterface(uri.getPath());
            } else if (android.os.Build.VERSION.SDK_INT >= 24) {
                try (InputStream in = open(uri)) {
                    exif = new ExifInterface(in);
                }
            } else {
                return 0;
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Writes the picture as JPEG to the Uri; the picture is stored upright, without EXIF turn. */
    private void writeJpeg(Uri uri, Bitmap bitmap) throws IOException {
        if (isFile(uri)) {
            File target = new File(uri.getPath());
            File tmp = new File(target.getParentFile(), target.getName() + ".drawing.tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } catch (IOException | RuntimeException e) {
                tmp.delete();
                throw e;
            }
            if (!tmp.renameTo(target)) {
                target.delete();
                if (!tmp.renameTo(target)) {
                    tmp.delete();
                    throw new IOException("could not replace " + target);
                }
            }
            return;
        }
        OutputStream out;
        try {
            out = getContentResolver().openOutputStream(uri, "wt");
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            out = getContentResolver().openOutputStream(uri, "w");
        }
        if (out == null) {
            throw new IOException("no output stream for " + uri);
        }
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG encoding failed");
            }
        } finally {
            out.close();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ---- the drawing surface ----

    /**
     * Shows the picture scaled to fit and centred. A finger stroke is kept as a Path in picture
     * coordinates while it is drawn and painted into the picture when the finger lifts.
     */
    private static final class DrawView extends View {

        private final Bitmap picture;
        private final Canvas pictureCanvas;
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix toView = new Matrix();
        private final Matrix toPicture = new Matrix();
        private final Path stroke = new Path();
        private final float[] point = new float[2];
        private boolean drawing;
        private float lastX;
        private float lastY;

        DrawView(Context context, Bitmap picture) {
            super(context);
            this.picture = picture;
            this.pictureCanvas = new Canvas(picture);
            strokePaint.setColor(Color.RED);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(8f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            toView.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            toView.invert(toPicture);
            float scale = Math.min(w / (float) picture.getWidth(), h / (float) picture.getHeight());
            float widthOnScreen = 4f * getResources().getDisplayMetrics().density;
            strokePaint.setStrokeWidth(scale > 0 ? widthOnScreen / scale : 8f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.concat(toView);
            canvas.drawBitmap(picture, 0, 0, bitmapPaint);
            if (drawing) {
                canvas.drawPath(stroke, strokePaint);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            point[0] = event.getX();
            point[1] = event.getY();
            toPicture.mapPoints(point);
            float x = point[0];
            float y = point[1];
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    stroke.reset();
                    stroke.moveTo(x, y);
                    drawing = true;
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (drawing) {
                        stroke.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                        lastX = x;
                        lastY = y;
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (drawing) {
                        stroke.lineTo(x, y);
                        commitStroke();
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    drawing = false;
                    stroke.reset();
                    invalidate();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        private void commitStroke() {
            if (drawing) {
                pictureCanvas.drawPath(stroke, strokePaint);
                stroke.reset();
                drawing = false;
            }
        }

        /** Paints any stroke still in progress into the picture and returns the picture. */
        Bitmap commitAndGetBitmap() {
            commitStroke();
            return picture;
        }
    }
}
