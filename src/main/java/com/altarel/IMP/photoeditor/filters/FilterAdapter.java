package com.altarel.IMP.photoeditor.filters;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;

/**
 * The adjust tool's list of colour filters, one row per option; the selected one is shown bold.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.OptionHolder> {

    private final ColorFilterOption[] options = ColorFilterOption.values();
    private ColorFilterOption selected = ColorFilterOption.NONE;
    private ColorFilterListener listener;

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
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return new OptionHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        ColorFilterOption option = options[position];
        holder.text.setText(option.name());
        holder.text.setTypeface(null, option == selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.option = option;
    }

    @Override
    public int getItemCount() {
        return options.length;
    }

    class OptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        ColorFilterOption option;

        OptionHolder(TextView view) {
            super(view);
            text = view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            setSelectedOption(option);
            if (listener != null) {
                listener.onColorFilterSelected(option);
            }
        }
    }
}
