/*
 * The button draws a filled circle as large as the view's smaller side allows and centres its icon
 * on it at the icon's own size. The colour and icon setters invalidate the view, so the next draw
 * shows the change. The nested Builder makes the button 56 dp square, applies gravity and dp
 * margins to its layout params, and create adds it to the given FrameLayout with them. Hiding uses
 * GONE, so a hidden button also gives up its space in the frame.
 */
package dk.evbefen.borgertip.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A round button with an icon in its centre. It is made with a Builder, which adds it to a
 * FrameLayout of the screen's layout.
 */
public class FloatingActionButton extends View {

    private static final int BUTTON_SIZE_DP = 56;

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mDrawable;

    public FloatingActionButton(Context context) {
        super(context);
        setClickable(true);
    }

    public void setFloatingActionButtonColor(int color) {
        mButtonPaint.setColor(color);
        invalidate();
    }

    public void setFloatingActionButtonDrawable(Drawable drawable) {
        mDrawable = drawable;
        invalidate();
    }

    public void hideFloatingActionButton() {
        setVisibility(GONE);
    }

    public void showFloatingActionButton() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The radius is half the smaller side, so even a view that is not square gets a whole
        // circle; a 112 px square view gives a 56 px radius.
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), mButtonPaint);
        if (mDrawable != null) {
            // The icon is not scaled, so one larger than the button spills past the circle.
            // Integer halving drops an odd pixel: a 25 px wide icon gets bounds 24 px wide.
            int halfWidth = mDrawable.getIntrinsicWidth() / 2;
            int halfHeight = mDrawable.getIntrinsicHeight() / 2;
            mDrawable.setBounds((int) centerX - halfWidth, (int) centerY - halfHeight, (int) centerX + halfWidth, (int) centerY + halfHeight);
            mDrawable.draw(canvas);
        }
    }

    private static int dpToPx(Context context, int dp) {
        // Scales by the display density and rounds, so 56 dp at density 2.75 gives 154 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Makes a FloatingActionButton and adds it to a FrameLayout. Margins are in dp.
     */
    public static class Builder {

        private final FloatingActionButton mButton;
        private final FrameLayout mParent;
        private final FrameLayout.LayoutParams mParams;

        public Builder(Activity activity, FrameLayout parent) {
            mButton = new FloatingActionButton(activity);
            mParent = parent;
            // Width and height are equal, which lets onDraw's circle fill the whole view.
            int size = dpToPx(activity, BUTTON_SIZE_DP);
            mParams = new FrameLayout.LayoutParams(size, size);
        }

        public Builder withDrawable(Drawable drawable) {
            mButton.setFloatingActionButtonDrawable(drawable);
            return this;
        }

        public Builder withButtonColor(int color) {
            mButton.setFloatingActionButtonColor(color);
            return this;
        }

        public Builder withGravity(int gravity) {
            mParams.gravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            Context context = mParent.getContext();
            mParams.setMargins(dpToPx(context, left), dpToPx(context, top), dpToPx(context, right), dpToPx(context, bottom));
            return this;
        }

        /**
         * @return the new button, already added to the frame
         */
        public FloatingActionButton create() {
            // Calling create a second time on the same Builder adds a view that already has a
            // parent, which addView rejects with an IllegalStateException.
            mParent.addView(mButton, mParams);
            return mButton;
        }
    }
}
