// Stand-in for the phone's speaker: Robolectric's ShadowAudioTrack takes byte writes only, so this
// shadow hands 16-bit writes on to it as little-endian bytes, where its listeners and head position
// see them. Registered in robolectric.properties.
package expo.modules.claudievoiceaudio.devices

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
  @Implementation
  protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
    val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asShortBuffer().put(data, offset, size)
    // Bytes written, back in samples; an error code stays negative.
    return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2
  }
}
