/*
 * Shows the calls ringing for the signed-in user, each with an Answer button, and then the team
 * mates, each with an online dot and Audio and Video buttons that dial them. One LaunchedEffect
 * fetches the team once and then polls incoming calls every three seconds. It writes into
 * remembered state, which recomposes the LazyColumn. Every button leads to the same team-call
 * route, carrying either a call id to answer or a user id to dial, and the incoming flag tells the
 * two apart.
 */
package com.midatec.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.RetrofitInstance
import com.midatec.app.data.remote.dto.TeamCallDto
import com.midatec.app.data.remote.dto.TeamUserDto
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamCallsScreen(navController: NavController, tokenManager: TokenManager) {
    // remember keeps the same API reference across recompositions.
    val api = remember { RetrofitInstance.teamCallsApi }
    var users by remember { mutableStateOf<List<TeamUserDto>>(emptyList()) }
    var incoming by remember { mutableStateOf<List<TeamCallDto>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Team mates load once; ringing calls are asked for again every 3 s while the list is shown.
    LaunchedEffect(Unit) {
        // authorization turns a blank or missing token into null, so the effect stops here after
        // showing the sign-in message: no team is loaded and no polling starts.
        val auth = authorization(tokenManager.getToken()) ?: return@LaunchedEffect run { errorMessage = "Sign in again to use team calls." }
        runCatching { api.getTeamUsers(auth) }
            .onSuccess { response -> response.body()?.users?.let { users = it } ?: run { errorMessage = "Team mates could not be loaded (${response.code()})." } }
            .onFailure { errorMessage = it.message ?: "Team mates could not be loaded." }
        // The loop has no exit of its own; it ends when the effect's coroutine is cancelled as the
        // screen leaves composition, which delay notices.
        while (true) {
            // A failed or empty poll keeps the previous list, so a network blip does not clear
            // calls already shown.
            runCatching { api.getIncomingCalls(auth) }.getOrNull()?.body()?.calls?.let { incoming = it }
            delay(3_000)
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Team calls") }, navigationIcon = { BackButton(navController)() }) }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // Any error shows as the first row, above both lists.
            errorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            if (incoming.isNotEmpty()) item { Text("Incoming calls", fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp)) }
            // The prefixes keep keys unique across the whole LazyColumn; otherwise a call and a
            // user that both have id 5 would share one key.
            items(incoming, key = { "call-${it.id}" }) { call ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${call.callerName} (${call.callType})", modifier = Modifier.weight(1f))
                    // Answering passes the call's id and the call's own callType, with
                    // incoming=true.
                    TextButton(onClick = { navController.navigate("team-call/${call.id}?incoming=true&callType=${call.callType}") }) {
                        Text("Answer")
                    }
                }
            }
            item { Text("Team mates", fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp)) }
            items(users, key = { "user-${it.id}" }) { user ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(if (user.isOnline) Color(0xFF25D366) else Color.Gray))
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(user.name)
                        Text(if (user.isOnline) "Online" else "Offline", style = MaterialTheme.typography.labelSmall, color = TextMutedColor())
                    }
                    // Dialling passes the team mate's user id with incoming=false; the two buttons
                    // differ only in callType.
                    TextButton(onClick = { navController.navigate("team-call/${user.id}?incoming=false&callType=audio") }) { Text("Audio") }
                    TextButton(onClick = { navController.navigate("team-call/${user.id}?incoming=false&callType=video") }) { Text("Video") }
                }
            }
        }
    }
}
