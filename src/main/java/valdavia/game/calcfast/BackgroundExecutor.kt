/*
 * Holds a single-thread executor, so queued tasks run one at a time in order.
 */
package valdavia.game.calcfast

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class BackgroundExecutor {
    val executor: Executor = Executors.newSingleThreadExecutor()
}
