/*
 * Section indicator that forwards its position, visibility and section text to a TextView supplied
 * by the caller.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class TextSectionIndicator extends SectionTitleIndicator<String> {

	private final TextView titleView;

	public TextSectionIndicator(Context context, TextView titleView) {
		super(context);
		this.titleView = titleView;
	}

	public void hide() {
		titleView.setVisibility(View.GONE);
	}

	public void show() {
		titleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setX(float x) {
		titleView.setX(x);
	}

	@Override
	public void setY(float y) {
		titleView.setY(y);
	}

	@Override
	public void setSection(String section) {
		// Uppercases the text using the default locale; a null section throws here.
		titleView.setText(section.toUpperCase());
	}
}
