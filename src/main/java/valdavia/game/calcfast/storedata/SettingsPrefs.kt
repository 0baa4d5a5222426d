/*
 * Reads and writes player settings in the settings preferences file: num pad orientation, sound,
 * and the index of the chosen multiplication and division signs. Each getter reads the file on
 * every access, and each setter writes with apply.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity

class SettingsPrefs(activity: Activity) {
    private val prefs = activity.getSharedPreferences(settingsPrefs, Activity.MODE_PRIVATE)

    var flippedNumPad: Boolean
        get() = prefs.getBoolean(Companion.flippedNumPad, false)
        set(newState) {
            prefs.edit().putBoolean(Companion.flippedNumPad, newState).apply()
        }

    /**
     * The index is stored as given, with no range check; it reads as 0 until set.
     */
    var multiplicationSignIndex: Int
        get() = prefs.getInt(multiplicationSign, 0)
        set(signIndex) {
            prefs.edit().putInt(multiplicationSign, signIndex).apply()
        }

    var divisionSignIndex: Int
        get() = prefs.getInt(divisionSign, 0)
        set(signIndex) {
            prefs.edit().putInt(divisionSign, signIndex).apply()
        }

    var soundOn: Boolean
        get() = prefs.getBoolean(Companion.soundOn, false)
        set(soundOn) {
            prefs.edit().putBoolean(Companion.soundOn, soundOn).apply()
        }

    companion object {
        private const val settingsPrefs = "settings"
        private const val multiplicationSign = "multiplicationSignIndex"
        private const val divisionSign = "divisionSignIndex"
        private const val flippedNumPad = "flippedNumPad"
        private const val soundOn = "soundOn"
    }
}
