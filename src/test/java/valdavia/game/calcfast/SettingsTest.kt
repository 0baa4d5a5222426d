/*
 * Robolectric tests that drive the settings screen through the AppTestBase helpers. They check
 * that each switch or picker change is written to SettingsPrefs at once and then changes how a
 * following game looks or sounds. Settings are left with the back button before a new game starts,
 * so the activity picks up the stored values.
 */
package valdavia.game.calcfast

import android.media.SoundPool
import android.widget.NumberPicker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import valdavia.game.calcfast.storedata.SettingsPrefs

class SettingsTest : AppTestBase() {
    @Test
    fun settingsStoreTheSwitchesAndTheChosenSigns() {
        launch()
        click(R.id.toSettings)
        click(R.id.numberFlipSwitch)
        val prefs = SettingsPrefs(activity)
        assertTrue(prefs.flippedNumPad)
        val picker = view(R.id.divisionPicker) as NumberPicker
        assertArrayEquals(activity.resources.getStringArray(R.array.division_signs), picker.displayedValues)
        // Calls the picker's change listener directly, from old value 0 to new value 2, so no
        // scroll gesture is needed. The handler must store the new index immediately, as the next
        // line reads it from prefs.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, 0, 2)
        assertEquals(2, prefs.divisionSignIndex)
        click(R.id.settingsBack)
        click(R.id.toSettings)
        // Reopening the screen proves the picker is set from the stored index and not only kept in
        // the view.
        assertEquals(2, (view(R.id.divisionPicker) as NumberPicker).value)
        click(R.id.settingsBack)

        click(R.id.newGame)
        pass(3)
        // Answers until a calculation described with the [D] marker comes up. Its shown text must
        // then use the ':' sign that this test expects for division index 2.
        while (!game().currentCalculation.value!!.describe().contains("[D]")) answer(false)
        assertTrue(text(R.id.calculation).contains(" : "))
    }

    @Test
    fun soundPlaysWhileSwitchedOnAndNotAfter() {
        launch()
        click(R.id.toSettings)
        click(R.id.soundSwitch)
        assertTrue(SettingsPrefs(activity).soundOn)
        val player = activity.getSoundPlayer()!!
        // soundPool is private in SoundPlayer, so it is read by reflection to reach its
        // Robolectric shadow.
        val pool = SoundPlayer::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(player) as SoundPool
        val sounds = listOf(R.raw.beep, R.raw.beep_end, R.raw.correct_short, R.raw.error_short, R.raw.timer_5s)
        // Fires the load-complete callback for every sound, because nothing is loaded for real
        // under Robolectric.
        sounds.forEach { shadowOf(pool).notifyResourceLoaded(it, true) }
        click(R.id.settingsBack)
        click(R.id.newGame)
        pass(3)
        answer(true)
        answer(false)
        runOut()
        sounds.forEach { assertTrue(shadowOf(pool).wasResourcePlayed(it)) }
        assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.beep).size)

        pass(1)
        back()
        // Forgets the first game's plays, so the final checks see only what the second game plays.
        shadowOf(pool).clearPlayed()
        click(R.id.toSettings)
        click(R.id.soundSwitch)
        // Turning sound off drops the player, so the activity returns null.
        assertNull(activity.getSoundPlayer())
        click(R.id.settingsBack)
        click(R.id.newGame)
        pass(3)
        sounds.forEach { assertFalse(shadowOf(pool).wasResourcePlayed(it)) }
    }
}
