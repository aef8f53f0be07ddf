// Stand-in for the Expo host's Module and ModuleDefinition (expo-modules-core). The host calls a
// module's functions by name, as JavaScript would, gets back the result or the exception, and runs
// OnDestroy when it goes away.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var onDestroy: () -> Unit = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  // Not generic, so that a lambda without parameters picks this one over the one-argument form.
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <A> Function(name: String, body: (A) -> Any?) {
    // The cast is unchecked, so a wrong argument type fails only where the body uses the argument;
    // the Expo host itself converts the arguments and rejects a wrong count or type.
    functions[name] = { body(it[0] as A) }
  }

  // Runs at once on the caller's thread; the host's promise is the caller's return value.
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <A, B, C> AsyncFunction(name: String, body: (A, B, C) -> Any?) {
    functions[name] = { body(it[0] as A, it[1] as B, it[2] as C) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** What the host does when JavaScript calls [name]. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())
}
