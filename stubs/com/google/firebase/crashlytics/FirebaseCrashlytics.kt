// Stand-in for Firebase Crashlytics (firebase-crashlytics, not served): it logs each recorded exception.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    /**
     * Only logs, while the real call queues a non-fatal report.
     */
    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recorded", throwable)
    }

    companion object {
        const val TAG = "CrashReportStandIn"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
