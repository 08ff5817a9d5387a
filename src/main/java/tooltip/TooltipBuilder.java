/*
 * Shows the collage tip above an anchor view and ties its removal to a lifecycle owner. create
 * only stores the activity and owner; attachTo shows the tip through TooltipManager and then
 * registers an observer that dismisses the activity's tooltips.
 */
package tooltip;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.gallavio.android.TooltipManager;
import com.gallavio.zefiro.R;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * The collage tip the main screen shows above its floating action button. The tip is removed when
 * the owner's lifecycle ends.
 */
public class TooltipBuilder {

    private final Activity activity;
    private final LifecycleOwner owner;

    private TooltipBuilder(Activity activity, LifecycleOwner owner) {
        this.activity = activity;
        this.owner = owner;
    }

    public static TooltipBuilder create(Activity activity, LifecycleOwner owner) {
        return new TooltipBuilder(activity, owner);
    }

    public void attachTo(View anchorView) {
        TooltipManager.showTooltip(activity, anchorView, activity.getString(R.string.jit_tip_collage), Tooltip.Gravity.TOP);
        // Each attachTo call registers another observer, so calling it twice dismisses twice when
        // the owner is destroyed.
        owner.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
                TooltipManager.dismissTooltips(activity);
            }
        });
    }
}
