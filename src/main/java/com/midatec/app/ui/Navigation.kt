/*
 * Builds the app's Compose navigation graph and moves the user between screens on start-up, on
 * notification taps, on incoming team calls and on polled WhatsApp calls. MidatecNavigation picks
 * a start route, then registers routes whose string arguments are parsed back into Long and
 * Boolean values for each screen. Three LaunchedEffect blocks run as long as the composable stays
 * in composition. Two collect ChatEvents flows and one polls the WhatsApp API, and all of them
 * navigate through the one remembered NavController and share one remembered TokenManager.
 */
package com.midatec.app.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.RetrofitInstance
import com.midatec.app.service.ChatEvents
import com.midatec.app.ui.auth.LoginScreen
import com.midatec.app.ui.chat.ChatScreen
import com.midatec.app.ui.chat.ConversationScreen
import com.midatec.app.ui.chat.TeamCallScreen
import com.midatec.app.ui.chat.TeamCallsScreen
import com.midatec.app.ui.chat.WhatsAppCallScreen
import com.midatec.app.ui.splash.SplashScreen
import kotlinx.coroutines.delay

@Composable
fun MidatecNavigation(
    startDestination: String,
    context: Context,
    initialContactId: Long = -1L,
    initialMessageId: Long = -1L,
    initialCallId: Long = -1L,
    isPictureInPicture: Boolean = false
) {
    val navController = rememberNavController()
    // remember keeps one TokenManager across recompositions, and the same instance goes to every
    // screen and to the polling loop.
    val tokenManager = remember { TokenManager(context) }
    // With initialCallId 42 and a stored token, the start route is
    // "team-call/42?incoming=true&callType=audio". With -1 or no token, the caller's
    // startDestination is used.
    val resolvedStartDestination = if (initialCallId > 0 && tokenManager.hasToken()) {
        "team-call/$initialCallId?incoming=true&callType=audio"
    } else {
        startDestination
    }
    // NavHost gives a start destination no arguments from its route, so a start route that carries
    // them (conversation, team call) is entered again by navigating, which parses them.
    LaunchedEffect(resolvedStartDestination) {
        // A '/' marks a route with path arguments, while plain routes such as "chat" are left as
        // NavHost built them. Popping the whole graph inclusively drops the argument-less entry,
        // so Back does not return to it.
        if ('/' in resolvedStartDestination) navController.navigate(resolvedStartDestination) { popUpTo(navController.graph.id) { inclusive = true } }
    }
    LaunchedEffect(Unit) {
        ChatEvents.notificationOpens.collect { event ->
            navController.navigate("conversation/${event.contactId}?messageId=${event.messageId ?: -1L}") {
                // launchSingleTop stops a repeated tap from stacking a second copy of a route that
                // is already on top.
                launchSingleTop = true
            }
        }
    }
    LaunchedEffect(Unit) {
        ChatEvents.incomingCalls.collect { event ->
            navController.navigate("team-call/${event.callId}?incoming=true&callType=audio") {
                launchSingleTop = true
            }
        }
    }

    // Polls for ringing incoming WhatsApp calls and opens the call screen when one is not already shown.
    LaunchedEffect(tokenManager) {
        while (true) {
            // The token is read again on each pass, so polling starts once a login stores one,
            // without a restart.
            val token = tokenManager.getToken()
            if (!token.isNullOrBlank()) {
                try {
                    val response = RetrofitInstance.whatsappApi.getActiveCalls("Bearer $token")
                    if (response.isSuccessful) {
                        val ringingCall = response.body()?.calls
                            ?.firstOrNull { it.direction == "incoming" && it.state == "ringing" }
                        val currentRoute = navController.currentBackStackEntry?.destination?.route.orEmpty()
                        // Only the whatsapp-call route declares a callId argument, so on any other
                        // screen this is null.
                        val currentCallId = navController.currentBackStackEntry
                            ?.arguments
                            ?.getString("callId")
                            ?.toLongOrNull()
                        // The poll navigates only when no WhatsApp call screen is on top and the
                        // current entry is not already showing this call id.
                        if (ringingCall != null &&
                            !currentRoute.startsWith("whatsapp-call/") &&
                            currentCallId != ringingCall.id
                        ) {
                            navController.navigate(
                                "whatsapp-call/-1?accountId=${ringingCall.whatsappAccountId}&callId=${ringingCall.id}&incoming=true"
                            ) {
                                launchSingleTop = true
                            }
                        }
                    }
                } catch (exception: Exception) {
                    // A failed request is logged, and the loop carries on to the next poll.
                    Log.w("MidatecNavigation", "WhatsApp incoming-call check failed", exception)
                }
            }
            // The loop waits 2.5 seconds between checks, including passes where there is no token.
            delay(2500)
        }
    }

    NavHost(
        navController = navController,
        startDestination = resolvedStartDestination
    ) {
        composable("splash") {
            SplashScreen(navController, tokenManager)
        }
        composable("login") {
            LoginScreen(navController, tokenManager)
        }
        composable("chat") {
            // The chat screen takes its initial ids straight from the parameters rather than from
            // its route.
            ChatScreen(navController, tokenManager, initialContactId, initialMessageId)
        }
        composable(
            route = "conversation/{contactId}?messageId={messageId}"
        ) { backStackEntry ->
            val contactId = backStackEntry.arguments?.getString("contactId")?.toLongOrNull()
            // A messageId of 0 or -1 becomes null, meaning no message is focused.
            val focusedMessageId = backStackEntry.arguments?.getString("messageId")?.toLongOrNull()?.takeIf { it > 0 }
            // A missing or non-numeric contactId leaves this destination blank.
            if (contactId != null) {
                ConversationScreen(contactId, navController, tokenManager, focusedMessageId)
            }
        }
        composable("team-calls") {
            TeamCallsScreen(navController, tokenManager)
        }
        composable(
            route = "team-call/{targetId}?incoming={incoming}&callType={callType}"
        ) { backStackEntry ->
            val targetId = backStackEntry.arguments?.getString("targetId")?.toLongOrNull() ?: -1L
            // toBooleanStrictOrNull accepts only exactly "true" or "false", so any other text
            // counts as not incoming.
            val incoming = backStackEntry.arguments?.getString("incoming")?.toBooleanStrictOrNull() == true
            val callType = backStackEntry.arguments?.getString("callType") ?: "audio"
            TeamCallScreen(
                contactId = targetId,
                isIncomingCall = incoming,
                callType = callType,
                navController = navController,
                tokenManager = tokenManager
            )
        }
        // Each argument that is missing or cannot be parsed falls back to -1, or to false for
        // incoming.
        composable(
            route = "whatsapp-call/{contactId}?accountId={accountId}&callId={callId}&incoming={incoming}"
        ) { backStackEntry ->
            WhatsAppCallScreen(
                contactId = backStackEntry.arguments?.getString("contactId")?.toLongOrNull() ?: -1L,
                accountId = backStackEntry.arguments?.getString("accountId")?.toLongOrNull() ?: -1L,
                incomingCallId = backStackEntry.arguments?.getString("callId")?.toLongOrNull() ?: -1L,
                incoming = backStackEntry.arguments?.getString("incoming")?.toBooleanStrictOrNull() == true,
                navController = navController,
                tokenManager = tokenManager,
                isPictureInPicture = isPictureInPicture
            )
        }
    }
}
