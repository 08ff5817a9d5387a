/*
 * Binds a list of PendingAction items to icon-and-name thumbnails in a RecyclerView, and runs an
 * item's action when its view is tapped. The list is the caller's own instance, not a copy, so
 * changes made to it appear after the adapter is notified.
 */
package com.gallavio.android.fragments;

import androidx.core.content.res.ResourcesCompat;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.controller.PendingAction;
import com.gallavio.zefiro.R;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter {

    private final List<PendingAction> items;
    private final Context context;

    public ThumbnailAdapter(Context context, List<PendingAction> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ImageView icon = holder.itemView.findViewById(R.id.imagetextthumbnail_icon);
        // The item's kind is used as a drawable resource id.
        icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), items.get(position).getKind(), null));
        TextView name = holder.itemView.findViewById(R.id.imagetextthumbnail_name);
        name.setText(items.get(position).getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time, and does nothing for an item that has
                // no action.
                Runnable r = items.get(position).getAction();
                if(r != null) {
                    r.run();
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vwimagetextthumbnail, parent, false);
        // Reuses the list fragment's holder type, since binding only looks views up by id.
        return new RefreshableListFragment.ListViewHolder(v);
    }
}
