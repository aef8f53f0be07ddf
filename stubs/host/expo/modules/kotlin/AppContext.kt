// Stand-in for the Expo host's AppContext (expo-modules-core), which runs only inside a React
// Native app: it carries the Android context and hands each event a module sends to a listener.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }
)
