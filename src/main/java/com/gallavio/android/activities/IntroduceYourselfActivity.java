/*
 * Hosts a profile picture chooser and a personal info editor, side by side in one layout, as an
 * abstract activity whose subclasses supply the title. The confirm menu item makes the info
 * controller save. When that save succeeds, the activity returns RESULT_OK to its caller and
 * closes. The home button behaves like back.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.gallavio.android.fragments.ChooseProfilePictureFragment;
import com.gallavio.android.fragments.EditPersonalInfoFragment;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.zefiro.R;

public abstract class IntroduceYourselfActivity extends ScreenBasicFragmentActivity {

    protected EditPersonalInfoFragment infoFragment;
    private Fragment pictureFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actintroduceyourself);

        // Fragments are added only on first creation. After a recreate, the fragment manager
        // restores them, and the infoFragment and pictureFragment fields stay null.
        if (savedInstanceState == null) {

            infoFragment = new EditPersonalInfoFragment();
            pictureFragment = new ChooseProfilePictureFragment();

            // The picture fragment and the info fragment are committed in two separate
            // transactions, the picture first.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_profile_picture, pictureFragment)
                    .commit();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_profile_info, infoFragment)
                    .commit();
        }

        // The title comes from the subclass through getScreenTitle, during onCreate.
        setTitle(getScreenTitle());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Supplies the text shown as this screen's title.
     */
    protected abstract String getScreenTitle();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account_personal_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_edit_profile_confirm:
                // Looked up, as infoFragment stays null after a recreate.
                EditPersonalInfoController info = ((EditPersonalInfoFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_profile_info)).getEditPersonalInfoController();
                info.setEditing(true); // the name this screen asks for is required
                // A save the screen accepts answers OK and closes: the caller's waiting step runs.
                info.save(() -> {
                    setResult(RESULT_OK);
                    finish();
                });
                return true;
            default:
                // Other items, including any added by subclasses, go to the base class.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }
}
