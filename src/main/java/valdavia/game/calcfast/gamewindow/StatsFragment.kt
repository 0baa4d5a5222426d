/*
 * Shows the player's statistics: the overall correct percentage, per-operation percentages sorted
 * from highest to lowest, the average score, and the most failed calculations. The numbers come
 * from StatsPrefs in onStart, where -1 or a zero total is shown as not enough data. The most
 * failed list arrives through HistoryViewModel whenever the history loads. Values are appended to
 * label text and views that are already in the layout, so needsRefresh limits filling to once per
 * inflated view. Clearing wipes both the preferences and the history repository, then rewrites the
 * screen with no-data text.
 */
package valdavia.game.calcfast.gamewindow

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import valdavia.game.calcfast.CalculationTextHelper
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R
import valdavia.game.calcfast.storedata.SettingsPrefs
import valdavia.game.calcfast.storedata.StatsPrefs
import valdavia.game.calcfast.viewmodel.HistoryViewModel
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Comparator

class StatsFragment : Fragment(), View.OnClickListener {
    private lateinit var hostActivity : MainActivity
    private lateinit var statsSaver: StatsPrefs
    private lateinit var viewModel: HistoryViewModel

    /**
     * Set to true in onCreateView and cleared after the first fill, so a restart that keeps the
     * same view does not append the values a second time.
     */
    private var needsRefresh = false
    /**
     * Filled by loadSigns on each start, so a sign changed in settings is shown when the user
     * returns here.
     */
    private var multiplicationSign: String? = null
    private var divisionSign: String? = null

    override fun onStart() {
        super.onStart()
        loadSigns()
        statsSaver = StatsPrefs(hostActivity)

        if(needsRefresh) {
            showCorrectPercent()
            showOperationPercents()
            showAverageScore()
            needsRefresh = false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel is scoped to this fragment, and the observer is tied to viewLifecycleOwner
        // so updates stop once the view is destroyed.
        viewModel = ViewModelProvider(this).get(HistoryViewModel::class.java)
        val statsRepository = hostActivity.createStatsRepository()
        viewModel.loadHistory(statsRepository).observe(viewLifecycleOwner, Observer {
            showMostFailed(it)
        })
    }

    private fun loadSigns() {
        val prefs = SettingsPrefs(hostActivity)
        // The stored index picks the display string from the same arrays the settings pickers use.
        multiplicationSign = resources.getStringArray(R.array.multiplication_signs)[prefs.multiplicationSignIndex]
        divisionSign = resources.getStringArray(R.array.division_signs)[prefs.divisionSignIndex]
    }

    // Stored stats are -1 while there is not enough data
    private fun showAverageScore() {
        val avScore = statsSaver.averageScore
        val averageText = view?.findViewById<TextView>(R.id.averageScore)
        if (averageText != null) {
            // Appends to the label already in the layout; for example, a stored score of 42 turns
            // "label" into "label 42".
            averageText.text = if(avScore == -1) averageText.text.toString() + " " + getString(R.string.not_enough_data) else  averageText.text.toString() + " " + avScore
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostActivity = context as MainActivity

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_stats, container, false)

        view.findViewById<View>(R.id.clearStats).setOnClickListener(this)
        view.findViewById<View>(R.id.statsBack).setOnClickListener(this)

        needsRefresh = true

        return view
    }

    private fun showCorrectPercent() {
        val correctTotal = statsSaver.correct
        val totalAnswersTotal = statsSaver.totalAnswers

        val totalCorrectText = view?.findViewById<TextView>(R.id.correctAll)
        if (totalCorrectText != null) {
            // Ratio times 100, formatted; for example, 45 correct out of 60 gives 0.75, shown as
            // "75%". A zero total is treated like missing data, which also avoids dividing by
            // zero.
            totalCorrectText.text = if(correctTotal == -1 || totalAnswersTotal == -1 || totalAnswersTotal == 0) "${totalCorrectText.text} ${getString(R.string.not_enough_data)}" else "${totalCorrectText.text} ${formatPercent(correctTotal.toDouble() / totalAnswersTotal.toDouble())}"
        }
    }

    private fun showOperationPercents() {
        val layout = view?.findViewById<LinearLayout>(R.id.mathOperationPercent)

        val multiplicationCorrect = statsSaver.correctMultiplication
        val multiplicationTotal = statsSaver.totalAnswersMultiplication
        val divisionCorrect = statsSaver.correctDivision
        val divisionTotal = statsSaver.totalAnswersDivision
        val plusCorrect = statsSaver.correctPlus
        val plusTotal = statsSaver.totalAnswersPlus
        val minusCorrect = statsSaver.correctMinus
        val minusTotal = statsSaver.totalAnswersMinus

        val percentList = ArrayList<Pair<String, Double>>()
        // An operation is listed only when it has data, and correct is converted to Double so the
        // division is not integer division.
        if(multiplicationCorrect != -1 && multiplicationTotal != -1 && multiplicationTotal != 0) percentList.add(Pair("$multiplicationSign ${getString(R.string.multiplication)}", multiplicationCorrect.toDouble() / multiplicationTotal))
        if(divisionCorrect != -1 && divisionTotal != -1 && divisionTotal != 0) percentList.add(Pair("$divisionSign ${getString(R.string.division)}", divisionCorrect.toDouble() / divisionTotal ))
        if(plusCorrect != -1 && plusTotal != -1 && plusTotal != 0) percentList.add(Pair("+ ${getString(R.string.plus)}", plusCorrect.toDouble() / plusTotal))
        if(minusCorrect != -1 && minusTotal != -1 && minusTotal != 0) percentList.add(Pair("- ${getString(R.string.minus)}", minusCorrect.toDouble() / minusTotal))

        if(percentList.size > 1) percentList.sortWith(ScoreComparator())

        // Each entry adds a new TextView without clearing the layout first, which is why this runs
        // only when needsRefresh is set.
        for(percent in percentList) {
            val textView = TextView(hostActivity)
            CalculationTextHelper.applyTextAppearance(textView, R.style.HighscoreFont, hostActivity)
            textView.text = "${percent.first}: ${formatPercent(percent.second)}"
            layout?.addView(textView)
        }
    }

    private fun showMostFailed(most: Array<String>?) {
        // A null value means the history has not been delivered yet, so nothing is drawn.
        if(most == null) return

        val layout = view?.findViewById<LinearLayout>(R.id.mostFailed)
        // Cleared first so that each new delivery replaces the previous list instead of adding to
        // it.
        layout?.removeAllViews()

        val views = Array(3) {
            TextView(activity)
        }
        for(v in views) {
            CalculationTextHelper.applyTextAppearance(v, R.style.HighscoreFont, hostActivity)
        }

        // An empty list puts the not-enough-data text into the first of the prepared views.
        if(most.isEmpty()){
            views[0].setText(R.string.not_enough_data)
            layout?.addView(views[0])
        }
        else {
            var count = 0
            for (m in most) {
                // Each stored calculation is rendered with the signs chosen in settings.
                views[count].text = CalculationTextHelper.formatCalculation(m, multiplicationSign!!, divisionSign!!)
                layout?.addView(views[count])
                count++
            }
        }
    }

    // Orders the operation percents from highest to lowest
    class ScoreComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            // Comparing b against a reverses the natural order; for example, 0.9 and 0.5 sort as
            // 0.9 first.
            return compareValues((b as Pair<*, *>).second as Double, (a as Pair<*, *>).second as Double)
        }
    }

    private fun formatPercent(number: Double): String {
        // "#.#" keeps at most one decimal and drops a trailing zero, and HALF_UP rounds; for
        // example, 0.8125 gives 81.25, shown as "81.3%", and 0.5 gives "50%".
        val df = DecimalFormat("#.#")
        df.roundingMode = RoundingMode.HALF_UP
        val calculated = number * 100
        return "${df.format(calculated)}%"
    }


    override fun onClick(v: View) {
        when(v.id){
            R.id.clearStats -> confirmClear()
            R.id.statsBack -> hostActivity.goBack()
        }
    }


    private fun confirmClear() {

        // One listener serves both buttons; only the positive button acts, and "no" just closes
        // the dialog.
        val dialogClickListener =
            DialogInterface.OnClickListener { _, which ->
                when (which){
                    DialogInterface.BUTTON_POSITIVE -> {
                        statsSaver.clearStats()
                        // Clears the history repository as well as the preferences, so the most
                        // failed list is emptied too.
                        hostActivity.createStatsRepository().clearAll()
                        showNoData()
                    }
                }
            }
        val builder = AlertDialog.Builder(hostActivity)
        builder.setMessage(getString(R.string.are_you_sure_stats)).setPositiveButton(getString(R.string.yes), dialogClickListener)
            .setNegativeButton(getString(R.string.no), dialogClickListener).show()
    }

    private fun showNoData() {
        val totalCorrectText = view?.findViewById<TextView>(R.id.correctAll)
        // The labels already hold appended values, so they are rebuilt from the string resources
        // instead of being appended to again.
        totalCorrectText?.text = "${getString(R.string.correct_percent)} ${getString(R.string.not_enough_data)}"

        val correctPercentLayout = view?.findViewById<LinearLayout>(R.id.mathOperationPercent)
        correctPercentLayout?.removeAllViews()

        val avScoreText = view?.findViewById<TextView>(R.id.averageScore)
        avScoreText?.text = "${getString(R.string.average_score)} ${getString(R.string.not_enough_data)}"

        val mostFailedLayout = view?.findViewById<LinearLayout>(R.id.mostFailed)
        mostFailedLayout?.removeAllViews()
        val mostFailedText = TextView(hostActivity)
        CalculationTextHelper.applyTextAppearance(mostFailedText, R.style.HighscoreFont, hostActivity)
        mostFailedText.setText(R.string.not_enough_data)
        mostFailedLayout?.addView(mostFailedText)
    }
}
