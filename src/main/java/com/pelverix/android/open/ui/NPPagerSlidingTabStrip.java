/*
 * Fills a horizontal row with one equally wide NPTabButton per page of a ViewPager and draws a bar
 * along the bottom under the current tab. setViewPager builds the row and puts the strip's own
 * listener on the pager. That listener keeps the position and offset that the bar is drawn from,
 * marks the selected tab, and passes every event on to the listener set through
 * setOnPageChangeListener. A tab tap sets the pager's current item, and the change comes back
 * through that listener.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelverix.android.R;
import com.pelverix.android.ui.elements.NPTabButton;

/**
 * The tab strip over a ViewPager: one icon tab per page (an NPTabButton), a tap selects the page,
 * and an indicator line under the tabs follows the pager while it scrolls.
 */
public class NPPagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Implemented by the pager's adapter: the icon of each page's tab.
	 */
	public interface IconTabProvider {
		int getPageIconResId(int position);
	}

	private final LinearLayout tabsContainer;

	private final Paint indicatorPaint = new Paint();

	private final int indicatorHeight;

	private ViewPager pager;

	/**
	 * Other code gets pager events through this field, because setViewPager puts pageListener on
	 * the pager in place of any earlier listener.
	 */
	private ViewPager.OnPageChangeListener delegatePageListener;

	private int currentPosition = 0;

	/**
	 * The fraction of the way from currentPosition's page toward the next one; the bar is drawn
	 * that far toward the next tab.
	 */
	private float currentPositionOffset = 0f;

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	};

	public NPPagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public NPPagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		// HorizontalScrollView is a ViewGroup, which skips onDraw unless this flag is cleared, and
		// the bar is drawn in onDraw.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		indicatorHeight = getResources().getDimensionPixelSize(R.dimen.np__tab_indicator_height);
		indicatorPaint.setColor(getResources().getColor(R.color.np__progress_color));
	}

	/**
	 * Builds the tabs from the pager's adapter, which must be an IconTabProvider, and follows the
	 * pager from now on.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(pageListener);

		tabsContainer.removeAllViews();
		// The pager must already have an adapter, and that adapter must be an IconTabProvider or
		// the cast below throws.
		final int count = pager.getAdapter().getCount();
		final IconTabProvider icons = (IconTabProvider) pager.getAdapter();
		for (int i = 0; i < count; i++) {
			final int position = i;
			final NPTabButton tab = new NPTabButton(getContext(), icons.getPageIconResId(i));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NPPagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// Taking the pager's current item lets the bar and the selection show before any scroll
		// event arrives.
		currentPosition = pager.getCurrentItem();
		selectTab(currentPosition);
	}

	/**
	 * The pager's page changes go on to this listener.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	public void setIndicatorColor(int color) {
		indicatorPaint.setColor(color);
		invalidate();
	}

	/**
	 * @return The tab of the page, or null when there is none.
	 */
	public View getTabView(int position) {
		return tabsContainer.getChildAt(position);
	}

	/**
	 * Marks exactly the tab at position as selected; a position with no tab leaves none selected.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab == null) {
			return;
		}
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		final View nextTab = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && nextTab != null) {
			// Moves both edges linearly toward the next tab: with the current tab at 0–100, the
			// next at 100–200 and an offset of 0.25, the bar spans 25–125.
			left += (nextTab.getLeft() - left) * currentPositionOffset;
			right += (nextTab.getRight() - right) * currentPositionOffset;
		}
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}
}
