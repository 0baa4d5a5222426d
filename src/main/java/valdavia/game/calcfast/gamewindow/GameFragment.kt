/*
 * Runs one timed arithmetic game: a three-second countdown, then a sixty-second round in which
 * keypad touches edit and submit answers through GameViewModel, then a one-second pause before the
 * score and history go to the activity's results screen. The fragment observes the view model's
 * score, current calculation and answer, and redraws the labels whenever any of them changes.
 * gameState gates input, so touches only act while it is 502. onStart must load strings and bind
 * views before the timers are created and started, and onStop cancels all three timers and then
 * writes per-operation stats to preferences.
 */
package valdavia.game.calcfast.gamewindow

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import valdavia.game.calcfast.CalculationTextHelper
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R
import valdavia.game.calcfast.SoundPlayer
import valdavia.game.calcfast.calculation.Addition
import valdavia.game.calcfast.calculation.Calculation
import valdavia.game.calcfast.calculation.Division
import valdavia.game.calcfast.calculation.Multiplication
import valdavia.game.calcfast.storedata.SettingsPrefs
import valdavia.game.calcfast.storedata.StatsPrefs
import valdavia.game.calcfast.viewmodel.GameViewModel
import kotlin.math.roundToInt

/**
 * Acts as its own View.OnTouchListener, so one handler serves all twelve keypad buttons registered
 * in onCreateView.
 */
class GameFragment : Fragment(), View.OnTouchListener {
    /**
     * Set in onAttach by casting the context, so a host that is not a MainActivity throws
     * ClassCastException there.
     */
    private lateinit var activity: MainActivity
    private var countText: TextView? = null
    private var timerText: TextView? = null
    private var scoreChangeText: TextView? = null
    private var calculationText: TextView? = null
    private var fadeAnimation: Animation? = null
    private var fadeGrowAnimation: Animation? = null
    private var shakeAnimation: Animation? = null
    // 501 = counting down to start, 502 = running, 503 = finished
    private var gameState: Int = 501
    /**
     * gameTimer drives the three-second countdown before play, roundTimer the sixty-second round,
     * and finishTimer the one-second pause before results; all three are built in createTimers.
     */
    private var gameTimer: CountDownTimer? = null
    private var roundTimer: CountDownTimer? = null
    private var finishTimer: CountDownTimer? = null
    private lateinit var timeString: String
    private lateinit var scoreString: String
    private var soundPlayer: SoundPlayer? = null
    /**
     * Set when the countdown finishes; onTouch compares the clock against it so that a submit
     * after 60000 ms ends the game even if roundTimer's onFinish has not fired yet.
     */
    private var startTime: Long = 0
    private lateinit var multiplicationSign: String
    private lateinit var divisionSign: String
    private lateinit var gameViewModel: GameViewModel

    /**
     * loadStrings has to run before bindViews, because bindViews reads the lateinit timeString and
     * scoreString, and createTimers has to run before startGameTimer, otherwise gameTimer is null
     * and the safe call starts nothing.
     */
    override fun onStart() {
        super.onStart()
        soundPlayer = activity.getSoundPlayer()
        // The calculation stays hidden during the countdown and is shown again in gameTimer's
        // onFinish.
        view?.findViewById<View>(R.id.calculation)?.visibility = View.INVISIBLE
        gameState = 501
        gameViewModel.reset()
        loadStrings()
        bindViews()
        loadAnimations()
        createTimers()
        loadSigns()
        startGameTimer()
    }

    private fun loadStrings() {
        timeString = getString(R.string.time)
        scoreString = getString(R.string.score)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameViewModel = ViewModelProvider(this).get(GameViewModel::class.java)
        // These observers use the fragment itself as lifecycle owner, so they only deliver while
        // it is started, after onStart has loaded scoreString and the view exists for requireView.
        gameViewModel.score.observe(
            this,
            Observer { score ->
                if (score != null) {
                    requireView().findViewById<TextView>(R.id.score).text =
                        scoreString + ": " + score
                }
            })
        // The label combines the calculation and the typed answer, so both this observer and the
        // answer observer redraw it, and each one draws only when the other value is non-null.
        gameViewModel.currentCalculation
            .observe(this, Observer<Calculation> { calculation ->
                val answer = gameViewModel.answer.value
                if (calculation != null && answer != null) {
                    showCalculation(calculation.describe(), answer)
                }
            })
        gameViewModel.answer.observe(
            this,
            Observer { answer ->
                if (answer != null && gameViewModel.currentCalculation.value != null) {
                    val calculation = gameViewModel.currentCalculation.value
                    showCalculation(calculation!!.describe(), answer)
                }
            })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as MainActivity
    }

    private fun createTimers() {
        // Each tick rounds the seconds left, so a tick at 2998 ms gives 2.998, which shows as 3.
        // The fade_grow animation then clears the digit when it ends.
        gameTimer = object : CountDownTimer(3000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                countText?.text = (0.001f * millisUntilFinished).roundToInt().toString()
                countText?.startAnimation(fadeGrowAnimation)
                soundPlayer?.playBeep()
            }

            // Switching to 502 here is what enables keypad input. startTime is taken at the same
            // moment the round timer starts.
            override fun onFinish() {
                gameState = 502
                startTime = System.currentTimeMillis()
                view?.findViewById<View>(R.id.calculation)?.visibility = View.VISIBLE
                startRoundTimer()
                soundPlayer?.playBeepEnd()
            }
        }
        roundTimer = object : CountDownTimer(60000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 4600 ms gives 4.6, which rounds to 5, so the warning sound plays on
                // any tick that rounds to 5.
                val secondsLeft = (0.001f * millisUntilFinished).roundToInt()
                if (secondsLeft == 5) {
                    soundPlayer?.playTimer()
                }
                timerText?.text = "$timeString: $secondsLeft"
            }

            // Time-up can also be reached from a late submit in onTouch.
            override fun onFinish() {
                showTimeUp()
            }
        }
        // Only the delay matters here, so onTick is empty and onFinish hands over to
        // reportGameResult.
        finishTimer = object : CountDownTimer(1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                reportGameResult()
            }
        }
    }

    private fun loadAnimations() {
        fadeGrowAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.fade_grow)
        fadeGrowAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // Clearing the text when the pulse ends makes each countdown digit vanish after its
            // animation.
            override fun onAnimationEnd(animation: Animation) {
                countText?.text =""
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        fadeAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.fade)
        fadeAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // Clears the "+50" or "-15" feedback once its fade is over.
            override fun onAnimationEnd(animation: Animation) {
                scoreChangeText?.text = ""
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        shakeAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.shake)
    }

    private fun loadSigns() {
        val settingsSaver = SettingsPrefs(activity)
        // The saved indices select entries from the resource arrays. An index past the array's end
        // throws ArrayIndexOutOfBoundsException.
        multiplicationSign = resources.getStringArray(R.array.multiplication_signs)[settingsSaver.multiplicationSignIndex]
        divisionSign = resources.getStringArray(R.array.division_signs)[settingsSaver.divisionSignIndex]
    }

    private fun bindViews() {
        val root = requireView()
        timerText = root.findViewById(R.id.timer)
        // The starting value of 60 matches the sixty-second length of roundTimer.
        timerText?.text = "$timeString: 60"
        countText = view?.findViewById(R.id.counttext)
        scoreChangeText = view?.findViewById(R.id.scoreChange)
        calculationText = view?.findViewById(R.id.calculation)
        requireView().findViewById<TextView>(R.id.score).text =
            scoreString + ": 0"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val settingsSaver = SettingsPrefs(activity)
        val view = inflater.inflate(R.layout.fragment_game_window, container, false)
        // On a flipped pad, setupKeypadLabels rewrites both labels and tags before the listeners
        // are attached.
        if (settingsSaver.flippedNumPad) {
            setupKeypadLabels(view)
        }
        // Every digit button passes its tag to appendDigit in onTouch, so the tag, not the id,
        // decides which digit is entered.
        view.findViewById<View>(R.id.number0).setOnTouchListener(this)
        view.findViewById<View>(R.id.number1).setOnTouchListener(this)
        view.findViewById<View>(R.id.number2).setOnTouchListener(this)
        view.findViewById<View>(R.id.number3).setOnTouchListener(this)
        view.findViewById<View>(R.id.number4).setOnTouchListener(this)
        view.findViewById<View>(R.id.number5).setOnTouchListener(this)
        view.findViewById<View>(R.id.number6).setOnTouchListener(this)
        view.findViewById<View>(R.id.number7).setOnTouchListener(this)
        view.findViewById<View>(R.id.number8).setOnTouchListener(this)
        view.findViewById<View>(R.id.number9).setOnTouchListener(this)
        view.findViewById<View>(R.id.delbutton).setOnTouchListener(this)
        view.findViewById<View>(R.id.submitbutton).setOnTouchListener(this)
        return view
    }

    // Swaps the top and bottom rows so the keypad reads 7-8-9 on top
    private fun setupKeypadLabels(view: View) {
        val one = view.findViewById<TextView>(R.id.number1)
        // Text and tag are both changed, because the player sees the text while onTouch sends the
        // tag.
        one.text = "7"
        one.tag = "7"

        val two = view.findViewById<TextView>(R.id.number2)
        two.text = "8"
        two.tag = "8"

        val three = view.findViewById<TextView>(R.id.number3)
        three.text = "9"
        three.tag = "9"

        val seven = view.findViewById<TextView>(R.id.number7)
        seven.text = "1"
        seven.tag = "1"

        val eight = view.findViewById<TextView>(R.id.number8)
        eight.text = "2"
        eight.tag = "2"

        val nine = view.findViewById<TextView>(R.id.number9)
        nine.text = "3"
        nine.tag = "3"
    }

    override fun onTouch(v: View, motion: MotionEvent): Boolean {
        // Touches outside state 502 (countdown or finished) still reach performClick but change
        // nothing in the game.
        if (gameState == 502) {
            // Only ACTION_DOWN is handled, so each press counts once and not again on move or
            // release events.
            if (motion.action == MotionEvent.ACTION_DOWN) {
                when (v.id) {
                    R.id.delbutton -> gameViewModel.deleteDigit()
                    R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9 -> gameViewModel.appendDigit(
                        v.tag as String
                    )
                    // The outcomes here are: a submit more than 60000 ms after startTime ends the
                    // game, an empty answer shakes the label and scores nothing, and anything else
                    // is checked by submitAnswer, whose result picks the feedback.
                    R.id.submitbutton -> if (System.currentTimeMillis() - startTime > 60000) {
                        showTimeUp()
                    } else if (!gameViewModel.answer.value.isNullOrEmpty()) {
                        val correct = gameViewModel.submitAnswer()
                        scoreChangeAnimation(correct)
                    } else {
                        calculationText?.startAnimation(shakeAnimation)
                    }
                }
            }
        }
        // Returning false leaves the event unconsumed, so the buttons still get their normal touch
        // handling.
        v.performClick()
        return false
    }

    private fun showTimeUp() {
        timerText?.text = "$timeString: 0"
        // Setting 503 blocks further input straight away, during the one-second pause before
        // results.
        gameState = 503
        val calculationLabel = view?.findViewById<TextView>(R.id.calculation)
        calculationLabel?.text = getString(R.string.finnished)
        finishTimer?.start()
    }

    private fun scoreChangeAnimation(correct: Boolean) {
        // Correct and wrong answers differ in sound, text colour and the "+50" or "-15" label,
        // which the fade animation then clears.
        if (correct) {
            soundPlayer?.playCorrect()
            scoreChangeText?.setTextColor(Color.parseColor("#52f758"))
            scoreChangeText?.text = "+50"
        } else {
            soundPlayer?.playError()
            scoreChangeText?.setTextColor(Color.parseColor("#FF0000"))
            scoreChangeText?.text = "-15"
        }
        scoreChangeText?.startAnimation(fadeAnimation)
    }

    private fun showCalculation(calculation: String, answer: String) {
        val calculationLabel = view?.findViewById<TextView>(R.id.calculation)
        // The settings-chosen signs are passed in so that formatCalculation shows multiplication
        // and division in the player's preferred symbols.
        calculationLabel?.text =
            CalculationTextHelper.formatCalculation(calculation, multiplicationSign, divisionSign) + " = " + answer
    }

    fun startRoundTimer() {
        roundTimer?.start()
    }

    private fun startGameTimer() {
        gameTimer?.start()
    }

    private fun reportGameResult() {
        // A copy of the history is made and the on-screen calculation is added to it, so the
        // results include the one left unanswered at time-up. The !! operators throw if the
        // calculation or the score is null.
        val history = gameViewModel.history.toMutableList()
        history.add(gameViewModel.currentCalculation.value!!)
        activity.showResults(gameViewModel.score.value!!, history)
    }

    /**
     * Correctness comes from checkAnswer on each calculation's stored answer. Anything that is not
     * a Multiplication, Division or Addition is counted as minus. For example, a history of two
     * correct multiplications and one wrong addition adds 2 correct out of 3 in total,
     * multiplication 2 of 2, plus 0 of 1, and one failure record. Unlike reportGameResult, this
     * counts only the history list and not the current calculation.
     */
    private fun saveGameStats() {
        try {
            val history = gameViewModel.history
            var correctCalculations = 0
            var correctMultiplications = 0
            var totalMultiplications = 0
            var correctDivisions = 0
            var totalDivisions = 0
            var correctPluss = 0
            var totalPluss = 0
            var correctMinus = 0
            var totalMinus = 0
            for (calculation in history) {
                val correct = calculation.checkAnswer(calculation.answer)
                if (correct) {
                    correctCalculations++
                } else {
                    activity.createStatsRepository().recordFailure(calculation)
                }
                if (calculation is Multiplication) {
                    totalMultiplications++
                    if (correct) {
                        correctMultiplications++
                    }
                } else if (calculation is Division) {
                    totalDivisions++
                    if (correct) {
                        correctDivisions++
                    }
                } else if (calculation is Addition) {
                    totalPluss++
                    if (correct) {
                        correctPluss++
                    }
                } else {
                    totalMinus++
                    if (correct) {
                        correctMinus++
                    }
                }
            }
            val statsPrefs = StatsPrefs(activity)
            statsPrefs.addCorrect(correctCalculations)
            statsPrefs.addTotalAnswers(history.size)
            statsPrefs.addCorrectMultiplication(correctMultiplications)
            statsPrefs.addTotalAnswersMultiplication(totalMultiplications)
            statsPrefs.addCorrectDivision(correctDivisions)
            statsPrefs.addTotalAnswersDivision(totalDivisions)
            statsPrefs.addCorrectPlus(correctPluss)
            statsPrefs.addTotalAnswersPlus(totalPluss)
            statsPrefs.addCorrectMinus(correctMinus)
            statsPrefs.addTotalAnswersMinus(totalMinus)
            // The score is recorded only for a finished game, so stopping during the countdown or
            // mid-round saves answer counts but no score.
            if (gameState == 503) {
                statsPrefs.recordGameScore(gameViewModel.score.value!!)
            }
        } catch (e: Exception) {
            // Exceptions are sent to Crashlytics instead of propagating, so a failure while saving
            // does not crash onStop.
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    override fun onStop() {
        super.onStop()
        // Cancelling the timers first keeps their callbacks from firing after stop, and clearing
        // the sound player silences sounds before the stats are saved.
        gameTimer?.cancel()
        roundTimer?.cancel()
        finishTimer?.cancel()
        soundPlayer = null
        // Stats are saved on every stop. onStart calls reset on the view model before the next
        // round begins.
        saveGameStats()
    }
}
