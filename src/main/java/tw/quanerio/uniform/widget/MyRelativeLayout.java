/*
 * RelativeLayout that, after its own size handling, passes each size change to the single listener
 * last set, if any.
 */
package tw.quanerio.uniform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports its size changes.
 */
public class MyRelativeLayout extends RelativeLayout {

	private OnSizeChangedListener listener = null;

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A new listener replaces the old one; null stops the reports.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener l) {
		listener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
