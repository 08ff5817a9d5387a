package preview

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.ActionMenuView
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.activities.ScreenBasicFragmentActivity
import com.gallavio.zefiro.R

/**
 * Base of the full-screen preview screens: shows the layout from [getLayoutRes] with an up button,
 * hosts the preview fragment and fills the bottom bar menu once the subclass has created it.
 */
abstract class BaseScreenActivity : ScreenBasicFragmentActivity() {

    @LayoutRes
    protected abstract fun getLayoutRes(): Int

    protected abstract fun getPreviewFragment(): BaseFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutRes())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the subclass's onCreate, so its preview fragment exists here.
        setupBottomMenu()
    }

    /** The bottom bar of the layout, null when the layout has none. */
    protected fun getBottomBarMenuView(): ActionMenuView? = findViewById(R.id.bottomtoolbar)

    protected open fun setupBottomMenu() {
        getBottomBarMenuView()?.menu?.clear()
    }
}
