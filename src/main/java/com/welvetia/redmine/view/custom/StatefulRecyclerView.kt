package com.welvetia.redmine.view.custom

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that keeps its layout manager's scroll state when its list is refilled after a
 * configuration change: the state is applied again once the adapter is set.
 */
class StatefulRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var layoutManagerState: Parcelable? = null

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable(KEY_SUPER, super.onSaveInstanceState())
        putParcelable(KEY_LAYOUT, layoutManager?.onSaveInstanceState())
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            layoutManagerState = state.getParcelable(KEY_LAYOUT)
            super.onRestoreInstanceState(state.getParcelable(KEY_SUPER))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
        layoutManagerState?.let { layoutManager?.onRestoreInstanceState(it) }
        layoutManagerState = null
    }

    companion object {
        private const val KEY_SUPER = "stateful_super"
        private const val KEY_LAYOUT = "stateful_layout"
    }
}
