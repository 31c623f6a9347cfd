/*
 * Shows the preview dialog at most once: it does nothing if the button is disabled, the fragment
 * state is already saved, or a fragment with TAG already exists.
 */
package com.sytetro.trac

import android.view.View

object PreviewLinkOpener {
    const val TAG = "stage-preview"

    fun open(activity: BaseActivity, button: View) {
        if (!button.isEnabled) return
        if (activity.supportFragmentManager.isStateSaved) return
        if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) return
        PreviewLinkDialog().show(activity.supportFragmentManager, TAG)
    }
}
