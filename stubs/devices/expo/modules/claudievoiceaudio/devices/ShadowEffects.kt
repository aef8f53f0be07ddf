// Stand-in for the phone's voice effects: Robolectric's ShadowAudioEffect misses Android 15's
// native_setup, so effects made there are never listed; this hands that call on to it. Registered
// in robolectric.properties.
package expo.modules.claudievoiceaudio.devices

import android.media.audiofx.AudioEffect
import android.os.Parcel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect

@Implements(AudioEffect::class)
class ShadowEffects : ShadowAudioEffect() {
  @Implementation
  protected fun native_setup(
    self: Any?, type: String?, uuid: String?, priority: Int, session: Int, device: Int, address: String?,
    id: IntArray?, desc: Array<Any?>?, attribution: Parcel?, probe: Boolean
  ) = native_setup(self, type, uuid, priority, session, id, desc, null)
}
