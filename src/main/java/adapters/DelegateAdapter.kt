package adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter whose view types are each served by one [Delegate]: the subclass maps
 * every type that getItemViewType returns to the delegate that creates and binds its holders.
 */
abstract class DelegateAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    abstract val delegates: Map<Int, Delegate<out VH, VH>>

    abstract class Delegate<H : VH, VH : RecyclerView.ViewHolder> {
        abstract fun createViewHolder(parent: ViewGroup): H

        abstract fun bind(holder: H, position: Int)

        @Suppress("UNCHECKED_CAST")
        internal fun bindHolder(holder: VH, position: Int) = bind(holder as H, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        delegates.getValue(viewType).createViewHolder(parent)

    override fun onBindViewHolder(holder: VH, position: Int) {
        delegates.getValue(getItemViewType(position)).bindHolder(holder, position)
    }
}
