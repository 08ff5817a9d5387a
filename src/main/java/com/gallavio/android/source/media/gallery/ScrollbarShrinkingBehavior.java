/*
 * Coordinator behavior that keeps a scrollbar placeholder's bottom margin equal to the toolbar
 * height minus how far the app bar has scrolled. The app bar's offset listener records the offset.
 * Each dependent change of the app bar or bottom navigation rebinds the placeholder and the app
 * bar. For app bar changes it also reads the toolbar height and applies the margin. Subclasses
 * change the offset math through createOffsetListener.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.gallavio.zefiro.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ScrollbarShrinkingBehavior extends CoordinatorLayout.Behavior<ViewGroup> {

	protected int toolbarHeight;
	private RelativeLayout scrollbarPlaceHolder;
	private AppBarLayout appBarLayout;
	protected OffsetListener offsetListener;
	/**
	 * Always stored non-negative, since the app bar reports zero or negative offsets while it
	 * collapses.
	 */
	protected int offset;
	protected CoordinatorLayout coordinatorLayout;

	protected class OffsetListener implements AppBarLayout.OnOffsetChangedListener {
		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
			int positiveOffset = Math.abs(offset);
			ScrollbarShrinkingBehavior.this.offset = positiveOffset;
		}
	}

	private boolean updateToolbarHeight(ViewGroup child, View dependency) {
		if (dependency instanceof AppBarLayout) {
			View toolbar = dependency.findViewById(R.id.toolbar);
			toolbarHeight = toolbar.getHeight();
			applyScrollbarMargin(coordinatorLayout, child);
			return true;
		}
		return false;
	}

	private void applyScrollbarMargin(CoordinatorLayout parent, ViewGroup child) {
		if (scrollbarPlaceHolder == null) {
			return;
		}
		// Example: toolbar 56px and offset 20px give a 36px bottom margin; fully collapsed (offset
		// 56) gives 0. It uses the last stored offset, which the listener updates on its own.
		int marginBottom = toolbarHeight - offset;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.scrollbarPlaceHolder.getLayoutParams();
		lp.setMargins(0, 0, 0, marginBottom);
		this.scrollbarPlaceHolder.setLayoutParams(lp);
	}

	private OffsetListener getOffsetListener() {
		if (offsetListener == null) {
			offsetListener = createOffsetListener();
		}
		return offsetListener;
	}

	/**
	 * Scans each child of the fragment container; if several match, the last one found inside the
	 * coordinator wins.
	 */
	private void findScrollbarPlaceHolder() {
		ViewGroup viewGroup = coordinatorLayout.getRootView().findViewById(R.id.common_fragmentcontainer);
		if (viewGroup != null) {
			int count = viewGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = viewGroup.getChildAt(i);
				View dummy = view.findViewById(R.id.fullsource_scrollbar_place_holder);
				if (isViewInCoordinator(dummy)) {
					scrollbarPlaceHolder = (RelativeLayout) dummy;
				}
			}
		}
	}

	/**
	 * Looks in the coordinator first, then in the fragment container. The app bar listener is
	 * added only when the app bar is bound anew, so it is not registered twice.
	 */
	private void bindViews() {
		if (scrollbarPlaceHolder == null) {
			scrollbarPlaceHolder = coordinatorLayout.findViewById(R.id.fullsource_scrollbar_place_holder);
			if (!isViewInCoordinator(scrollbarPlaceHolder)) {
				findScrollbarPlaceHolder();
			}
		}
		if (appBarLayout == null) {
			appBarLayout = coordinatorLayout.findViewById(R.id.appbar);
			appBarLayout.addOnOffsetChangedListener(getOffsetListener());
		}
	}

	/**
	 * Also runs when no placeholder was ever found, so the listener is dropped and then re-added
	 * by the following bindViews.
	 */
	private void refreshBindings() {
		if (!isViewInCoordinator(scrollbarPlaceHolder)) {
			removeOffsetListener();
			unbindViews();
		}
	}

	private void unbindViews() {
		scrollbarPlaceHolder = null;
		appBarLayout = null;
	}

	/**
	 * A view counts only when it and the coordinator both exist and their bounds overlap; anything
	 * else is treated as absent.
	 */
	private boolean isViewInCoordinator(View view) {
		return view != null && coordinatorLayout != null && coordinatorLayout.doViewsOverlap(coordinatorLayout, view);
	}

	private void removeOffsetListener() {
		if (appBarLayout != null) {
			appBarLayout.removeOnOffsetChangedListener(getOffsetListener());
		}
		// Cleared so the next bind creates a fresh listener through createOffsetListener.
		offsetListener = null;
	}

	private void setCoordinatorLayout(CoordinatorLayout parent) {
		if (this.coordinatorLayout != parent) {
			this.coordinatorLayout = parent;
		}
	}

	protected OffsetListener createOffsetListener() {
		return new OffsetListener();
	}

	public ScrollbarShrinkingBehavior(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
		return dependency instanceof BottomNavigationView ||
			   dependency instanceof AppBarLayout;
	}

	/**
	 * Order matters: the parent is set before any lookup, stale views are dropped before
	 * rebinding, and the margin is applied last. Returns true only for app bar changes.
	 */
	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
		setCoordinatorLayout(parent);
		refreshBindings();
		bindViews();
		return updateToolbarHeight(child, dependency);
	}
}
