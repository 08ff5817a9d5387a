/*
 * Shows the files of a directory in a list and lets the user pick one. Loading uses an AsyncTask:
 * a progress screen opens first, the superclass's computeChildren runs on a worker thread, and the
 * result is handed to FileListAdapter on the UI thread before the onFilesLoaded hook runs. The
 * adapter is the single store of the current listing, which listFiles reads back, and it draws
 * directory and file rows from separate layouts with a cached view holder. A row click passes the
 * adapter's file at that position to selectFile.
 */
package com.gallavio.android.controller;

import androidx.core.content.res.ResourcesCompat;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.screen.ScreenKey;
import app.screen.ScreenView;

import com.gallavio.android.fragments.FileBrowserFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.LogUtils;
import com.gallavio.zefiro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the view which shows the contents of a directory on the file
 * system.
 */
public class FileBrowserViewController extends com.gallavio.client.controller.FileBrowserViewController
implements OnItemClickListener {

    /**
     * Log tag for the debug messages in this class.
     */
    private static final String TAG = "AndroidFileBrowserViewController";

    protected FileBrowserFragment fragment;
    protected FileListAdapter adapter;

    /**
     * The adapter is created and attached to the list here, before any load, so an empty list is
     * shown until the first LoadFilesTask finishes; fragment.getActivity() must be non-null at
     * this point.
     */
    public FileBrowserViewController(FileBrowserFragment fragment, Controller controller) {
        super(fragment, controller);
        this.fragment = fragment;
        adapter = new FileListAdapter(fragment.getActivity().getLayoutInflater());
        fragment.setListAdapter(adapter);
    }

    @Override
    protected List<File> listFiles() {
        // Returns the adapter's own list object, not a copy; before the first load finishes it is
        // the empty list from the adapter constructor.
        return adapter.getFiles();
    }

    @Override
    protected void notifyChanged() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.debug(TAG, "Refreshing files list view");
        }
        // The adapter field is still null while the superclass constructor runs, so this guard
        // avoids a NullPointerException if notifyChanged is called from there.
        if (adapter != null) {
            // Invalidated rather than changed, so the list view treats its current rows as stale
            // and rebuilds them.
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void reload() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.debug(TAG, "Reloading files list view");
        }
        // Each call starts a new task; if two loads overlap, whichever finishes last sets the
        // list.
        new LoadFilesTask().execute();
    }

    protected ScreenView getScreen() {
        // The fragment's result is also cast to Activity in LoadFilesTask, so it must be both a
        // ScreenView and an Activity.
        return (ScreenView) fragment.getResult();
    }

    //
    // OnItemClickListener methods - START
    //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            // Positions index straight into the adapter's list, since getItemId returns the
            // position itself.
            selectFile(adapter.getItem(position));
        }
    }
    //
    // OnItemClickListener methods - END
    //

    //
    // Template method called when the files are loaded
    //
    protected void onFilesLoaded() {
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so the progress screen opens before the listing starts and closes before the adapter
     * receives the files.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, List<File>> {

        /**
         * -1 means no progress screen id has been obtained; onPreExecute replaces it.
         */
        private int progressId = -1;

        @Override
        protected List<File> doInBackground(Void... params) {
            return computeChildren();
        }

        @Override
        protected void onPostExecute(List<File> items) {
            if (progressId != -1) {
                progressNotifier.closeProgressDialog(getScreen(), progressId);
            }
            // setFiles notifies the list first, so onFilesLoaded sees the new rows already
            // counted.
            adapter.setFiles(items);
            onFilesLoaded();
        }

        @Override
        protected void onPreExecute() {
            String loadingString = strings.getString("loading_string");
            progressId = progressNotifier.showProgressScreen((android.app.Activity) getScreen(), loadingString);
        }
    }

    /**
     * Backs the fragment's list; the files list may be replaced, but only through setFiles, which
     * also refreshes the view.
     */
    protected class FileListAdapter extends BaseAdapter {

        private List<File> files;
        private LayoutInflater inflater;

        public FileListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            // Starts empty so getCount returns 0 before any load.
            files = new ArrayList<File>();
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        public List<File> getFiles() {
            return files;
        }

        public void setFiles(List<File> files) {
            // Stores the given list by reference; a null list would make getCount throw.
            this.files = files;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Directories are type 0 and files type 1, so the list only hands getView a recycled
            // row inflated from the matching layout.
            return getItem(position).isDirectory() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final File file = getItem(position);

            final View view;
            final FileViewHolder holder;
            // A new row is inflated without attaching it to the parent, and its view holder is
            // stored in the tag so later reuse skips the findViewById lookups.
            if (convertView == null) {
                if (file.isDirectory()) {
                    view = inflater.inflate(R.layout.vwfilebrowseritem_directory, parent, false);
                } else {
                    view = inflater.inflate(R.layout.vwfilebrowseritem_file, parent, false);
                }
                holder = new FileViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                // Safe to cast because every row built above stores a FileViewHolder in its tag.
                holder = (FileViewHolder) view.getTag();
            }

            if (file.isDirectory()) {
                bindDirectory(file, holder);
            } else {
                bindFile(file, holder);
            }

            return view;
        }

        private void bindDirectory(final File file, final FileViewHolder holder) {
            // Directory rows set only the name; they get no icon or selection state.
            holder.nameView.setText(getDisplayName(file));
        }

        private void bindFile(final File file, final FileViewHolder holder) {
            holder.nameView.setText(getDisplayName(file));

            // The extension is the text after the last dot: "report.pdf" gives lastDot 6 and
            // "pdf", and a name with no dot gives the empty string.
            int lastDot = file.getName().lastIndexOf('.');
            String extension = "";
            if (lastDot >= 0) {
                extension = file.getName().substring(lastDot + 1);
            }

            // With no icon for the extension the background layers are left as they are, so a
            // recycled row keeps its previous icon.
            ScreenKey mime = customization.getIconForExtension(extension);
            if (mime != null) {
                Resources res = fragment.getResources();
                int circleColor = ResourcesCompat.getColor(res, controller.getCustomization().getColorForExtension(extension), null);
                int strokeColor = getThumbnailStrokeColor(res);
                // The key's value holds the drawable resource id of the file-type icon.
                int iconId = (Integer)mime.getValue();

                // The row background must be a LayerDrawable with layers file_color_indicator and
                // file_thumbnail_icon.
                LayerDrawable thumbnailLayers = (LayerDrawable) holder.iconView.getBackground();
                Drawable circleColorDrawable = thumbnailLayers.findDrawableByLayerId(R.id.file_color_indicator);
                // SRC_IN keeps the indicator's shape and paints it in the extension's color.
                circleColorDrawable.setColorFilter(circleColor, PorterDuff.Mode.SRC_IN);
                BitmapDrawable iconIDDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(res, iconId, null);
                iconIDDrawable.setGravity(Gravity.CENTER);
                iconIDDrawable.setColorFilter(strokeColor, PorterDuff.Mode.SRC_IN);
                // Returns false when no layer has that id; the background is then set again.
                boolean layerExisted = thumbnailLayers.setDrawableByLayerId(R.id.file_thumbnail_icon, iconIDDrawable);
                if (!layerExisted) {
                    holder.iconView.setBackground(thumbnailLayers);
                }
            }

            // Both branches set visibility explicitly because a recycled row may still show the
            // state of the file it showed before.
            if (!isSelected(file)) {
                holder.selectedView.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.GONE);
            } else {
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.checkView.setVisibility(View.VISIBLE);
            }

        }
        
        private int getThumbnailStrokeColor(Resources res) {
            return ResourcesCompat.getColor(res, R.color.file_thumbnail_stroke, null);
        }

        /**
         * Holds the child views of one row, looked up once when the row is inflated.
         */
        private class FileViewHolder {
            TextView nameView;
            ImageView iconView;
            View selectedView;
            ImageView checkView;

            FileViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.file_name);
                iconView = (ImageView) view.findViewById(R.id.file_icon);
                selectedView = view.findViewById(R.id.file_selected);
                checkView = (ImageView) view.findViewById(R.id.file_checkmark);
            }
        }
    }
}
