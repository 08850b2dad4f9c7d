/*
 * Base for settings preferences that can listen on a shared settings message bus. Whichever attach
 * callback fires first, activity or hierarchy, sets subscribed and calls attachToBus once. Removal
 * or activity destruction calls unsubscribeBus and clears the flag, so a later attach can
 * subscribe again. Subclasses override both bus hooks and onBusMsg, and may read parentGroup,
 * which tracks the current parent.
 */
package com.lanvobex.audioplayer.preference

import common.ActivityDestroyListener
import common.ActivityLifecycleListener
import android.content.Context
import android.preference.Preference
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.util.AttributeSet
import com.lanvobex.equalizer.R
import com.lanvobex.widget.MsgBus

abstract class PrefBase(context: Context,
                        attrs: AttributeSet,
                        private val busEnabled: Boolean = false)
    : Preference(context, attrs), ActivityLifecycleListener, ActivityDestroyListener, MsgBus.MsgBusSubscriber {

    /**
     * Stops the two attach callbacks from both subscribing. It is reset only on removal or
     * activity destroy.
     */
    protected var subscribed = false

    protected var bus: MsgBus = MsgBus.EMPTY
    protected var parentGroup: PreferenceGroup? = null

    final override fun onAttachedToActivity() {
        super.onAttachedToActivity()

        if (!subscribed) {
            subscribed = true
            attachToBus()
        }
    }

    override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
        super.onAttachedToHierarchy(preferenceManager)

        if (!subscribed) {
            subscribed = true
            attachToBus()
        }
    }

    protected open fun attachToBus() {
        // Acts only when busEnabled is set and no bus is held yet, so repeated calls don't
        // subscribe twice.
        if (busEnabled && bus == MsgBus.EMPTY) {
            bus = MsgBus.MsgBusHelper.fromContextOrThrow(context, R.id.bus_settings)
            bus.subscribe(this)
        }
    }

    protected open fun unsubscribeBus() {
        if (busEnabled && bus != MsgBus.EMPTY) {
            bus.unsubscribe(this)
            bus = MsgBus.EMPTY
        }
    }

    override fun onParentChanged(parent: Preference?, disableDependentsState: Boolean) {
        super.onParentChanged(parent, disableDependentsState)

        // Null when the new parent is not a PreferenceGroup.
        parentGroup = parent as? PreferenceGroup
    }

    /**
     * Unsubscribing runs before the platform's removal work, and parentGroup is cleared last.
     */
    final override fun onPrepareForRemoval() {
        if (subscribed) {
            unsubscribeBus()
            subscribed = false
        }

        super.onPrepareForRemoval()

        parentGroup = null
    }

    override fun onActivityStart() {
    }

    override fun onActivityResume() {
    }

    override fun onActivityStop() {
    }

    override fun onActivityDestroy() {
        if (subscribed) {
            unsubscribeBus()
            subscribed = false
        }
    }

    override fun onBusMsg(bus: MsgBus, what: Int, arg1: Int, arg2: Int, o: Any?) {

    }
}
