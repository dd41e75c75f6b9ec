/*
 * Draws a horizontal strip of the pager's page titles, with a bar under the selected title that
 * slides as pages scroll, and switches pages when a title is tapped. onDataSetChanged measures
 * every title into titleStartX and titleWidth, and onLayout records the view size. The page
 * callbacks turn the pager position into indicator geometry and a horizontal scroll of the strip,
 * and onDraw paints everything shifted left by titleScrollX. The page callbacks rely on title
 * arrays that were measured for the current adapter.
 */
package tw.quanerio.uniform.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerDecor;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import tw.com.gleeshare.uniform.R;

public class PagerSlidingStrip extends PagerDecor {

	// indicator measurement
	private int width, height;
	private float textPadding;
	private float textSize;
	private float indicatorY;
	private float indicatorHeight;
	private float indicatorX;
	private float indicatorWidth;

	// title position, offset, base line
	private int currentPosition;
	private float currentOffset;
	private float titleBaseY;
	private float[] titleStartX;
	private float[] titleWidth;
	private int titleScrollX;

	// title strings
	private String[] titleString;
	private int titleWidthTotal;

	// colors
	private int textColor;
	private float mLeftFadingEdgeStrength = 1.0f;
	private float mRightFadingEdgeStrength = 1.0f;

	// tools
	private Paint paint;

	public PagerSlidingStrip(Context context) {
		super(context);
		initUI(context);
	}

	public PagerSlidingStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	public PagerSlidingStrip(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initUI(context);
	}

	public PagerSlidingStrip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initUI(context);
	}

	/**
	 * Sizes are given in dp and converted to pixels once, so 10 dp of padding is 20 px at density
	 * 2; the fading edge spans four paddings.
	 */
	private void initUI(Context context) {
		// get resource
		setBackgroundColor(context.getResources().getColor(R.color.main_bkg));
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// calculate measurement
		this.textPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
		this.indicatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);

		// initial drawing tool
		this.textColor = context.getResources().getColor(R.color.main_txt);
		this.paint = new Paint();
		this.paint.setTextSize(textSize);
		this.paint.setColor(textColor);

		// initial position
		this.currentPosition = 0;
		this.currentOffset = 0f;
		this.indicatorX = 0;

		// set fading edge
		setFadingEdgeLength((int)(4 * textPadding));
	}

	@Override protected void updateAdapter(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
		super.updateAdapter(oldAdapter, newAdapter);
		if (getPager() != null) {
			onDataSetChanged();
		}
	}

	/**
	 * currentPosition moves to the next page once the scroll passes halfway: position 2 with
	 * offset 0.7 gives currentPosition 3 and currentOffset -0.3, so title 3 is drawn at full
	 * opacity.
	 */
	@Override protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (positionOffset >= 0.5) {
			this.currentPosition = position + 1;
			this.currentOffset = positionOffset -1;
		} else {
			this.currentPosition = position;
			this.currentOffset = positionOffset;
		}
		if (titleString == null || titleString.length == 0) {
			this.indicatorX = 0;
			this.indicatorWidth = textPadding;
		} else {
			// The last page has no next title to blend toward, so the bar stays on it.
			if (position == titleString.length - 1) {
				this.indicatorX = titleStartX[position] - textPadding;
				this.indicatorWidth = titleWidth[position] + textPadding + textPadding;
			} else {
				// The bar moves linearly between neighbouring titles and reaches one padding past
				// each side: with starts 100 and 200, offset 0.25 and padding 10, indicatorX is
				// 100 + 100 × 0.25 − 10 = 115.
				this.indicatorX = titleStartX[position] + (titleStartX[position + 1] - titleStartX[position]) * positionOffset - textPadding;
				this.indicatorWidth = titleWidth[position] + (titleWidth[position + 1] - titleWidth[position]) * positionOffset + textPadding + textPadding;
			}
		}
		checkScrollAndFadingEdge();
		invalidate();
	}

	@Override protected void onPageSelected(int position) {
		this.currentPosition = position;
		this.currentOffset = 0f;
		if (titleString == null || titleString.length == 0) {
			this.indicatorX = 0;
			this.indicatorWidth = textPadding;
		} else {
			this.indicatorX = titleStartX[currentPosition] - textPadding;
			this.indicatorWidth = titleWidth[currentPosition] + textPadding + textPadding;
		}
		checkScrollAndFadingEdge();
		invalidate();
	}

	private void checkScrollAndFadingEdge() {
		// The strip scrolls only when the padded titles are wider than the view, keeping the
		// indicator's center in the middle but clamped so neither end shows blank space.
		if (titleWidthTotal > width) {
			// show fading edge
			setHorizontalFadingEdgeEnabled(true);
			// enable scrolling
			float indicatorCenterX = indicatorX + indicatorWidth / 2f;
			float barCenterX = width / 2;
			if (indicatorCenterX < barCenterX) {
				// left edge
				titleScrollX = 0;
				mLeftFadingEdgeStrength = 0;
				mRightFadingEdgeStrength = 1;
			} else if (titleWidthTotal - indicatorCenterX < barCenterX) {
				// right edge
				titleScrollX = titleWidthTotal - width;
				mLeftFadingEdgeStrength = 1;
				mRightFadingEdgeStrength = 0;
			} else {
				// center
				titleScrollX = (int) (indicatorCenterX - barCenterX + 0.5f);
				mLeftFadingEdgeStrength = 1;
				mRightFadingEdgeStrength = 1;
			}
		} else {
			// no need to scroll the title
			setHorizontalFadingEdgeEnabled(false);
			titleScrollX = 0;
		}
	}

	/**
	 * Each title takes its width plus one padding on each side: with padding 10 and widths 40 and
	 * 60, the starts are 10 and 10 + 40 + 20 = 70, and titleWidthTotal is 60 + 80 = 140.
	 */
	@Override protected void onDataSetChanged() {
		int count;
		PagerAdapter adapter = getPager().getAdapter();
		if (adapter == null) {
			count = 0;
		} else {
			count = adapter.getCount();
		}
		titleString = new String[count];
		titleWidth = new float[count];
		titleStartX = new float[count];
		titleWidthTotal = 0;
		for (int i = 0; i < count; i++) {
			// calculate title width and position
			titleString[i] = adapter.getPageTitle(i).toString();
			titleWidth[i] = paint.measureText(titleString[i]);
			if (i == 0) {
				titleStartX[i] = textPadding;
			} else {
				titleStartX[i] = titleStartX[i - 1] + titleWidth[i - 1] + textPadding + textPadding;
			}
			titleWidthTotal += titleWidth[i] + textPadding + textPadding;
		}
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		width = r - l;
		height = b - t;
		indicatorY = height - indicatorHeight;
		// The text baseline sits half a text size below the vertical center, so height 48 and size
		// 16 give 32; the indicator sits flush with the bottom.
		titleBaseY = (height + textSize) / 2;
	}

	@Override protected void onDraw(Canvas canvas) {
		// Before any titles are measured, the position and offset are printed in their place.
		if(titleString == null) {
			String message = "pos:" + currentPosition + ", off:" + currentOffset;
			canvas.drawText(message, textPadding, titleBaseY, paint);
			return;
		}
		// draw title with DE-syncing
		for (int i = 0; i < titleString.length; i++) {
			paint.setAlpha(i == currentPosition ? 255 : 191);
			canvas.drawText(titleString[i], titleStartX[i] - titleScrollX, titleBaseY, paint);
		}
		// draw indicator with sync
		paint.setAlpha(255);
		canvas.drawRect(indicatorX - titleScrollX, indicatorY, indicatorX + indicatorWidth - titleScrollX, indicatorY + indicatorHeight, paint);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		// titleStartX is null until onDataSetChanged runs.
		if(event.getAction() == MotionEvent.ACTION_DOWN && titleStartX != null) {
			// check if touch in text area
			for(int i = 0; i < titleStartX.length; i++) {
				if (i == currentPosition) {
					continue;
				}
				// Touch x is compared in strip coordinates by subtracting titleScrollX as drawing
				// does; the current title is skipped, so tapping it falls through to default
				// handling.
				if (event.getX() >= titleStartX[i] - titleScrollX && event.getX() <= titleStartX[i] + titleWidth[i] - titleScrollX) {
					getPager().setCurrentItem(i);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Set by checkScrollAndFadingEdge to 0 at the end the strip is scrolled to, which hides that
	 * edge's fade.
	 */
	@Override protected float getLeftFadingEdgeStrength() {
		return mLeftFadingEdgeStrength;
	}

	@Override protected float getRightFadingEdgeStrength() {
		return mRightFadingEdgeStrength;
	}

}
