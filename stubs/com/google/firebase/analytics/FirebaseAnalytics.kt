// Stand-in for Firebase Analytics (firebase-analytics, not served): it logs each event with its
// parameters and needs no initialised FirebaseApp.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    /**
     * Only logs, while the real logEvent queues the event for upload.
     */
    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }
        Log.i(TAG, "$name {${values.orEmpty()}}")
    }

    object Param {
        const val ITEM_CATEGORY = "item_category"
        const val SCORE = "score"
    }

    object Event {
        const val VIEW_ITEM_LIST = "view_item_list"
    }

    companion object {
        const val TAG = "AnalyticsStandIn"
        internal val instance = FirebaseAnalytics()
    }
}
