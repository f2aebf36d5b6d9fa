/*
 * Starts the app's Compose UI inside the app theme and a full-screen surface. It opens on the scan
 * screen once pairing has been recorded, and on the welcome screen otherwise.
 */
package com.galtebex.lectopa.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.galtebex.lectopa.sync.BridgePrefs
import com.galtebex.lectopa.ui.theme.LectopaTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Read before setContent, so the start route is fixed when the graph is built.
    val startDest = if (BridgePrefs.isPaired()) Routes.SCAN else Routes.WELCOME
    setContent {
      LectopaTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
          LectopaNavHost(startDestination = startDest)
        }
      }
    }
  }
}
