/*
 * Shows the app settings and saves every change through SettingsPrefs the moment it happens. Two
 * NumberPickers choose which sign is shown for multiplication and division, stored as indices into
 * string arrays, and two switches toggle the flipped number pad and sound. onAttach captures the
 * host, onCreateView inflates the layout and wires the clicks, and onStart creates SettingsPrefs
 * and loads the stored values into the controls. The click and value-change handlers write to
 * settingsSaver, so they rely on onStart having already run.
 */
package valdavia.game.calcfast.gamewindow

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R
import valdavia.game.calcfast.storedata.SettingsPrefs

class SettingsFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onAttach; the cast fails if the fragment is hosted by anything other than
     * MainActivity.
     */
    private lateinit var hostActivity : MainActivity
    private lateinit var settingsSaver: SettingsPrefs



    override fun onStart() {
        super.onStart()
        // Recreated on every start, so the controls always show the values currently stored.
        settingsSaver = SettingsPrefs(hostActivity)
        setupPickers()
        val numFlipSwitch = view?.findViewById<SwitchCompat>(R.id.numberFlipSwitch)
        // Setting isChecked in code does not fire the OnClickListener, so loading the stored
        // values does not write them back.
        numFlipSwitch?.isChecked = settingsSaver.flippedNumPad


        val soundOnSwitch = view?.findViewById<SwitchCompat>(R.id.soundSwitch)
        soundOnSwitch?.isChecked = settingsSaver.soundOn
    }

    private fun setupPickers() {
        // The picker value is the array index itself, so the listener stores newVal unchanged; for
        // example, choosing the second sign saves index 1.
        var picker = setupPicker(R.id.multiplicationPicker, resources.getStringArray(R.array.multiplication_signs), settingsSaver.multiplicationSignIndex)
        picker?.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
            override fun onValueChange(numberPicker: NumberPicker?, oldVal: Int, newVal: Int) {
                settingsSaver.multiplicationSignIndex = newVal
            }
        })

        picker = setupPicker(R.id.divisionPicker, resources.getStringArray(R.array.division_signs), settingsSaver.divisionSignIndex)
        picker?.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
            override fun onValueChange(numberPicker: NumberPicker?, oldVal: Int, newVal: Int) {
                settingsSaver.divisionSignIndex = newVal
            }
        })

    }

    /**
     * The range 0..size-1 gives one picker value per displayed string, so a three-sign array gives
     * values 0 to 2. The value is set last so that it lands inside the range just set. Returns
     * null when there is no view.
     */
    private fun setupPicker(id: Int, displayedValues: Array<String>, index: Int) : NumberPicker? {
        val picker = view?.findViewById<NumberPicker>(id)
        picker?.minValue = 0
        picker?.maxValue = displayedValues.size - 1
        picker?.displayedValues = displayedValues
        picker?.value = index
        return picker
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostActivity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // The fragment is the one listener for all three views, and onClick dispatches by view id.
        view.findViewById<View>(R.id.settingsBack).setOnClickListener(this)
        view.findViewById<View>(R.id.numberFlipSwitch).setOnClickListener(this)
        view.findViewById<View>(R.id.soundSwitch).setOnClickListener(this)

        return view
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.settingsBack -> hostActivity.goBack()
            // By the time the click is delivered the switch has already toggled, so isChecked is
            // the new state.
            R.id.numberFlipSwitch -> settingsSaver.flippedNumPad = (v as SwitchCompat).isChecked
            R.id.soundSwitch -> {
                val on = (v as SwitchCompat).isChecked
                settingsSaver.soundOn = on
                // Turning sound on or off also starts or releases the sound player, so no sound
                // resources are held while sound is off.
                if(on) hostActivity.initSoundPlayer() else hostActivity.releaseSoundPlayer()
            }
        }
    }

}
