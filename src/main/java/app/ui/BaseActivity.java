package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.controller.NotificationAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base activity that optionally wraps its context with ViewPump and tracks notification clicks.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Wraps only when the customization enables ViewPump; otherwise the context is returned
     * unchanged.
     */
    private Context wrapWithViewPump(Context baseContext) {
        AndroidCustomization androidCustomization = new AndroidCustomization(baseContext);
        if (androidCustomization.useCustomFont()) {
            return ViewPumpContextWrapper.wrap(baseContext);
        }
        return baseContext;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is attached before onCreate, so wrapping must happen here.
        super.attachBaseContext(wrapWithViewPump(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, on the intent that launched this activity.
        NotificationAnalytics.trackClickFromIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        attachToScreen(this);
    }

    /**
     * Runs each time the screen comes to the front; screens that report themselves to the
     * analytics override it.
     */
    protected void attachToScreen(Activity screen) {
    }
}
