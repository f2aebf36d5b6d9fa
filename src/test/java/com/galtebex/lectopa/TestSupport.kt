package com.galtebex.lectopa

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import com.galtebex.lectopa.sync.BridgeConnection
import kotlinx.coroutines.flow.MutableStateFlow

/** Every text the screen shows, in layout order, one per line. */
fun ComposeTestRule.screenText(): String {
    val out = StringBuilder()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.appendLine(it.text) }
        n.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out.toString()
}

/** BridgeConnection is process-wide and outlives a test: end its session and return it to Idle. */
fun resetBridge() {
    BridgeConnection.disconnect("test")
    val f = BridgeConnection::class.java.getDeclaredField("_state").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (f.get(BridgeConnection) as MutableStateFlow<BridgeConnection.BridgeState>).value = BridgeConnection.BridgeState.Idle
}
