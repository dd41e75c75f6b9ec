package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of a view that decorates its parent ViewPager, such as a strip of page titles. It sits in
 * this package because ViewPager's Decor interface and its internal listeners are package-private:
 * the pager lays a Decor out beside its pages, and tells it of page scrolls, page selections and
 * adapter changes. Subclasses also hear the adapter's data changes.
 */
public abstract class PagerDecor extends View implements ViewPager.Decor {

	private final PageListener mPageListener = new PageListener();
	private ViewPager mPager;
	private PagerAdapter mWatchingAdapter;

	public PagerDecor(Context context) {
		super(context);
	}

	public PagerDecor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerDecor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PagerDecor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * The ViewPager this view is attached to, or null while detached.
	 */
	protected ViewPager getPager() {
		return mPager;
	}

	protected abstract void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

	protected abstract void onPageSelected(int position);

	protected abstract void onDataSetChanged();

	/**
	 * Moves the data-set observer from the old adapter to the new one.
	 */
	protected void updateAdapter(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
		if (oldAdapter != null) {
			oldAdapter.unregisterDataSetObserver(mPageListener);
		}
		if (newAdapter != null) {
			newAdapter.registerDataSetObserver(mPageListener);
		}
		mWatchingAdapter = newAdapter;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mPager = (ViewPager) getParent();
		mPager.setInternalPageChangeListener(mPageListener);
		mPager.setOnAdapterChangeListener(mPageListener);
		updateAdapter(mWatchingAdapter, mPager.getAdapter());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mPager != null) {
			mPager.setInternalPageChangeListener(null);
			mPager.setOnAdapterChangeListener(null);
			mPager = null;
		}
		updateAdapter(mWatchingAdapter, null);
	}

	private class PageListener extends DataSetObserver
			implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			PagerDecor.this.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			PagerDecor.this.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
			updateAdapter(oldAdapter, newAdapter);
		}

		@Override
		public void onChanged() {
			onDataSetChanged();
		}
	}
}
