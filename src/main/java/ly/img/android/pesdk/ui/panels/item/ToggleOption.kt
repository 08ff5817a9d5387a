/*
 * Quick-option item that carries an enabled flag and applies it when bound. bindView makes each
 * view reached through ViewUtils.forEachView non-focusable and sets its enabled state from the
 * flag. Constructors take either a drawable resource or an ImageSource, and a name as a resource
 * or a string. The flag is not parceled, so a restored option starts enabled.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View

import itemresources.OptionViewTypes

import viewutils.ViewUtils

import ly.img.android.pesdk.backend.decoder.ImageSource

open class ToggleOption : OptionItem {


    private var enabled = true

    /**
     * Uses an empty name string and wraps the drawable in an ImageSource.
     */
    constructor(id: Int, drawable: Int, enabled: Boolean) : this(id, "", ImageSource.create(drawable), enabled)

    constructor(id: Int, name: Int, drawable: Int, enabled: Boolean = true) : this(id, name, ImageSource.create(drawable), enabled)

    constructor(id: Int, name: String, imageSource: ImageSource, enabled: Boolean)
    : super(id, name, imageSource) {
        this.enabled = enabled
    }

    constructor(id: Int, name: Int, imageSource: ImageSource, enabled: Boolean = true)
    : super(id, name, imageSource) {
        this.enabled = enabled
    }

    protected constructor(parcel: Parcel) : super(parcel)

    override fun describeContents(): Int {
        return 0
    }

    override fun getOptionType(): Int {
        return OptionViewTypes.QUICK_OPTION_ITEM
    }

    override fun isToggleable(): Boolean {
        return false
    }

    /**
     * The flag is read at bind time, so setEnabledFlag reaches the views only when the item is
     * bound again.
     */
    override fun bindView(item: View) {
        super.bindView(item)
        with(ViewUtils) {
            item.forEachView {
                it.isFocusable = false
                it.isEnabled = isEnabledFlag()
            }
        }
    }

    fun setEnabledFlag(enabledFlag: Boolean) {
        enabled = enabledFlag
    }

    protected fun isEnabledFlag(): Boolean {
        return enabled
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ToggleOption> = object : Parcelable.Creator<ToggleOption> {
            override fun createFromParcel(source: Parcel): ToggleOption {
                return ToggleOption(source)
            }

            override fun newArray(size: Int): Array<ToggleOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
