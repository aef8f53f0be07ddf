package expo.modules.claudievoiceaudio

import android.media.AudioManager
import android.util.Base64
import expo.modules.claudievoiceaudio.devices.Phone
import expo.modules.kotlin.AppContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioEffect

@RunWith(RobolectricTestRunner::class)
class ClaudieVoiceAudioModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val am = app.getSystemService(AudioManager::class.java)!!
  private val events = LinkedBlockingQueue<Map<String, Any?>>()
  private val js = ClaudieVoiceAudioModule()
    .apply { appContext = AppContext(app) { _, body -> events.put(body) } }
    .definition()
  private val speaker = ByteArrayOutputStream()

  @After
  fun destroy() = js.onDestroy()

  /**
   * Takes Ints so that bytes such as 0xc0 can be written plainly, truncating each one to a byte;
   * NO_WRAP keeps the string on one line, so it compares equal to the module's strings.
   */
  private fun b64(vararg bytes: Int) = Base64.encodeToString(ByteArray(bytes.size) { bytes[it].toByte() }, Base64.NO_WRAP)

  private fun position() = js.call("position") as Map<*, *>

  private fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
      assertTrue("timed out", System.currentTimeMillis() < end)
      Thread.sleep(5)
    }
  }

  private fun startPlaying() {
    Phone.speaker(speaker)
    js.call("start", 16000, 16000, 4)
  }

  @Test
  fun startOpensACallWithEffects() {
    Phone.offerEffects()
    val result = js.call("start", 16000, 24000, 320)
    // The result repeats both rates, and echoCancel is true because an echo canceller was offered.
    assertEquals(mapOf("micRate" to 16000, "outRate" to 24000, "echoCancel" to true), result)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertTrue(am.isSpeakerphoneOn)
    // Three enabled effects: the echo canceller, noise suppressor and gain control that
    // offerEffects offered.
    assertEquals(3, ShadowAudioEffect.getAudioEffects().count { it.enabled })
  }

  @Test
  fun startThatCannotOpenTheSpeakerPutsAllBack() {
    Phone.offerEffects()
    // An output rate of 1 cannot open the speaker, so start throws; the checks below require that
    // the mode, speakerphone and effects are all undone.
    assertThrows(IllegalArgumentException::class.java) { js.call("start", 16000, 1, 320) }
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
    assertTrue(!am.isSpeakerphoneOn)
    assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty())
  }

  @Test
  fun micEventsCarryWholeChunksAndTheirRms() {
    // Reads of at most 3 samples, so each chunk of 4 is put together from several reads.
    Phone.mic(shortArrayOf(16384, -16384, 16384, -16384, 0x0102, 0, 0, 0), most = 3)
    js.call("start", 16000, 16000, 4)
    val first = events.poll(5, TimeUnit.SECONDS)!!
    // In little-endian order, 16384 is bytes 00 40 and -16384 is 00 c0.
    assertEquals(b64(0, 0x40, 0, 0xc0, 0, 0x40, 0, 0xc0), first["b64"])
    // Each sample is half of full scale, so the root mean square is sqrt(0.25) = 0.5.
    assertEquals(0.5, first["rms"])
    // The second chunk is 0x0102 followed by three zero samples, so it starts with bytes 02 01.
    assertEquals(b64(2, 1, 0, 0, 0, 0, 0, 0), events.poll(5, TimeUnit.SECONDS)!!["b64"])
  }

  @Test
  fun stopPutsTheAudioBackAndEndsTheThreads() {
    // A mode other than NORMAL shows that stop restores the mode found at start; the second stop
    // must then do nothing harmful.
    am.mode = AudioManager.MODE_RINGTONE
    Phone.offerEffects()
    js.call("start", 16000, 16000, 320)
    js.call("stop")
    js.call("stop")
    assertEquals(AudioManager.MODE_RINGTONE, am.mode)
    assertTrue(!am.isSpeakerphoneOn)
    assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty())
    // No thread whose name starts with claudie-voice may survive stop.
    assertTrue(Thread.getAllStackTraces().keys.none { it.name.startsWith("claudie-voice") })
    // After stop, write accepts nothing and returns 0.
    assertEquals(0, js.call("write", b64(1, 2)))
  }

  @Test
  fun writePlaysWholeSamples() {
    // Before start there is no output, so write returns 0.
    assertEquals(0, js.call("write", b64(1, 2)))
    startPlaying()
    // Five bytes make two whole samples; the odd fifth byte is dropped, so the speaker receives 4
    // bytes.
    assertEquals(2, js.call("write", b64(1, 2, 3, 4, 5)))
    until { speaker.size() == 4 }
    assertArrayEquals(byteArrayOf(1, 2, 3, 4), speaker.toByteArray())
  }

  @Test
  fun positionCountsPlayedAndEnqueued() {
    // Both counts are in samples and are reported as Doubles.
    assertEquals(mapOf("played" to 0.0, "enqueued" to 0.0), position())
    startPlaying()
    // Six bytes make three samples, so both counts reach 3.0.
    js.call("write", b64(1, 2, 3, 4, 5, 6))
    until { position()["played"] == 3.0 }
    assertEquals(3.0, position()["enqueued"])
  }

  @Test
  fun stopPlaybackCountsFromZeroAndPlaysOn() {
    startPlaying()
    js.call("write", b64(1, 2, 3, 4))
    until { position()["played"] == 2.0 }
    js.call("stopPlayback")
    // stopPlayback sets both counts back to zero.
    assertEquals(mapOf("played" to 0.0, "enqueued" to 0.0), position())
    js.call("write", b64(9, 9))
    until { position()["played"] == 1.0 }
    // Six bytes in all: the 4 played before stopPlayback and the 2 played after it, so playback
    // goes on after the reset.
    until { speaker.size() == 6 }
  }
}
