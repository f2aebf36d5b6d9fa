/*
 * Shows a title and then either an empty-state message or a scrolling list of saved entries read
 * from HistoryViewModel, with each entry shown as its code and format.
 */
package com.galtebex.lectopa.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.galtebex.lectopa.R
import com.galtebex.lectopa.ui.viewmodel.HistoryViewModel

@Composable
fun HistoryScreen(nav: NavHostController, vm: HistoryViewModel = viewModel()) {
  // New history appears only if reading entries is tracked by Compose as state.
  val entries = vm.entries
  Column(Modifier.fillMaxSize().padding(16.dp)) {
    Text(stringResource(R.string.history_title), style = MaterialTheme.typography.headlineSmall)
    if (entries.isEmpty()) {
      Text(stringResource(R.string.history_empty), Modifier.padding(top = 24.dp))
    } else {
      LazyColumn(Modifier.padding(top = 8.dp)) {
        // An entry with code 123 and format QR renders as "123 (QR)".
        items(entries) { e ->
          Text("${e.code} (${e.format})", Modifier.padding(vertical = 6.dp))
        }
      }
    }
  }
}
