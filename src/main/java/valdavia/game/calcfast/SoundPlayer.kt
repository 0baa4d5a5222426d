/*
 * Wraps a SoundPool that holds five game sound effects. The constructor builds the pool for the
 * running API level, registers a listener that records each sample that loads successfully, and
 * then starts the loads. playSound plays an id only after its load has been recorded, so calls
 * made earlier are skipped. release() frees the pool and clears the field, so later play calls do
 * nothing.
 */
package valdavia.game.calcfast

import android.app.Activity
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

class SoundPlayer(activity: Activity) {

    /**
     * Nullable so that release() can drop the pool; every use goes through a safe call.
     */
    private var soundPool: SoundPool?
    private var beepId = 0
    private var correctId = 0
    private var errorId = 0
    private var timerId = 0
    private var beepEndId = 0
    /**
     * Holds sample ids whose load completed with status 0.
     */
    private val loadedSounds = mutableListOf<Int>()

    init {
        activity.volumeControlStream = AudioManager.STREAM_MUSIC //For Volume Hard-Buttons, so you cant increase system volume
        soundPool = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            // At most five sounds can play at the same time.
            SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(5)
                    .build()
        }else{
            @Suppress("DEPRECATION")
            SoundPool(5, AudioManager.STREAM_MUSIC, 0)
        }
        soundPool?.run {
            setOnLoadCompleteListener(object : SoundPool.OnLoadCompleteListener{
                override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
                    // A status of 0 means success; a sample that fails to load is never added, so
                    // it is never played.
                    if(status == 0){
                        loadedSounds.add(sampleId)
                    }
                }
            })
        }
        // Loading starts only after the listener is registered, so no completion callback is
        // missed.
        loadSounds(activity)
    }


    private fun loadSounds(activity: Activity){
        soundPool?.run {
            beepId = load(activity, R.raw.beep, 1)
            beepEndId = load(activity, R.raw.beep_end, 1)
            correctId = load(activity, R.raw.correct_short, 1)
            errorId = load(activity, R.raw.error_short, 1)
            timerId = load(activity, R.raw.timer_5s, 1)
        }
    }

    private fun playSound(id: Int){
        if(id in loadedSounds){
            // Plays at full volume on both channels with priority 1, no looping (0) and normal
            // speed (1f).
            soundPool?.play(id, 1f, 1f, 1, 0, 1f)
        }
    }

    fun playBeep(){
        playSound(beepId)
    }

    fun playBeepEnd(){
        playSound(beepEndId)
    }

    fun playCorrect(){
        playSound(correctId)
    }

    fun playError(){
        playSound(errorId)
    }

    fun playTimer(){
        playSound(timerId)
    }

    fun release(){
        soundPool?.release()
        // Clearing the field makes later play calls do nothing instead of using a released pool.
        soundPool = null
    }
}
