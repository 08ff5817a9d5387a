/*
 * setCollage copies the layout's border width, corner radius, spacing and colour into fields, so
 * it must run before the content view is built or getBorderData is called. Each slider and swatch
 * writes straight into those fields as the user moves it. Cancel doesn't restore them, so the
 * result code decides whether getBorderData and getSpacing should be read. getBorderData then
 * builds a new border from the fields rather than changing the collage's own.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.ui.viewcontroller.ViewController;

import app.res.StringResIds;

/**
 * The collage's border editor: the border's width and corner rounding, the spacing between cells
 * (each 0 to 10% of the collage's side) and the border's colour. Done ends it with 1, Cancel with
 * 0; getBorderData and getSpacing give what the user set.
 */
public final class ReleaseAction extends ViewController {

    /**
     * Top of every slider's range, as a fraction of the collage's side; STEPS splits it so that
     * one notch is 0.001.
     */
    private static final float MAX_FRACTION = 0.1f;
    private static final int STEPS = 100;
    /**
     * ARGB values, one swatch each, laid out left to right in this order.
     */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E, 0xFFF44336, 0xFFFFEB3B, 0xFF4CAF50, 0xFF2196F3};

    /**
     * Kept only for its type and pattern; the edited values live in the fields below.
     */
    private PhotoCollageBorder border;
    private float width;
    private float cornerRadius;
    private float spacing;
    private PhotoCollageBorder.BorderColor color;

    public void setCollage(PhotoCollage collage) {
        border = collage.getLayout().getBorder();
        width = border.getWidth();
        cornerRadius = border.getCornerRadius();
        spacing = collage.getLayout().getSpacing();
        color = border.getColor();
    }

    /** The border as set: a colour picked replaces a pattern. */
    public PhotoCollageBorder getBorderData() {
        // The colour test is by reference: any swatch click makes a new BorderColor, so even a
        // swatch of the same colour turns a pattern border into a plain colour.
        if (border.getType() == PhotoCollageBorder.Type.PATTERN && color == border.getColor()) {
            return new PhotoCollageBorder(border.getPattern(), width, cornerRadius);
        }
        return new PhotoCollageBorder(color, width, cornerRadius);
    }

    public float getSpacing() {
        return spacing;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        addSlider(panel, StringResIds.borderWidthLabel, width, new Setter() {
            public void set(float value) {
                width = value;
            }
        });
        addSlider(panel, StringResIds.borderCornerLabel, cornerRadius, new Setter() {
            public void set(float value) {
                cornerRadius = value;
            }
        });
        addSlider(panel, StringResIds.borderSpacingLabel, spacing, new Setter() {
            public void set(float value) {
                spacing = value;
            }
        });
        LinearLayout colors = new LinearLayout(getContext());
        for (final int argb : COLORS) {
            Button swatch = new Button(getContext());
            swatch.setBackgroundColor(argb);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only records the choice; the editor stays open until Done or Cancel.
                    color = new PhotoCollageBorder.BorderColor(argb);
                }
            });
            colors.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        panel.addView(colors);
        LinearLayout buttons = new LinearLayout(getContext());
        addButton(buttons, StringResIds.cancelButton, 0);
        addButton(buttons, StringResIds.doneButton, 1);
        panel.addView(buttons);
        return panel;
    }

    private interface Setter {
        void set(float value);
    }

    private void addSlider(LinearLayout panel, int labelId, float value, final Setter setter) {
        TextView label = new TextView(getContext());
        label.setText(labelId);
        panel.addView(label);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(STEPS);
        // Maps a value onto 0..100, e.g. 0.02 / 0.1 * 100 = 20. The listener is attached after
        // this, so the starting value stays in its field unrounded until the bar is moved.
        bar.setProgress(Math.round(value / MAX_FRACTION * STEPS));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Back from notches to a fraction: progress 35 gives 35 * 0.1 / 100 = 0.035.
                setter.set(progress * MAX_FRACTION / STEPS);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        panel.addView(bar);
    }

    private void addButton(LinearLayout buttons, int textId, final int result) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(result);
            }
        });
        // Zero width with weight 1 gives each button an equal share of the row.
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
}
