/*
 * Pairs a primary share intent with a list of extra chooser intents; the one-argument constructor
 * uses an empty, unmodifiable list.
 */
package share;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * An intent to share, with the extra chooser targets (alternates) offered beside it.
 */
public class ShareIntent {

    private final Intent intent;
    private final List<Intent> alternates;

    public ShareIntent(Intent intent) {
        this(intent, Collections.<Intent>emptyList());
    }

    public ShareIntent(Intent intent, List<Intent> alternates) {
        this.intent = intent;
        // The list is kept as given, not copied, and must not be null, since hasAlternates calls
        // isEmpty on it.
        this.alternates = alternates;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean hasAlternates() {
        return !alternates.isEmpty();
    }

    public List<Intent> getAlternates() {
        return alternates;
    }
}
