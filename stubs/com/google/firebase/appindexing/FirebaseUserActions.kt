// Stand-in for Firebase App Indexing (firebase-appindexing, not served): it logs the start and end
// of each user action.
package com.google.firebase.appindexing

import android.util.Log

class Action internal constructor(private val name: String, private val url: String) {
    override fun toString() = "$name $url"
}

class FirebaseUserActions private constructor() {
    /**
     * Returns nothing, unlike the real start, which returns a Task.
     */
    fun start(action: Action) {
        Log.i(TAG, "start $action")
    }

    fun end(action: Action) {
        Log.i(TAG, "end $action")
    }

    companion object {
        const val TAG = "AppIndexingStandIn"
        private val instance = FirebaseUserActions()

        @JvmStatic
        fun getInstance() = instance
    }
}
