package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.controller.ConfigurationPageEntry;
import com.gallavio.zefiro.R;

import java.util.Collections;
import java.util.List;

/**
 * Adapter class to display the configurations related to (settings plugin, about,...)
 */
public class ConfigurationPageAdapter extends RecyclerView.Adapter<ConfigurationPageAdapter.PageEntryViewHolder> {


    private final List<ConfigurationPageEntry> entries;


    /**
     * Create a configuration page adapter for the given entries.
     */
    public ConfigurationPageAdapter(List<ConfigurationPageEntry> entries) {
        // An unmodifiable view: this adapter cannot change the list, but changes made through the
        // caller's reference still show up.
        this.entries = Collections.unmodifiableList(entries);
    }


    /**
     * Map the icon type with the drawable resources.
     * @param icon the enumerator reference to resource.
     * @return the resource reference.
     */
    private int iconResId(ConfigurationPageEntry.Icon icon) {

        // These literal ids must match the app's generated resources. A null icon makes the switch
        // throw NullPointerException.
        switch(icon) {
            case contacts: return 2131231009;
            case about: return 2131232314;
            case help: return 2131231376;
            case app_list: return 2131230814;
            case call_log: return 2131230915;
            case sms: return 2131232548;
            case privacy: return 2131231008;
            default: return 2131232520;
        }
    }


    @Override
    public void onBindViewHolder(PageEntryViewHolder viewHolder, int position) {

        ConfigurationPageEntry entry = entries.get(position);
        viewHolder.setIconRes(iconResId(entry.getIcon()));
        viewHolder.setTitle(entry.getTitle());
        viewHolder.setOnClickListener(entry.getListener());
        // The badge flag controls the under-dev icon.
        viewHolder.setUnderDevVisible(entry.isBadge());
    }


    /**
     * Create the view of an entry.
     * @param parent the group where to include the view
     * @param viewType the view type
     * @return the view created.
     */
    @Override
    public PageEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated without a parent, so the root's layout params are dropped. They are set here to
        // full width and wrapped height.
        View rootView = View.inflate(parent.getContext(), R.layout.lay_configuration_page_entry, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new PageEntryViewHolder(rootView);
    }

    /**
     * Get the number of entries.
     * @return the number of entries.
     */
    @Override
    public int getItemCount() {
        return entries.size();
    }


    /**
     * Define the common view-holder used for every view in the RecyclerView.
     * Because we have uniform layout for every record this class will set the member
     * to simply set the data, without to change the view.
     */
    public static class PageEntryViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView titleView;
        private final ImageView underDevIconView;

        /**
         *
         * @param itemView the view that represents the group.
         */
        public PageEntryViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binds only set data.
            iconView = itemView.findViewById(R.id.configuration_page_entry_icon);
            titleView = itemView.findViewById(R.id.configuration_page_entry_text);
            underDevIconView = itemView.findViewById(R.id.configuration_page_entry_under_dev_icon);
        }

        /**
         * Set the icon available for the data.
         * @param iconRes the icon reference from the resources.
         */
        public void setIconRes(int iconRes) {
            iconView.setImageResource(iconRes);
            iconView.invalidate();
        }

        /**
         * Reference to the configuration title to display.
         * @param title the title
         */
        public void setTitle(String title) {
            titleView.setText(title);
        }


        /**
         * Easy toggle between visible and hidden.
         * @param visible true to show the under-dev icon, false to hide it.
         */
        public void setUnderDevVisible(boolean visible) {
            // GONE also frees the icon's space in the row.
            underDevIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Set the listener that manages the selection of the entry.
         * @param listener the click listener as a lambda of Android.View
         */
        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

    }
}
