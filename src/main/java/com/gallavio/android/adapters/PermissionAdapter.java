/*
 * Shows a list of permission rows, each a fresh single_permission_layout with an icon and a single
 * text line made of the title followed by the subtitle. Only the title part is styled bold.
 * PermissionItem holds the icon resource, title and description, and exposes the description as
 * the subtitle.
 */
package com.gallavio.android.adapters;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.util.List;

public class PermissionAdapter extends BaseAdapter {

    private List<PermissionItem> permissions;

    public PermissionAdapter(List<PermissionItem> permissions) {
        this.permissions = permissions;
    }

    private View bindView(View view, PermissionItem permission) {
        // the description is "title subtitle", with the title in bold
        StringBuilder desc = new StringBuilder()
                .append(permission.getTitle())
                .append(" ")
                .append(permission.getSubtitle());

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        // applyStyle gets the whole text plus the title as the part to style. For title Camera and
        // subtitle to scan codes, the text is Camera to scan codes and Camera marks the bold part.
        // A null title or subtitle is appended by StringBuilder as the word null.
        SpannableStringBuilder multilabel =
                StringUtils.applyStyle(desc.toString(), permission.getTitle(), boldSpan);

        TextView name = view.findViewById(R.id.permission_description);
        name.setText(multilabel);

        ImageView image = view.findViewById(R.id.permission_image);
        image.setImageResource(permission.getIconResId());

        return view;
    }

    private View inflateItemView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.single_permission_layout, parent, false);
    }

    @Override
    public int getCount() {
        return permissions.size();
    }

    @Override
    public Object getItem(int position) {
        return permissions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call; convertView is not reused.
        return bindView(inflateItemView(parent), permissions.get(position));
    }

    public static class PermissionItem {
        /**
         * There are no setters, so these values are fixed by the constructor.
         */
        private int iconResId;
        private String title;
        private String description;

        public PermissionItem(int iconResId, String title, String description) {
            this.iconResId = iconResId;
            this.title = title;
            this.description = description;
        }

        public String getSubtitle() {
            return description;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getTitle() {
            return title;
        }
    }
}
