/*
 * Builds the app's navigation graph by mapping each of six route names to its screen. Every screen
 * gets the same controller, so any screen can move to another. The start route defaults to welcome
 * when the caller passes none.
 */
package com.galtebex.lectopa.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galtebex.lectopa.ui.screens.ActivationScreen
import com.galtebex.lectopa.ui.screens.HistoryScreen
import com.galtebex.lectopa.ui.screens.PairingScreen
import com.galtebex.lectopa.ui.screens.ScanScreen
import com.galtebex.lectopa.ui.screens.SettingsScreen
import com.galtebex.lectopa.ui.screens.WelcomeScreen
import com.galtebex.lectopa.ui.viewmodel.HistoryViewModel

@Composable
fun LectopaNavHost(startDestination: String = Routes.WELCOME) {
  // Remembered across recompositions, so the back stack survives while this composable stays
  // shown.
  val navController = rememberNavController()
  // One history for the whole activity, so the scan and history screens see the same entries.
  val history: HistoryViewModel = viewModel()
  // startDestination has to name one of the routes registered below for the graph to open on a
  // screen.
  NavHost(navController = navController, startDestination = startDestination) {
    composable(Routes.WELCOME) { WelcomeScreen(navController) }
    composable(Routes.ACTIVATION) { ActivationScreen(navController) }
    composable(Routes.PAIRING) { PairingScreen(navController) }
    composable(Routes.SCAN) { ScanScreen(navController, history) }
    composable(Routes.SETTINGS) { SettingsScreen(navController) }
    composable(Routes.HISTORY) { HistoryScreen(navController, history) }
  }
}
