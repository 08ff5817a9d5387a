/*
 * Hosts the blog post list screen: it sets up the toolbar with an up button, places a
 * BlogPostListFragment in the content frame, and reports itself to the screen framework as the
 * blog screen.
 */
package com.gallavio.ui.blog.listpost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import app.fragments.FragmentHelper;
import app.screen.ScreenView;
import app.ui.BaseActivity;

public class MainBlogActivity extends BaseActivity implements ScreenView {

    public static Intent createIntent(Context context) {
        return new Intent(context, MainBlogActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_blog);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        setTitle(R.string.common_blog);

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // After a recreation the fragment manager has already restored the fragment into
        // content_frame, so a new one is added only when none is found there; otherwise the list
        // would be stacked twice.
        BlogPostListFragment fragment = (BlogPostListFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            fragment = BlogPostListFragment.newInstance();

            FragmentHelper.INSTANCE.addFragment(
                    getSupportFragmentManager(),
                    fragment,
                    R.id.content_frame
            );

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public Activity getScreenActivity() {
        return this;
    }

    /**
     * Identifies this activity as BLOG_SCREEN to code that works through the ScreenView interface.
     */
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.BLOG_SCREEN;
    }

}
