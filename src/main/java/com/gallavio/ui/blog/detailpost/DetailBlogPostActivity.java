/*
 * Hosts DetailBlogPostFragment in a screen for creating or viewing a blog post. Callers build an
 * Intent with createIntent, which stores a Serializable Config under REQUEST_CONFIG_EXTRA. The
 * fragment reads that Config back from the activity's intent, so the activity itself never
 * inspects it. Both up navigation and back end the activity.
 */
package com.gallavio.ui.blog.detailpost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.fragments.FragmentHelper;
import app.ui.BaseActivity;

import com.gallavio.blog.model.BlogPost;
import com.gallavio.json.JsonParser;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.zefiro.R;

import java.io.Serializable;

public class DetailBlogPostActivity extends BaseActivity {

    /**
     * Package-private so the fragment in the same package can read the extra with the same key.
     */
    static final String REQUEST_CONFIG_EXTRA =
            DetailBlogPostActivity.class.getSimpleName() + "request_config";

    /**
     * Carries the mode, target item guid, optional post and description limit. Neither constructor
     * sets EDIT_BLOG_POST; the fragment switches to that mode on its own.
     */
    public static class Config implements Serializable {

        public enum Mode {
            NEW_BLOG_POST,
            OPEN_BLOG_POST,
            EDIT_BLOG_POST
        }
        private final String itemGuidToAdd;
        /**
         * The post is kept as JSON text, so serializing the Config writes a String rather than the
         * BlogPost object, and each getBlogPosToOpen call parses a fresh instance.
         */
        private final String blogPostObjectToOpen;
        private final Mode mode;
        /**
         * Maximum description length, which the fragment applies as an input length filter.
         */
        private final int blogpostclientdescriptionlimit;

        public Config(String itemGuidToAdd, int blogpostclientdescriptionlimit) {
            mode = Mode.NEW_BLOG_POST;
            this.itemGuidToAdd = itemGuidToAdd;
            this.blogPostObjectToOpen = null;
            this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
        }

        public Config(BlogPost blogPosToOpen, int blogpostclientdescriptionlimit) {
            mode = Mode.OPEN_BLOG_POST;
            itemGuidToAdd = null;
            this.blogPostObjectToOpen = convertToJson(blogPosToOpen);
            this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
        }

        private String convertToJson(BlogPost blogPosToOpen) {
            JsonParser jsonParser = JsonParserImpl.createDefault();
            return jsonParser.toJson(blogPosToOpen);
        }

        public int getBlogpostclientdescriptionlimit() {
            return blogpostclientdescriptionlimit;
        }

        /**
         * Returns null in NEW_BLOG_POST mode, where no post was given.
         */
        public BlogPost getBlogPosToOpen() {
            if (blogPostObjectToOpen == null) {
                return null;
            }
            JsonParser jsonParser = JsonParserImpl.createDefault();
            return jsonParser.fromJson(blogPostObjectToOpen, BlogPost.class);
        }

        public Mode getMode() {
            return mode;
        }

        public String getItemGuidToAdd() {
            return itemGuidToAdd;
        }

    }


    public static Intent createIntent(Context context, Config request) {
        Intent intent = new Intent(context, DetailBlogPostActivity.class);
        intent.putExtra(REQUEST_CONFIG_EXTRA, request);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_blog_post);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_activity_new_blog_post);

        DetailBlogPostFragment detailBlogPostFragment =
                (DetailBlogPostFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // A fragment already present in content_frame, as after the activity is recreated, is
        // reused instead of adding a second one.
        if (detailBlogPostFragment == null) {
            detailBlogPostFragment = DetailBlogPostFragment.newInstance();
            FragmentHelper.INSTANCE.addFragment(getSupportFragmentManager(), detailBlogPostFragment, R.id.content_frame);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow is handled exactly like back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishing after the default back handling closes the screen even when that handling does
        // not finish it.
        finish();
    }

}
