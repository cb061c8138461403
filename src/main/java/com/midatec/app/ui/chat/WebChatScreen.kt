/*
 * Shows the web chat in a full-screen WebView and hands it the stored API token. The AndroidView
 * factory sets up the clients, cookies and settings, then loads the chat bridge with the token in
 * its query, or the dashboard chat page when no token exists. On each page start at a chat path,
 * the client writes the token into localStorage. On each finish it logs, and one second later it
 * injects full-height CSS. isAppOrigin limits the localStorage write to pages with BASE_URL's
 * scheme, host and port.
 */
package com.midatec.app.ui.chat

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.util.Constants
import org.json.JSONObject

private fun isAppOrigin(url: String?): Boolean {
    if (url == null) return false
    val base = Uri.parse(Constants.BASE_URL)
    val target = Uri.parse(url)
    val baseHost = base.host ?: return false
    return target.scheme.equals(base.scheme, ignoreCase = true) &&
        baseHost.equals(target.host, ignoreCase = true) &&
        target.port == base.port
}

@Composable
fun WebChatScreen(tokenManager: TokenManager, navController: NavController) {
    // The factory and its clients capture the value from the composition that created the WebView,
    // so a later token change does not reach them.
    val token = tokenManager.getToken() ?: ""
    
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        // Query string is left out of the log since it may carry the token
                        Log.d("WebChatScreen", "Page started loading: ${url?.substringBefore('?')}")
                        if (isAppOrigin(url) && (url?.contains("/dashboard/chat") == true || url?.contains("/dashboard/chat-mobile") == true) && token.isNotBlank()) {
                            // JSONObject.quote escapes quotes and backslashes and wraps the token
                            // in double quotes, giving a valid JS string literal.
                            view?.evaluateJavascript("javascript:localStorage.setItem('api_token', ${JSONObject.quote(token)});", null)
                            Log.d("WebChatScreen", "Injected api_token into localStorage")
                        }
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        Log.d("WebChatScreen", "Page finished loading: ${url?.substringBefore('?')}")
                        
                        // Log page title and body length to the JS console
                        view?.evaluateJavascript("javascript:console.log('WebView page loaded:', document.title, document.body.innerHTML.length);", null)
                        
                        // Force full-screen height once the page has rendered
                        view?.postDelayed({
                            val css = "html,body,#chatAppRoot,#mobileChatRoot{height:100% !important;min-height:100% !important;} body > div{height:100% !important;min-height:100% !important;}"
                            // The CSS is spliced into a single-quoted JS string, so it must not
                            // contain single quotes or backslashes.
                            val jsInjectCss = "javascript:(function() {var style = document.createElement('style');style.textContent = '$css';document.head.appendChild(style);console.log('WebView CSS injected');})();"
                            view.evaluateJavascript(jsInjectCss, null)
                        }, 1000)
                    }

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        super.onReceivedError(view, request, error)
                        Log.e("WebChatScreen", "Page error: ${error?.description} for ${request?.url?.toString()?.substringBefore('?')}")
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                        consoleMessage?.let {
                            Log.d("WebViewConsole", "[${it.sourceId()}:${it.lineNumber()}] ${it.message()}")
                        }
                        // Returning true tells WebView this override handled the message.
                        return true
                    }
                }

                CookieManager.getInstance().setAcceptCookie(true)
                // Third-party cookie acceptance is set per WebView, hence the this argument.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowContentAccess = true
                    allowFileAccess = true
                    databaseEnabled = true
                    cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                    loadsImagesAutomatically = true
                    
                    // Fit the page layout to the viewport width
                    loadWithOverviewMode = true
                    // With loadWithOverviewMode, a wide viewport lets the page's viewport meta tag
                    // set the layout width and zooms content out to fit the screen.
                    useWideViewPort = true
                    userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                }
                
                // A blank or missing token skips the bridge, and the dashboard chat page loads
                // without it.
                if (token.isNotBlank()) {
                    // Paths are appended directly, so BASE_URL must end with a slash.
                    val bridgeUrl = "${Constants.BASE_URL}mobile/chat-bridge?token=$token"
                    loadUrl(bridgeUrl)
                } else {
                    loadUrl("${Constants.BASE_URL}dashboard/chat")
                }
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
