package com.galtebex.lectopa.ui

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galtebex.lectopa.ui.screens.ActivationScreen
import com.galtebex.lectopa.ui.screens.HistoryScreen
import com.galtebex.lectopa.ui.screens.PairingScreen
import com.galtebex.lectopa.ui.screens.ScanScreen
import com.galtebex.lectopa.ui.screens.SettingsScreen
import com.galtebex.lectopa.ui.screens.WelcomeScreen

@Composable
fun LectopaNavHost(startDestination: String = "welcome") {
  // Remembered across recompositions, so the back stack survives them. Every screen receives this
  // same controller to navigate.
  val navController = rememberNavController()
  // startDestination must match one of the route strings registered below. Any other value leaves
  // the graph without a valid start.
  NavHost(navController = navController, startDestination = startDestination) {
    composable("welcome") { WelcomeScreen(navController) }
    composable("activation") { ActivationScreen(navController) }
    composable("pairing") { PairingScreen(navController) }
    composable("scan") { ScanScreen(navController) }
    composable("settings") { SettingsScreen(navController) }
    composable("history") { HistoryScreen(navController) }
  }
}
