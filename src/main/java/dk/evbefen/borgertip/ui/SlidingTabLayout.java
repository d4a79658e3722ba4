package dk.evbefen.borgertip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable row of tabs for a ViewPager: one tab per page, titled with the adapter's page
 * title. Tapping a tab shows its page, and an underline follows the pager as it is swiped.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_HORIZONTAL_DP = 16;
    private static final int TAB_PADDING_VERTICAL_DP = 12;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final float UNSELECTED_TEXT_ALPHA = 0.7f;

    private final TabStrip mTabStrip;
    private final PageListener mPageListener = new PageListener();
    private final int mTitleOffset;

    private boolean mDistributeEvenly = false;
    private int[] mIndicatorColors = new int[]{DEFAULT_INDICATOR_COLOR};
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // the strip fills the bar when its tabs are narrower than the bar
        setFillViewport(true);

        mTitleOffset = dpToPx(24);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @param distributeEvenly true: all tabs equally wide; false: each tab as wide as its title,
     *                         sharing any room left over
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setLayoutParams(createTabLayoutParams());
        }
    }

    /**
     * @param colors the underline colour of the selected tab; with several colours, tab i uses
     *               colors[i % colors.length]. The tab titles are drawn in the same colour.
     */
    public void setSelectedIndicatorColors(int... colors) {
        if (colors == null || colors.length == 0) {
            mIndicatorColors = new int[]{DEFAULT_INDICATOR_COLOR};
        } else {
            mIndicatorColors = colors.clone();
        }
        updateTabStates();
        mTabStrip.invalidate();
    }

    /**
     * Makes one tab per page of the pager's adapter; call it after the pager has its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = createTabView(getContext());
            tab.setText(title == null ? "" : title);

            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, createTabLayoutParams());
        }

        mTabStrip.onPageScrolled(mViewPager.getCurrentItem(), 0f);
        updateTabStates();
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setSingleLine(true);
        tab.setAllCaps(true);

        TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            tab.setBackgroundResource(outValue.resourceId);
        }

        int horizontal = dpToPx(TAB_PADDING_HORIZONTAL_DP);
        int vertical = dpToPx(TAB_PADDING_VERTICAL_DP);
        tab.setPadding(horizontal, vertical, horizontal, vertical);
        return tab;
    }

    private LinearLayout.LayoutParams createTabLayoutParams() {
        if (mDistributeEvenly) {
            return new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        }
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
    }

    /**
     * Marks the current page's tab selected and colours the titles.
     */
    private void updateTabStates() {
        int current = mViewPager != null ? mViewPager.getCurrentItem() : 0;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View child = mTabStrip.getChildAt(i);
            boolean selected = i == current;
            child.setSelected(selected);
            if (child instanceof TextView) {
                int color = getIndicatorColor(i);
                if (!selected) {
                    color = Color.argb(Math.round(Color.alpha(color) * UNSELECTED_TEXT_ALPHA), Color.red(color), Color.green(color), Color.blue(color));
                }
                ((TextView) child).setTextColor(color);
            }
        }
    }

    private int getIndicatorColor(int position) {
        return mIndicatorColors[position % mIndicatorColors.length];
    }

    /**
     * Scrolls the row so that the tab at position (plus offset pixels) is in view.
     */
    private void scrollToTab(int position, int offset) {
        int count = mTabStrip.getChildCount();
        if (count == 0 || position < 0 || position >= count) {
            return;
        }
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            int x = tab.getLeft() + offset;
            if (position > 0 || offset > 0) {
                // leave a little of the previous tab visible
                x -= mTitleOffset;
            }
            scrollTo(x, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int count = mTabStrip.getChildCount();
            if (count == 0 || position < 0 || position >= count) {
                return;
            }
            mTabStrip.onPageScrolled(position, positionOffset);

            View tab = mTabStrip.getChildAt(position);
            int offset = tab != null ? Math.round(positionOffset * tab.getWidth()) : 0;
            scrollToTab(position, offset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // selected without a swipe (a tap or setCurrentItem): no onPageScrolled follows
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            updateTabStates();
        }
    }

    /**
     * The row of tabs; draws the underline of the selected tab, sliding between two tabs while the
     * pager is swiped.
     */
    private class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mIndicatorThickness = dpToPx(INDICATOR_THICKNESS_DP);
        }

        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int count = getChildCount();
            if (count == 0 || mSelectedPosition < 0 || mSelectedPosition >= count) {
                return;
            }

            View selected = getChildAt(mSelectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = getIndicatorColor(mSelectedPosition);

            if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left = Math.round(mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = Math.round(mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);

                int nextColor = getIndicatorColor(mSelectedPosition + 1);
                if (nextColor != color) {
                    color = blend(nextColor, color, mSelectionOffset);
                }
            }

            mIndicatorPaint.setColor(color);
            int height = getHeight();
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }
    }

    /**
     * @return color1 weighted by ratio mixed with color2 weighted by 1 - ratio
     */
    private static int blend(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        float a = Color.alpha(color1) * ratio + Color.alpha(color2) * inverse;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
        return Color.argb(Math.round(a), Math.round(r), Math.round(g), Math.round(b));
    }
}
