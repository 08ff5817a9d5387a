/*
 * Hosts a MediaListFragment and passes on the loader info and screen options received as Intent
 * extras from createIntent. The fragment is added under the tag MediaListFragment only when the
 * fragment manager has none with that tag, so a recreated activity keeps its restored fragment
 * instead of adding a second one. The action bar's up arrow acts like Back.
 */
package com.gallavio.media.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.gallavio.media.loader.ItemsLoaderInfo
import com.gallavio.zefiro.R
import java.io.Serializable
import app.ui.BaseActivity

class MediaListScreen : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_media_list)

        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag("MediaListFragment")
        if (fragment == null) {
            // Only a missing loader info is fatal, and only when no fragment exists yet. Options
            // fall back to defaults when absent.
            if (!intent.hasExtra("items_loader_extra")) {
                throw RuntimeException("ItemsLoaderInfo must be present in the Intent extra")
            } else {
                val itemsLoaderInfo = intent.getSerializableExtra("items_loader_extra") as ItemsLoaderInfo


            val screenOptions = if (!intent.hasExtra("screen_options_extra")) {
                MediaListScreenOptions.createDefault()
            } else {
                intent.getSerializableExtra("screen_options_extra") as MediaListScreenOptions
            }
            // The fragment is created and added only inside this branch, that is, only when loader
            // info is present.
            val mediaListFragment = MediaListFragment.newInstance(screenOptions, itemsLoaderInfo)
            fragmentManager
                    .beginTransaction()
                    .add(R.id.media_list_fragment_container, mediaListFragment, "MediaListFragment")
                    .commit()
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // android.R.id.home is the up arrow enabled above. Returning true marks the tap as
        // handled.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The private constructor leaves createDefault and create as the only ways to build options.
     * Serializable lets them travel in Intent extras and fragment arguments.
     */
    data class MediaListScreenOptions private constructor(val title: String): Serializable {

        companion object {
            fun createDefault(): MediaListScreenOptions {
                return MediaListScreenOptions("")
            }

            fun create(title: String): MediaListScreenOptions {
                return MediaListScreenOptions(title)
            }
        }
    }

    companion object IntentFactory {
        fun createIntent(
                context: Context,
                screenOptions: MediaListScreenOptions,
                itemsLoaderInfo: ItemsLoaderInfo
        ): Intent {
            // These extra keys match the ones onCreate reads, which in turn match the fragment's
            // argument keys.
            val intent = Intent(context, MediaListScreen::class.java)
            intent.putExtra("items_loader_extra", itemsLoaderInfo)
            intent.putExtra("screen_options_extra", screenOptions)
            return intent
        }
    }

}
