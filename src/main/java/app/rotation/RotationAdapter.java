/*
 * Shows the rotate tool's four options as centered text buttons and reports a tapped one to the
 * RotationListener. OPTIONS and LABELS are parallel arrays read by adapter position: binding a row
 * stores its label and its option in the holder, and the holder's click handler passes that option
 * on. The listener can be set at any time.
 */
package app.rotation;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.rotation.EditorRotationOption;

/**
 * The rotate tool's buttons: quarter turns left and right, vertical and horizontal flips.
 */
public class RotationAdapter extends RecyclerView.Adapter<RotationAdapter.OptionHolder> {

    /**
     * Keep this array the same length and order as LABELS. getItemCount uses OPTIONS.length, so an
     * option without a label would throw ArrayIndexOutOfBoundsException in onBindViewHolder.
     */
    private static final EditorRotationOption[] OPTIONS = {
            EditorRotationOption.ROTATE_LEFT, EditorRotationOption.ROTATE_RIGHT,
            EditorRotationOption.FLIP_VERTICAL, EditorRotationOption.FLIP_HORIZONTAL};
    private static final String[] LABELS = {"Left", "Right", "Flip V", "Flip H"};

    private RotationListener listener;

    public void setRotationListener(RotationListener listener) {
        this.listener = listener;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels. At density 2.0 this gives 24 px on every side.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return new OptionHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        holder.text.setText(LABELS[position]);
        // A recycled holder gets its option replaced here, so a click reports the row that is
        // currently shown.
        holder.option = OPTIONS[position];
    }

    @Override
    public int getItemCount() {
        return OPTIONS.length;
    }

    class OptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        EditorRotationOption option;

        OptionHolder(TextView view) {
            super(view);
            text = view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A click that comes before setRotationListener is called is dropped.
            if (listener != null) {
                listener.onOptionSelected(option);
            }
        }
    }
}
