/*
 * Wraps endCall in a parameterless lambda that captures the scope, token and four MutableState
 * holders, so each invocation passes those same holders to it.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState
import com.midatec.app.service.WebRtcCallClient
import kotlinx.coroutines.CoroutineScope

internal fun endCallAction(
    scope: CoroutineScope,
    token: String,
    callId: MutableState<Long?>,
    errorMessage: MutableState<String?>,
    status: MutableState<String>,
    client: MutableState<WebRtcCallClient?>
): () -> Unit {
    return {
        endCall(scope, token, callId, errorMessage, status, client)
    }
}
