package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.AndroidCustomization;
import com.google.android.material.tabs.TabLayout;

/**
 * A tab layout that applies the custom font on the tab header if the app is customized to do that.
 */
public class CustomFontTabLayout extends TabLayout {

    /**
     * Stays null when custom fonts are disabled, which makes every apply call do nothing.
     */
    private Typeface customTypeface;

    public CustomFontTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCustomTypeface();
    }

    /**
     * Applies the custom font on top of any text view nested in the given tab position.
     * @param root The {@link ViewGroup} containing the tab items
     * @param tabPosition The position of the tab item to check
     */
    private void applyTypefaceToTab(ViewGroup root, int tabPosition) {
        if (customTypeface == null) {
            return;
        }

        // Each child of the tab strip is expected to be a ViewGroup. Only its direct TextView
        // children get the font.
        ViewGroup tab = (ViewGroup) root.getChildAt(tabPosition);
        int tabChildCount = tab.getChildCount();
        for (int j = 0; j < tabChildCount; j++) {
            View tabName = tab.getChildAt(j);
            if (tabName instanceof TextView) {
                ((TextView) tabName).setTypeface(customTypeface, Typeface.NORMAL);
            }
        }
    }

    private void loadCustomTypeface() {
        AndroidCustomization customization = new AndroidCustomization(getContext());
        if (customization.useCustomFont()) {
            // Loaded once per view. The asset must exist when the custom font is enabled, or
            // createFromAsset throws.
            customTypeface = Typeface.createFromAsset(getContext().getAssets(), "customFont.ttf");
        }
    }

    /**
     * Applies the custom font on top of each tab item.
     */
    public void applyTypefaceToTabs() {
        // Assumes the first child is the strip that holds one child per tab.
        ViewGroup root = (ViewGroup) getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            applyTypefaceToTab(root, i);
        }
    }

    @Override
    public void addTab(TabLayout.Tab tab) {
        // Every tab is restyled after the superclass call, not only the given one.
        super.addTab(tab);
        applyTypefaceToTabs();
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        // Fonts are reapplied after the tabs are populated from the pager.
        super.setupWithViewPager(viewPager);
        applyTypefaceToTabs();
    }
}
