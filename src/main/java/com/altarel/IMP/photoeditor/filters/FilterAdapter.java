/*
 * Works in one of two modes chosen by the constructor: the no-argument one lists ColorFilterOption
 * values, the four-argument one lists RealTimes filters. Whether filters is null picks the mode in
 * getItemCount, onBindViewHolder and the holder's click. In option mode, a tap marks the option
 * selected, then tells the ColorFilterListener. In filter mode, a tap is only forwarded to the
 * FilterClickListener, and the bold row moves only through setSelectedFilter. Rows are TextViews
 * built in code.
 */
package com.altarel.IMP.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;
import com.altarel.IMP.realtimes.RealTimesFilter;

import java.util.List;

/**
 * The adjust tool's list of colour filters, one row per option; the selected one is shown bold.
 * Built with a picture and RealTimes filters (the animation editor), it lists those filters
 * instead, each with the picture's thumbnail, and tells taps to its FilterClickListener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.OptionHolder> {

    /**
     * Option rows follow enum order, so a row's position is the option's ordinal.
     */
    private final ColorFilterOption[] options = ColorFilterOption.values();
    /**
     * NONE shows bold until setSelectedOption picks another.
     */
    private ColorFilterOption selected = ColorFilterOption.NONE;
    private ColorFilterListener listener;

    /** Told which RealTimes filter was tapped. */
    public interface FilterClickListener {
        void onFilterClick(RealTimesFilter filter);
    }

    private List<RealTimesFilter> filters;
    private RealTimesFilter selectedFilter;
    private FilterClickListener filterListener;
    private Bitmap thumbnail;

    public FilterAdapter() {
    }

    public FilterAdapter(Bitmap picture, List<RealTimesFilter> filters, int selectedIndex, FilterClickListener listener) {
        this.filters = filters;
        // selectedIndex must be a valid index into filters, or get throws here.
        this.selectedFilter = filters.get(selectedIndex);
        this.filterListener = listener;
        int size = 96;
        // A 96 px wide thumbnail keeps the picture's aspect: 4000x3000 gives 96x72. The max keeps
        // very wide pictures from a zero height; 2000x10 computes 0 and becomes 1.
        thumbnail = Bitmap.createScaledBitmap(picture, size, Math.max(1, size * picture.getHeight() / picture.getWidth()), true);
    }

    public RealTimesFilter getSelectedFilter() {
        return selectedFilter;
    }

    public void setSelectedFilter(RealTimesFilter filter) {
        selectedFilter = filter;
        // The whole list is rebound, so both the old and the new selected rows redraw.
        notifyDataSetChanged();
    }

    /** Frees the thumbnail; the list shows nothing more. */
    public void release() {
        if (thumbnail != null) {
            // Once nulled, later binds add no drawable, and taps are dropped because
            // filterListener is cleared too.
            thumbnail.recycle();
            thumbnail = null;
        }
        filterListener = null;
    }

    public void setListener(ColorFilterListener listener) {
        this.listener = listener;
    }

    public void setSelectedOption(ColorFilterOption option) {
        selected = option;
        notifyDataSetChanged();
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER);
        // 12 dp of padding in pixels: density 2 gives 24 px.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return new OptionHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        if (filters != null) {
            RealTimesFilter filter = filters.get(position);
            holder.text.setText(filter.name());
            holder.text.setTypeface(null, filter == selectedFilter ? Typeface.BOLD : Typeface.NORMAL);
            // Each bind wraps the one shared thumbnail in a new BitmapDrawable placed above the
            // text.
            holder.text.setCompoundDrawablesWithIntrinsicBounds(null, thumbnail == null ? null
                    : new BitmapDrawable(holder.text.getResources(), thumbnail), null, null);
            // The holder remembers what it shows, so onClick reports the row's current item.
            holder.filter = filter;
            return;
        }
        ColorFilterOption option = options[position];
        holder.text.setText(option.name());
        holder.text.setTypeface(null, option == selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.option = option;
    }

    @Override
    public int getItemCount() {
        // In filter mode the filter list sets the row count; otherwise there is one row per
        // option.
        return filters != null ? filters.size() : options.length;
    }

    /**
     * A non-static inner class, so clicks reach the adapter's mode, listeners and
     * setSelectedOption.
     */
    class OptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        ColorFilterOption option;
        RealTimesFilter filter;

        OptionHolder(TextView view) {
            super(view);
            text = view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // In filter mode a tap does nothing once release has cleared the listener.
            if (filters != null) {
                if (filterListener != null) {
                    filterListener.onFilterClick(filter);
                }
                return;
            }
            // The bold row updates before the listener hears of the choice.
            setSelectedOption(option);
            if (listener != null) {
                listener.onColorFilterSelected(option);
            }
        }
    }
}
