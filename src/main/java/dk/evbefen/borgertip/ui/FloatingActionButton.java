package dk.evbefen.borgertip.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

/**
 * A round button with an icon in its centre. It is made with a Builder, which adds it to a
 * FrameLayout of the screen's layout.
 */
public class FloatingActionButton extends View {

    private static final int BUTTON_SIZE_DP = 56;
    private static final int SHADOW_SPACE_DP = 4;
    private static final int ELEVATION_DP = 6;
    private static final int DEFAULT_ICON_SIZE_DP = 24;
    private static final long ANIMATION_DURATION = 200;

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mButtonColor = Color.WHITE;
    private Drawable mDrawable;

    /**
     * True after hideFloatingActionButton (or setVisibility other than VISIBLE).
     */
    private boolean mHidden = false;

    public FloatingActionButton(Context context) {
        super(context);

        mButtonPaint.setStyle(Paint.Style.FILL);
        mButtonPaint.setColor(mButtonColor);

        setClickable(true);
        setFocusable(true);
        setElevation(dpToPx(ELEVATION_DP));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int left = (view.getWidth() - getDiameter()) / 2;
                int top = (view.getHeight() - getDiameter()) / 2;
                outline.setOval(left, top, left + getDiameter(), top + getDiameter());
            }
        });
    }

    public void setFloatingActionButtonColor(int color) {
        mButtonColor = color;
        updateButtonPaint();
        invalidate();
    }

    public void setFloatingActionButtonDrawable(Drawable drawable) {
        mDrawable = drawable;
        invalidate();
    }

    /**
     * Shrinks the button away; it is then GONE.
     */
    public void hideFloatingActionButton() {
        if (mHidden) {
            return;
        }
        mHidden = true;
        animate().cancel();
        if (getVisibility() != VISIBLE || !isAttachedToWindow() || getWidth() == 0) {
            super.setVisibility(GONE);
            return;
        }
        animate().scaleX(0f).scaleY(0f)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mHidden) {
                            FloatingActionButton.super.setVisibility(GONE);
                        }
                    }
                });
    }

    /**
     * Makes the button VISIBLE again and grows it back to its size.
     */
    public void showFloatingActionButton() {
        if (!mHidden && getVisibility() == VISIBLE) {
            return;
        }
        mHidden = false;
        animate().cancel();
        setScaleX(0f);
        setScaleY(0f);
        super.setVisibility(VISIBLE);
        animate().scaleX(1f).scaleY(1f)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new OvershootInterpolator());
    }

    @Override
    public void setVisibility(int visibility) {
        // a direct change ends any hide or show animation
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        mHidden = visibility != VISIBLE;
        super.setVisibility(visibility);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateButtonPaint();
        invalidate();
    }

    private void updateButtonPaint() {
        mButtonPaint.setColor(isPressed() ? darken(mButtonColor) : mButtonColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, getDiameter() / 2f, mButtonPaint);

        if (mDrawable != null) {
            int width = mDrawable.getIntrinsicWidth() > 0 ? mDrawable.getIntrinsicWidth() : dpToPx(DEFAULT_ICON_SIZE_DP);
            int height = mDrawable.getIntrinsicHeight() > 0 ? mDrawable.getIntrinsicHeight() : dpToPx(DEFAULT_ICON_SIZE_DP);
            int left = Math.round(centerX - width / 2f);
            int top = Math.round(centerY - height / 2f);
            mDrawable.setBounds(left, top, left + width, top + height);
            mDrawable.draw(canvas);
        }
    }

    /**
     * @return the circle's diameter: the view less the room its shadow needs
     */
    private int getDiameter() {
        int size = Math.min(getWidth(), getHeight());
        return Math.max(0, size - 2 * dpToPx(SHADOW_SPACE_DP));
    }

    private int dpToPx(int dp) {
        return dpToPx(getContext(), dp);
    }

    private static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Makes a FloatingActionButton and adds it to a FrameLayout. Margins are in dp.
     */
    public static class Builder {

        private final Activity mActivity;
        private final FrameLayout mParent;
        private Drawable mDrawable;
        private int mButtonColor = Color.WHITE;
        private int mGravity = Gravity.BOTTOM | Gravity.RIGHT;
        private int mMarginLeft = 0;
        private int mMarginTop = 0;
        private int mMarginRight = 0;
        private int mMarginBottom = 0;

        /**
         * @param activity the screen
         * @param parent   the frame that the button is put in
         */
        public Builder(Activity activity, FrameLayout parent) {
            if (parent == null) {
                throw new IllegalArgumentException("FloatingActionButton needs a FrameLayout to be put in");
            }
            mActivity = activity;
            mParent = parent;
        }

        public Builder withDrawable(Drawable drawable) {
            mDrawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            mButtonColor = color;
            return this;
        }

        /**
         * @param gravity where the button sits in the frame (Gravity flags)
         */
        public Builder withGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            mMarginLeft = left;
            mMarginTop = top;
            mMarginRight = right;
            mMarginBottom = bottom;
            return this;
        }

        /**
         * @return the new button, already added to the frame
         */
        public FloatingActionButton create() {
            Context context = mActivity != null ? mActivity : mParent.getContext();

            FloatingActionButton button = new FloatingActionButton(context);
            button.setFloatingActionButtonColor(mButtonColor);
            button.setFloatingActionButtonDrawable(mDrawable);

            int size = dpToPx(context, BUTTON_SIZE_DP + 2 * SHADOW_SPACE_DP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, mGravity);
            params.setMargins(dpToPx(context, mMarginLeft), dpToPx(context, mMarginTop),
                    dpToPx(context, mMarginRight), dpToPx(context, mMarginBottom));
            mParent.addView(button, params);
            return button;
        }
    }
}
