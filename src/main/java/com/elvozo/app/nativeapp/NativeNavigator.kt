/*
 * Keeps a back stack of routes, with each method locked on the instance: open pushes, replace
 * swaps the top, back pops, and snapshot and restore copy the stack out and in.
 */
package com.elvozo.app.nativeapp

class NativeNavigator(initial: NativeRoute? = null) {
  private val stack = mutableListOf<NativeRoute>()
  init {
    if (initial != null) stack += initial
  }

  @Synchronized
  fun open(route: NativeRoute) {
    stack += route
  }

  @Synchronized
  fun replace(route: NativeRoute) {
    if (stack.isEmpty()) stack += route else stack[stack.lastIndex] = route
  }

  @Synchronized
  fun back(): NativeRoute? {
    // Never pops the last route; with one or no route left it returns null.
    if (stack.size <= 1) return null
    stack.removeAt(stack.lastIndex)
    return stack.lastOrNull()
  }

  @Synchronized
  fun current(): NativeRoute? =
    stack.lastOrNull()

  @Synchronized
  fun snapshot(): NativeNavigationSnapshot =
    NativeNavigationSnapshot(stack.toList())

  @Synchronized
  fun restore(snapshot: NativeNavigationSnapshot) {
    // Checked before clearing, so a rejected snapshot leaves the current stack untouched.
    require(snapshot.stack.all { path -> path.id.isNotBlank() }) { "navigation snapshot contains an invalid route" }
    stack.clear()
    stack += snapshot.stack
  }
}
