package com.lanvinix.marketpulse.v6

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ────────── Navigation stack ──────────
class NavState {
    val stack = mutableStateListOf<Route>()
    internal var topAnim: Animatable<Float, AnimationVector1D>? by mutableStateOf(null)
    private val poppers = hashMapOf<String, suspend () -> Unit>()
    /**
     * One popper per route key; registering again replaces the earlier one.
     */
    internal fun registerPopper(key: String, f: suspend () -> Unit) { poppers[key] = f }
    internal fun unregisterPopper(key: String) { poppers.remove(key) }

    val top: Route? get() = stack.lastOrNull()
    fun push(r: Route) {
        if (stack.lastOrNull()?.key == r.key) return // no same-page repush

        // If route already exists, cut the stack back to it
        val existingIdx = stack.indexOfFirst { it.key == r.key }
        if (existingIdx >= 0) {
            // Drops everything above the matching key and swaps in the new instance: [A, B, C]
            // plus B' gives [A, B'].
            while (stack.size > existingIdx + 1) stack.removeAt(stack.lastIndex)
            // Replace it with the new instance
            stack[existingIdx] = r
            return
        }
        stack.add(r)
    }
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
    /** Swaps the top route for [r], so back skips the route it replaces. */
    fun replaceTop(r: Route) { pop(); push(r) }
    fun clear() { stack.clear() }
    fun popAnimated(scope: CoroutineScope) {
        val t = top ?: return
        val f = poppers[t.key]
        // A route with no registered popper is removed at once; otherwise removal is left to the
        // launched popper.
        if (f == null) { pop(); return }
        scope.launch { f() }
    }
}
