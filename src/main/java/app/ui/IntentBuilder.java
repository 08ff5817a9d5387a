/*
 * Builds an explicit intent for one activity class carrying a bundle of extras, which subclasses
 * fill through the protected extras field.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class IntentBuilder {
    protected Bundle extras = new Bundle();
    private final Class activityClass;

    /**
     * Protected so subclasses can add their own setters; of() is the entry point for the plain
     * case.
     */
    protected IntentBuilder(Class activityClass) {
        this.activityClass = activityClass;
    }

    public static IntentBuilder of(Class activityClass) {
        return new IntentBuilder(activityClass);
    }

    public Intent createIntent(Context context) {
        Intent intent = new Intent(context, this.activityClass);
        // Every intent from one builder gets the same set of extras.
        intent.putExtras(extras);
        return intent;
    }
}
