// Stand-in for Firebase App Indexing's action builders (firebase-appindexing, not served).
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Action

object Actions {
    @JvmStatic
    fun newView(name: String, url: String) = Action(name, url)
}
