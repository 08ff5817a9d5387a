package welcome;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.zefiro.R;

/**
 * Welcome screen used when create() finds auth type 1 and the RALVIREX login screen type.
 */
class RalviRexWelcomeScreenHandler extends WelcomeScreenHandler {

    public RalviRexWelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_default_welcome_overlay, activity);
    }

    private void onRalviRexClicked(View view) {
        Context context = view.getContext().getApplicationContext();
        // Unlike basic login, this screen is not closed after the RalviRex login screen is
        // requested.
        AndroidDisplayManager.getDisplayManager(context)
                .showScreenById(ScreenID.RALVIREX_LOGIN_SCREEN);
    }

    @Override
    public void setupView(View view) {
        super.setupView(view);
        Button button = view.findViewById(R.id.welcomescreen_main_action);
        button.setText(R.string.welcomescreen_firebase_login_button);
        button.setOnClickListener(this::onRalviRexClicked);

    }
}
