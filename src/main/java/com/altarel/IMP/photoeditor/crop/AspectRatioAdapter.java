/*
 * Shows one centered text label per aspect ratio and reports a click as the ratio and label at
 * that position. LABELS and ratios are parallel arrays read by the same index, and slot 0 is
 * filled in by setOriginalRatio.
 */
package com.altarel.IMP.photoeditor.crop;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The crop tool's aspect ratios: the picture's own, square and the usual photo formats.
 */
public class AspectRatioAdapter extends RecyclerView.Adapter<AspectRatioAdapter.RatioHolder> {

    public interface OnRatioSelectedListener {
        void onAspectRatioSelected(float ratio, String string);
    }

    private static final String[] LABELS = {"Original", "1:1", "4:3", "3:4", "16:9", "9:16"};
    /**
     * Slot 0 stays 0 until setOriginalRatio sets it. Each ratio is width over height, so 16:9 is
     * about 1.778 and 9:16 about 0.5625.
     */
    private final float[] ratios = {0f, 1f, 4f / 3f, 3f / 4f, 16f / 9f, 9f / 16f};
    private int spacing;
    private OnRatioSelectedListener listener;

    public void setOriginalRatio(float ratio) {
        ratios[0] = ratio;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setListener(OnRatioSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public RatioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER);
        // Padding is taken from spacing when the view is created, so setSpacing must be called
        // before the list builds its holders; spacing 20 gives 10 on each side.
        view.setPadding(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
        return new RatioHolder(view);
    }

    @Override
    public void onBindViewHolder(RatioHolder holder, int position) {
        holder.text.setText(LABELS[position]);
        // The click reads the ratio by this index only when it happens, so a later
        // setOriginalRatio still reaches the listener.
        holder.position = position;
    }

    @Override
    public int getItemCount() {
        return LABELS.length;
    }

    class RatioHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        int position;

        RatioHolder(TextView view) {
            super(view);
            text = view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onAspectRatioSelected(ratios[position], LABELS[position]);
            }
        }
    }
}
