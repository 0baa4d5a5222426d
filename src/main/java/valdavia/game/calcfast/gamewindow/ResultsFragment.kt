/*
 * Shows the five-entry high-score list. When a finished game opened the screen, it also shows that
 * game's score and a run-details button. If the score would make the list, it offers a name row
 * that is pre-filled with the last saved name. Scores and names live in HighScorePrefs as parallel
 * arrays, where -1 marks an empty rank. rankOf finds where the score belongs, saveScore shifts the
 * entries below it down and writes them back, and showScores rebuilds the list after each change.
 * The host must be a MainActivity, which also provides the run's calculations and back navigation.
 */
package valdavia.game.calcfast.gamewindow

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import valdavia.game.calcfast.CalculationTextHelper
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R
import valdavia.game.calcfast.ResultPopup
import valdavia.game.calcfast.storedata.HighScorePrefs

class ResultsFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onAttach; the cast there throws if the fragment is attached to any other activity.
     */
    private lateinit var hostActivity : MainActivity
    /**
     * Created in onCreateView, so onClick and showScores depend on the view having been created.
     */
    private lateinit var highScorePrefs: HighScorePrefs

    /**
     * The score of the game just played, or -1 when the list is opened from the menu.
     */
    private val score: Int
        get() = arguments?.getInt(ARG_SCORE, -1) ?: -1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostActivity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_results, container, false)
        // Created before the score check and showScores below, which both read it.
        highScorePrefs = HighScorePrefs(hostActivity)
        view.findViewById<View>(R.id.saveName).setOnClickListener(this)
        view.findViewById<View>(R.id.runDetails).setOnClickListener(this)
        view.findViewById<View>(R.id.clearHighscores).setOnClickListener(this)
        view.findViewById<View>(R.id.resultsBack).setOnClickListener(this)

        // A score of 0 is a real result, so only the -1 from the menu hides the score, the run
        // details and the name row.
        if (score >= 0) {
            val scoreText = view.findViewById<TextView>(R.id.resultScore)
            scoreText.text = "${getString(R.string.score)}: $score"
            scoreText.visibility = View.VISIBLE
            view.findViewById<View>(R.id.runDetails).visibility = View.VISIBLE
            // Rank below 5 means the score makes the list. Example: with [100, 50, 40, 30, 20] a
            // score of 20 beats no entry and ties the last, so rankOf returns 5 and the name row
            // stays hidden.
            if (rankOf(highScorePrefs.scores) < 5) {
                view.findViewById<EditText>(R.id.nameInput).setText(highScorePrefs.prefName)
                view.findViewById<View>(R.id.nameRow).visibility = View.VISIBLE
            }
        }
        showScores(view)
        return view
    }

    /**
     * The first rank that is empty or holds a lower score; 5 when the score makes no rank.
     */
    private fun rankOf(scores: IntArray): Int {
        // The comparison is strict, so a tie ranks below the equal score already stored; an empty
        // rank (-1) is always taken.
        val rank = scores.indexOfFirst { it == -1 || score > it }
        return if (rank == -1) 5 else rank
    }

    /**
     * The lower ranks move down one place and the fifth drops out.
     */
    private fun saveScore(name: String) {
        val scores = highScorePrefs.scores
        val names = highScorePrefs.names
        val rank = rankOf(scores)
        // The loop walks downward so each entry is copied before it is overwritten. Example: [100,
        // 50, 30, 20, 10] with 40 at rank 2 becomes [100, 50, 40, 30, 20], and the 10 drops out.
        for (i in 4 downTo rank + 1) {
            scores[i] = scores[i - 1]
            names[i] = names[i - 1]
        }
        scores[rank] = score
        names[rank] = name
        highScorePrefs.saveScores(scores, names)
        // Stored so that the next qualifying score pre-fills the name row with it.
        highScorePrefs.prefName = name
    }

    private fun showScores(view: View) {
        val layout = view.findViewById<LinearLayout>(R.id.highscoreList)
        // Clearing first lets showScores be called again after a save or clear without doubling
        // the lines.
        layout.removeAllViews()
        val scores = highScorePrefs.scores
        val names = highScorePrefs.names
        for (i in scores.indices) {
            val line = TextView(hostActivity)
            CalculationTextHelper.applyTextAppearance(line, R.style.HighscoreFont, hostActivity)
            // An empty rank (-1) shows only its number, for example "2.".
            line.text = if (scores[i] == -1) "${i + 1}." else "${i + 1}. ${scores[i]} ${names[i]}"
            layout.addView(line)
        }
    }

    override fun onClick(v: View) {
        // requireView throws when there is no view, but these clicks only come from buttons inside
        // it.
        val view = requireView()
        when (v.id) {
            R.id.saveName -> {
                saveScore(view.findViewById<EditText>(R.id.nameInput).text.toString())
                // Hiding the row after saving stops the same score from being inserted twice.
                view.findViewById<View>(R.id.nameRow).visibility = View.GONE
                showScores(view)
            }
            R.id.runDetails -> {
                ResultPopup(hostActivity, hostActivity.getCalculations()).show()
                hostActivity.logViewRunDetails()
            }
            R.id.clearHighscores -> {
                highScorePrefs.clearScores()
                showScores(view)
            }
            R.id.resultsBack -> hostActivity.goBack()
        }
    }

    companion object {
        private const val ARG_SCORE = "score"

        fun newInstance(score: Int): ResultsFragment {
            val fragment = ResultsFragment()
            // The score travels in the arguments Bundle, which the fragment manager restores when
            // the fragment is recreated; pass -1 to show only the list.
            fragment.arguments = Bundle().apply { putInt(ARG_SCORE, score) }
            return fragment
        }
    }
}
