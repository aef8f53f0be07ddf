// Stand-ins for a phone's other audio devices under Robolectric: a microphone that serves given
// samples, a speaker output that keeps what reaches it, and the voice effects a phone offers.
package expo.modules.claudievoiceaudio.devices

import android.media.audiofx.AudioEffect
import java.io.OutputStream
import java.util.UUID
import kotlin.math.min
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

object Phone {
  /** The mic serves [samples] at most [most] at a time, then reads nothing, as a silent line does. */
  fun mic(samples: ShortArray, most: Int = Int.MAX_VALUE) {
    var pos = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // The blocking flag is ignored and a read returns at most `most` samples, whereas a
        // blocking read on a real AudioRecord waits until the requested size is filled.
        val n = min(min(size, most), samples.size - pos)
        samples.copyInto(buf, offset, pos, pos + n)
        pos += n
        return n
      }
    })
  }

  fun speaker(out: OutputStream) = ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> out.write(bytes) }

  fun offerEffects() = listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC)
    .forEach { ShadowAudioEffect.addEffect(AudioEffect.Descriptor(it.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "", "")) }
}
