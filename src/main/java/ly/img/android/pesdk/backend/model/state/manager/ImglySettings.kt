package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import java.io.Serializable
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.kotlin_extension.KParcelable

/**
 * Base class for settings whose values are held by [SettingItem]s.
 *
 *
 * The values can be dumped and restored, written to a parcel
 * and locked when editing is not allowed.
 */
abstract class ImglySettings : Settings<Enum<*>> {
    private var licensed = false

    private val settingItems = ArrayList<SettingItem<*>>()

    /**
     * The revertible flag of each setting item, in the order the items were registered.
     */
    protected val changeMarkerList by lazy { Array(settingItems.size) { i -> settingItems[i].isRevertible } }

    constructor() : super()

    @Suppress("UNCHECKED_CAST")
    protected constructor(parcel: Parcel?) : super(parcel) {
        // A null parcel leaves every item at its initial value.
        parcel?.run {
            val classLoader = ParcelValue::class.java.classLoader
            val readInt = readInt()
            for (i in 0 until readInt) {
                // Values are buffered by index because a subclass creates its SettingDelegates
                // only after this body has run. Each delegate's init takes the slot matching its
                // registration index, so the order must match what writeToParcel wrote.
                parcelValues.add(
                    readParcelable(classLoader)
                )
            }

            settingItems.forEachIndexed { index, item ->
                item.restoreFromParcel(parcelValues[index]!!)
                parcelValues[index] = null
            }
        }
    }

    override fun hasPendingChanges(): Boolean = settingItems.any { it.isDirty }

    /**
     * Returns a snapshot of the current state.
     *
     * @return one dump per setting item, to be passed to [restoreValues]
     */
    protected fun dumpValues(): Array<Any?> = Array(settingItems.size) { index ->
        settingItems[index].createDump()
    }

    /**
     * @return true once a setting item with a revert strategy other than [RevertStrategy.NONE] was registered
     */
    fun isLicensed() = licensed

    /**
     * This method is used for restoring given Settings Item State
     *
     * @param dump Values from [dumpValues] of a previous state of this Class
     * @return true if any setting item reported a change
     */
    protected fun restoreValues(dump: Array<Any?>): Boolean {
        var hasChange = false

        // dump is read by registration index, so it must come from dumpValues of the same item
        // list. A shorter array throws.
        settingItems.forEachIndexed { index, item ->
            val applied = item.applyDump(dump[index])

            // applyDump is called before the ||, so every item is restored even after an earlier
            // one reported a change.
            hasChange = hasChange || applied
        }
        return hasChange
    }

    override fun updateLockState() {
        super.updateLockState()

        // Each item calls allowsEditing itself, so an override is consulted once per item.
        settingItems.forEach {
            it.updateLock()
        }
    }

    private val parcelValues: MutableList<ParcelValue?> = ArrayList()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.run {
            // The count comes first, then the items in registration order, as the parcel
            // constructor reads them.
            writeInt(settingItems.size)
            settingItems.forEach {
                writeParcelable(ParcelValue(it), 0)
            }
        }
    }

    /**
     * This enum is used internally to track the lock state.
     */
    enum class LockState { UNLOCKED, LOCKED, UNINITIALIZED }

    /**
     * Get if the implemented Object allows editing.
     *
     * @return allow editing if true (looked up every time the lock state is updated)
     */
    protected open fun allowsEditing(): Boolean = isFeatureEnabled()

    /**
     * Each instance registers itself in settingItems when constructed, so the declaration order of
     * the delegated properties fixes its index in parcels and dumps.
     */
    protected inner class SettingDelegate<T>(
        initialValue: T?,
        override val valueType: Class<*>?,
        private val revertStrategy: RevertStrategy,
        private val revertible: Boolean,
        private vararg val callOnChange: String
    ) : SettingItem<T> {


        private var dirty = false

        override var value: T? = initialValue
        private var cachedValue: T? = initialValue
        /**
         * Stays UNINITIALIZED until the first updateLock. In that state writes count as
         * initialization.
         */
        private var lockState = LockState.UNINITIALIZED


        init {
            // This is the index the item gets once added below, used to find its buffered parcel
            // value.
            val i = settingItems.size
            val value = parcelValues.getOrNull(i)
            if (value != null) {
                restoreFromParcel(value)
                // The consumed slot is set to null so the buffer no longer references the restored
                // value.
                parcelValues[settingItems.size] = null
                // A value restored from a parcel counts as a pending change until a write before
                // the first lock update resets it.
                dirty = true
            }
            settingItems.add(this)
            // licensed only ever turns on. One item with a strategy other than NONE is enough.
            licensed = licensed || revertStrategy != RevertStrategy.NONE
        }

        override var isDirty: Boolean
            get() = dirty
            set(value) {
                dirty = value
            }


        /**
         * Unlocking drops the cached value and locking drops the live value. Locked reads then
         * return cachedValue: the initial value if the item was never unlocked, otherwise null.
         */
        override fun updateLock() {
            if (allowsEditing()) {
                cachedValue = null
                lockState = LockState.UNLOCKED
            } else {
                value = null
                lockState = LockState.LOCKED
            }
        }

        override fun createDump(): Any? = SaveState.createDumpByStrategy(value, revertStrategy)

        override fun restoreFromParcel(value: ParcelValue) {
            // Without a known type nothing is restored and the current value stays.
            if (valueType != null) {
                if (Collection::class.java.isAssignableFrom(valueType)) {
                    // Collections are copied into a fresh instance of the declared type, made
                    // through its no-arg constructor, so the value keeps that concrete type.
                    val collection = valueType.newInstance() as MutableCollection<Any?>
                    collection.addAll(value.getValue2() as Collection<*>)
                    this.value = collection as T
                } else {
                    this.value = value.getValue2() as T?
                }
            }
        }

        override fun applyDump(dump: Any?): Boolean {
            val newState = SaveState.unwrapDumpByStrategy<Any>(dump, revertStrategy)
            when (revertStrategy) {
                RevertStrategy.SETTINGS_LIST_REVERT -> {
                    // The existing list is cleared and refilled in place, so it must not be null.
                    // Entries come from the raw dump, and any that are not a LayerSettingsItem are
                    // dropped.
                    val list = value as MutableList<Any>?
                    list!!.clear()
                    for (i in dump as List<*>) {
                        if (i is SaveState.LayerSettingsItem) {
                            i.updateLayerSettings()
                            list.add(i.layerSettings)
                        }
                    }
                }

                RevertStrategy.REVERTIBLE_INTERFACE -> run {
                    // The value reverts itself. A value that is not a RevertibleValue is left
                    // unchanged.
                    val value = value as? RevertibleValue
                    value?.revert(newState)
                }
                RevertStrategy.NONE -> {}
                else -> {
                    // Every other strategy replaces the value with the unwrapped state.
                    value = newState as T
                }
            }
            return true
        }

        override fun setDelegatedValue(thisRef: Settings<*>, property: KProperty<*>, newValue: T?) {
            when (lockState) {
                LockState.UNLOCKED -> {
                    // Only revertible items whose value differs by equals become dirty, and this
                    // branch never clears the flag. Listeners are notified even if the value is
                    // unchanged.
                    isDirty = isDirty || (isRevertible && value != newValue)
                    value = newValue
                    callOnChange.forEach {
                        notifyEvent(it)
                    }
                }
                LockState.UNINITIALIZED -> {
                    // Writes before the first lock update set no dirty flag and send no events.
                    isDirty = false
                    value = newValue
                }
                // While locked, writes are dropped and only logged.
                LockState.LOCKED -> Log.i(
                    "IMGLY",
                    "INFO: Your current licence, doesn't allow to edit " + thisRef.javaClass.simpleName + ". Your changes are ignored"
                )
            }
        }

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T = getDelegatedValue(thisRef, property) as T

        operator fun setValue(thisRef: Settings<*>, property: KProperty<*>, newValue: T) = setDelegatedValue(thisRef, property, newValue)

        override fun getDelegatedValue(thisRef: Settings<*>, property: KProperty<*>): T? {
            // Locked reads use cachedValue, since value is null while locked.
            return if (lockState == LockState.UNLOCKED || lockState == LockState.UNINITIALIZED) value else cachedValue
        }

        override val isRevertible: Boolean
            get() = revertible
    }

    /**
     * Parcelable wrapper for the value of a single setting item.
     */
    protected class ParcelValue : KParcelable {
        private val valueType: Class<*>?
        private val value: Any?

        constructor(item: SettingItem<*>) {
            valueType = item.valueType
            // The value is kept only with a known type, since reading it back depends on that
            // type.
            value = if (valueType != null) {
                item.value
            } else {
                null
            }
        }

        constructor(parcel: Parcel) {
            // The type comes first and decides whether and how the value follows. A null type
            // means no value was written.
            val serializable = parcel.readSerializable()
            @Suppress("UNCHECKED_CAST")
            valueType = serializable as? Class<Any?>


            value = valueType?.let {
                // This must pick the same branch as writeToParcel so reads stay aligned with
                // writes.
                if (Class::class.java.isAssignableFrom(valueType)) {
                    parcel.readSerializable()
                } else {
                    parcel.readValue(valueType.classLoader)
                }
            }
        }

        fun getValue2(): Any? {
            return value
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // A Class is Serializable, so the type itself goes through writeSerializable.
            dest.writeSerializable(valueType)
            valueType?.also {
                if (Class::class.java.isAssignableFrom(valueType)) {
                    dest.writeSerializable(value as Serializable)
                } else {
                    dest.writeValue(value)
                }
            }
        }

        companion object {
            @JvmField
            @Suppress("unused")
            val CREATOR: Parcelable.Creator<ParcelValue> =
                object : Parcelable.Creator<ParcelValue> {
                    override fun createFromParcel(source: Parcel): ParcelValue {
                        return ParcelValue(source)
                    }

                    override fun newArray(size: Int): Array<ParcelValue?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    /**
     * This is the interface for all elements saved in this Setting list.
     * It handles the local caching and lock state
     */
    protected interface SettingItem<T> {
        /**
         * Get the value
         *
         * @return The current value, null once the setting got locked
         */
        val value: T?

        /**
         * True if the value was restored from a parcel or a revertible value was changed.
         */
        val isDirty: Boolean

        fun updateLock()

        /**
         * Creates a dump of the value according to its revert strategy
         *
         * @return the dump of the value
         */
        fun createDump(): Any?

        fun restoreFromParcel(value: ParcelValue)

        /**
         * @return return the reference to the value type or null if value type is unknown
         */
        val valueType: Class<*>?

        /**
         * Restores the current value from a given dump
         *
         * @param dump   The value from the dump
         * @return true if the value may have changed
         */
        fun applyDump(dump: Any?): Boolean

        fun setDelegatedValue(thisRef: Settings<*>, property: KProperty<*>, newValue: T?)
        fun getDelegatedValue(thisRef: Settings<*>, property: KProperty<*>): T?

        /**
         * @return true if this element is revertible
         */
        val isRevertible: Boolean
    }
}
