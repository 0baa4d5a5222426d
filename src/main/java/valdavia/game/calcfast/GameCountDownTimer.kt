package valdavia.game.calcfast

import android.os.CountDownTimer

/**
 * The game's countdowns are plain Android countdown timers.
 */
typealias GameCountDownTimer = CountDownTimer
