/*
 * Variant of the scrollbar behavior that measures the app bar offset against the album details
 * header whenever that view is present.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.gallavio.zefiro.R;
import com.google.android.material.appbar.AppBarLayout;

public class LabelsScrollbarShrinkBehavior extends ScrollbarShrinkingBehavior {

	protected class LabelsOffsetListener extends OffsetListener {
		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
			int normalizedOffset = computeLabelOffset(offset);
			super.onOffsetChanged(appBarLayout, normalizedOffset);
		}
	}

	/**
	 * Example: details view 300px, toolbar 56px, app bar moved 100px gives 300 - 56 - 100 = 144.
	 * Without the details view the plain 100 is used; the base listener then stores the absolute
	 * value.
	 */
	private int computeLabelOffset(int offset) {
		int positiveOffset = Math.abs(offset);
		RelativeLayout albumLabelsLayout = coordinatorLayout.findViewById(R.id.cover_album_details);
		// With the album details view present, the offset is measured against its height
		if (albumLabelsLayout != null) {
			int labelsHeight = albumLabelsLayout.getHeight();
			return labelsHeight - toolbarHeight - positiveOffset;
		}
		return positiveOffset;
	}

	@Override
	protected OffsetListener createOffsetListener() {
		return new LabelsOffsetListener();
	}

	public LabelsScrollbarShrinkBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
