// Does the Expo host's part for ClaudieVoiceAudio on the stand-in phone: plays the mic file back
// through the speaker as a voice app would, and prints what the module reports. Run it as the
// README says; the plain test command leaves it out.
package expo.modules.claudievoiceaudio

import android.media.AudioManager
import expo.modules.claudievoiceaudio.devices.Phone
import expo.modules.kotlin.AppContext
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClaudieVoiceAudioExample {
  @Test
  fun run() {
    // Both the mic and speaker system properties must be set; the mic file is read as raw 16-bit
    // little-endian samples, and the halving drops an odd last byte.
    val mic = File(System.getProperty("mic")).readBytes()
    val samples = ShortArray(mic.size / 2)
    ByteBuffer.wrap(mic).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
    Phone.mic(samples)
    Phone.offerEffects()
    FileOutputStream(System.getProperty("speaker")).use { speaker ->
      Phone.speaker(speaker)
      val app = RuntimeEnvironment.getApplication()
      val am = app.getSystemService(AudioManager::class.java)!!
      fun audio() = println("mode ${am.mode}, speakerphone ${am.isSpeakerphoneOn}")
      // Declared lateinit because the event listener below uses js before definition() has
      // returned it; events only arrive once start has been called.
      lateinit var js: expo.modules.kotlin.modules.ModuleDefinition
      // The event listener adds to this list while the wait loop below reads its size, so the list
      // is synchronized.
      val rms = Collections.synchronizedList(mutableListOf<Double>())
      val module = ClaudieVoiceAudioModule()
      // The loopback: each mic chunk goes straight back to the speaker.
      module.appContext = AppContext(app) { _, body ->
        rms += body["rms"] as Double
        js.call("write", body["b64"])
      }
      js = module.definition()

      println("start: ${js.call("start", 16000, 16000, 320)}")
      audio()
      // Only whole 320-sample chunks raise events; for example, 16000 samples give 50 events, and
      // a tail shorter than 320 samples is never sent.
      val whole = samples.size / 320
      val end = System.currentTimeMillis() + 60000
      // Waits until every whole chunk has raised an event and position reports all of them
      // enqueued and played, or until 60 seconds pass; for 50 chunks both counts are 16000.0.
      while ((rms.size < whole || js.call("position") != mapOf("played" to whole * 320.0, "enqueued" to whole * 320.0)) &&
        System.currentTimeMillis() < end) {
        Thread.sleep(10)
      }
      println("events: ${rms.size}, highest rms: ${rms.max()}")
      println("position: ${js.call("position")}")
      // stopPlayback zeroes the counters without ending the session; stop then restores the audio
      // mode that audio() prints next.
      js.call("stopPlayback")
      println("after stopPlayback: ${js.call("position")}")
      js.call("stop")
      audio()
      js.onDestroy()
    }
  }
}
