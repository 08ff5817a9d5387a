/*
 * Lets the user edit a blog's name while showing the resulting blog address, then hands the new
 * name and address back to the caller as an activity result. onCreate splits the incoming URL into
 * a base and the current name. A text watcher rebuilds the address as the user types. Between
 * onStart and onStop the activity is bound to a BlogListPostPresenter: menu actions go in through
 * a PublishSubject, and states and effects come back on the main thread. A state reporting the
 * save done finishes the activity with RESULT_OK.
 */
package com.gallavio.ui.blog.listpost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.gallavio.blog.model.Blog;
import com.gallavio.zefiro.R;

import app.mvi.ViewModels;
import schedulers.MainThreadScheduler;
import app.ui.BaseActivity;
import app.wiring.AppFactory;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;

public class EditBlogNameActivity extends BaseActivity {

    private TextView addressView;
    private EditText nameInput;
    private BlogListPostPresenter viewModel;
    private CompositeDisposable disposables = new CompositeDisposable();
    private PublishSubject<BlogListPostPresenter.BlogListIntent> actionSubject;
    /**
     * Static, so both values are shared by every instance and survive between launches; a launch
     * without the matching extra keeps the previous value.
     */
    private static String currentName = "";
    private static String currentUrl = "";

    static String getCurrentUrl() {
        return currentUrl;
    }


    /**
     * Handed to the presenter's bind in onStart; each call pushes a LoadAllBlogInfoIntent into the
     * action subject and returns Unit for the Kotlin callback.
     */
    private Unit emitSaveAction() {
        actionSubject.onNext(BlogListPostPresenter.BlogListIntent.LoadAllBlogInfoIntent.INSTANCE);
        return Unit.INSTANCE;
    }

    /**
     * Fed by the state stream after distinctUntilChanged, so a repeated equal state does not toast
     * twice. While saving it only toasts; a done, not-in-progress state returns the edited name
     * and the displayed address under NEW_BLOG_NAME and NEW_BLOG_URL, then closes.
     */
    public void renderState(BlogListPostPresenter.BlogListViewState state) {
        if (state.isSaveBlogInProgress()) {
            Toast.makeText(this, R.string.blog_saving_blog, Toast.LENGTH_SHORT).show();
        } else if (!state.isSaveBlogInProgress() && state.isSaveBlogDone()) {
            Intent intent = new Intent();
            intent.putExtra("NEW_BLOG_NAME", nameInput.getText().toString());
            // The address is the text watcher's output, so its name part is lower-cased while
            // NEW_BLOG_NAME keeps the typed case.
            intent.putExtra("NEW_BLOG_URL", addressView.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public void showSaveError(BlogListPostPresenter.BlogListEffect error) {
        if (error instanceof BlogListPostPresenter.BlogListEffect.HideShareEffect) {
            Toast.makeText(this, R.string.blog_saving_blog_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_blog_name);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("CURRENT_URL"))
                currentUrl = getIntent().getExtras().getString("CURRENT_URL");
            if (getIntent().getExtras().containsKey("CURRENT_NAME")) {
                currentName = getIntent().getExtras().getString("CURRENT_NAME");
            }
            // Strips the name from the end of the URL to leave the base, e.g. "base/myblog" with
            // name "myblog" gives "base/". The strip runs only when this launch passes the URL and
            // it ends with the name; a null on either side skips the strip.
            if (getIntent().getExtras().containsKey("CURRENT_URL") && currentUrl != null
                    && currentName != null && currentUrl.endsWith(currentName))
                currentUrl = currentUrl.substring(0,  currentUrl.length() - currentName.length());
        }

        TextView validAddressLabel = (TextView) (findViewById(R.id.notvalidname));
        addressView = (TextView) (findViewById(R.id.showaddress));
        // With base "base/" and name "myblog" this shows "base/myblog".
        addressView.setText(currentUrl + currentName);

        nameInput = findViewById(R.id.newblogaddress);
        nameInput.setText(currentName);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the address on each edit from the stripped base plus the lower-cased
                // text, so typing "MyBlog" after base "base/" shows "base/myblog".
                addressView.setText(getCurrentUrl() + s.toString().toLowerCase());
            }

            public void afterTextChanged(Editable s) {
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_post_address, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menuid_save_address:
                // Only the name is set on the Blog sent for saving; the outcome arrives later
                // through renderState or showSaveError.
                Blog updatedBlog = new Blog();
                updatedBlog.setName(nameInput.getText().toString());
                actionSubject.onNext(new BlogListPostPresenter.BlogListIntent.SaveBlogInfoIntent(updatedBlog));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Ciclo di vita principale
    @Override
    protected void onStart() {
        super.onStart();
        // A new subject is created on every start and bound below, so menu actions go to the
        // subject bound in the current start.
        actionSubject = PublishSubject.create();

        viewModel = ViewModels.createActivityViewModel(
                this,
                BlogListPostPresenter.class,
                AppFactory::createListPostPresenter
        );

        // Both subscriptions are added before bind, so the activity is already listening when the
        // presenter starts taking actions.
        disposables.add(viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::renderState));

        disposables.add(viewModel.getEvents()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::showSaveError));

        viewModel.bind(actionSubject, this::emitSaveAction);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear disposes the subscriptions but keeps the container usable for the next onStart;
        // dispose in onDestroy ends it for good.
        disposables.clear();
    }
}
