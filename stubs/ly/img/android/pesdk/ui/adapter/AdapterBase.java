// Stand-in for the IMG.LY SDK's list adapter base (outside code): the editor's item lists (one row
// per item, showing its title; the chosen item is selected and told to the click listener), and the
// view holder type its items name. The SDK's item layouts are not rebuilt.
package ly.img.android.pesdk.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.ui.panels.item.AbstractItem;

public class AdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    private final List<AbstractItem> data = new ArrayList<>();
    private AbstractItem selection;
    private OnItemClickListener<AbstractItem> onItemClickListener;

    public AdapterBase() {
    }

    public void setData(List<? extends AbstractItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void setSelection(AbstractItem item) {
        selection = item;
        notifyDataSetChanged();
    }

    /**
     * @return the position of the selected item, or -1
     */
    public int getSelectedPosition() {
        return data.indexOf(selection);
    }

    @SuppressWarnings("unchecked")
    public void setOnItemClickListener(OnItemClickListener<? extends AbstractItem> listener) {
        onItemClickListener = (OnItemClickListener<AbstractItem>) listener;
    }

    public void invalidateItem(AbstractItem item) {
        int position = data.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AbstractItem item = data.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(item.getTitle());
        item.bindView(view);
        view.setSelected(item.equals(selection));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isSelectable()) {
                    setSelection(item);
                }
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item);
                }
            }
        });
    }

    /**
     * Shows one item of type DATA in a view; PAYLOAD is what a partial update carries.
     */
    public abstract static class ViewHolder<DATA, PAYLOAD> extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindData(DATA data);
    }
}
