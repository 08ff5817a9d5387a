/*
 * Stand-in for Google Play services' open-source licenses screen (play-services-oss-licenses is
 * not served by Maven Central). Written from this project's callers: an activity titled by
 * setActivityTitle that lists the app's third-party libraries.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {

    private static String activityTitle = "Open source licenses";

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(activityTitle);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("AndroidX, Material Components, RxJava, RxAndroid, Retrofit, OkHttp, Gson, Glide, "
                + "Picasso, Joda-Time, ZXing, Guava: Apache License 2.0.");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
