/*
 * Stand-in for com.ookamisoft.drawonimage.ImageDrawActivity (draw-on-image library, not served by
 * any registry). Opens the picture file given as the intent's data, lets the user draw on it with
 * the finger, and "Gem" writes it back to the same file as JPEG and returns RESULT_OK with that
 * Uri; "Annuller" or back returns RESULT_CANCELED. Its views are built in code.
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
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The activity and its DrawView share one mutable copy of the decoded picture. Each finger move is
 * mapped through the inverse of the fit-to-view matrix into picture pixels and painted into that
 * copy. save() then only compresses that same bitmap over the file path it was read from, and the
 * result stays RESULT_CANCELED unless that write goes through.
 */
public class ImageDrawActivity extends Activity {

    private static final String EXTRA_TITLE = "com.ookamisoft.drawonimage.TITLE";

    private Uri imageUri;
    private Bitmap picture;

    public static class Creator {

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
        Bitmap decoded = imageUri == null ? null : BitmapFactory.decodeFile(imageUri.getPath());
        if (decoded == null) {
            Toast.makeText(this, "Billedet kunne ikke åbnes", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        picture = decoded.copy(Bitmap.Config.ARGB_8888, true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        root.addView(title);
        root.addView(new DrawView(this, picture), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("Annuller");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        root.addView(buttons);
        setContentView(root);
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(imageUri.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w("ImageDrawActivity", "could not save " + imageUri, e);
            Toast.makeText(this, "Billedet kunne ikke gemmes", Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK, new Intent().setData(imageUri));
        finish();
    }

    /** Shows the picture scaled to fit; a finger stroke is painted into the picture. */
    private static final class DrawView extends View {

        private final Bitmap picture;
        private final Canvas pictureCanvas;
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix toView = new Matrix();
        private final Matrix toPicture = new Matrix();
        private final float[] last = new float[2];

        DrawView(Context context, Bitmap picture) {
            super(context);
            this.picture = picture;
            this.pictureCanvas = new Canvas(picture);
            strokePaint.setColor(Color.RED);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(Math.max(4f, picture.getWidth() / 100f));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            toView.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            toView.invert(toPicture);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(picture, toView, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = {event.getX(), event.getY()};
            toPicture.mapPoints(point);
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                pictureCanvas.drawLine(last[0], last[1], point[0], point[1], strokePaint);
                invalidate();
            }
            last[0] = point[0];
            last[1] = point[1];
            return true;
        }
    }
}
