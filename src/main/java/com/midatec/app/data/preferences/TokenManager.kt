/*
 * Keeps the auth token and the selected WhatsApp account id in encrypted preferences. Writes use
 * apply(), which updates the in-memory copy at once, so a read right after a save already sees the
 * new value.
 */
package com.midatec.app.data.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class TokenManager(context: Context) {

    val appContext: Context = context.applicationContext

    /**
     * Key names use deterministic AES-SIV so lookups by name keep working; values use AES-GCM
     * under a Keystore master key.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "midatec_prefs",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        appContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveToken(token: String) {
        prefs.edit().putString("auth_token", token).apply()
    }

    fun getToken(): String? = prefs.getString("auth_token", null)

    /**
     * The JVM name is changed because this getter would otherwise clash with getToken().
     */
    @get:JvmName("currentToken")
    val token: String? get() = getToken()

    /**
     * Only the token is removed; the selected account id stays.
     */
    fun clearToken() {
        prefs.edit().remove("auth_token").apply()
    }

    // Sauvegarder le compte WhatsApp sélectionné
    fun saveSelectedWhatsAppAccountId(accountId: Long) {
        prefs.edit().putLong("selected_whatsapp_account_id", accountId).apply()
    }

    fun getSelectedWhatsAppAccountId(): Long? {
        if (prefs.contains("selected_whatsapp_account_id")) {
            val id = prefs.getLong("selected_whatsapp_account_id", -1L)
            // A stored id of zero or below counts as no selection: 42 gives 42, 0 gives null.
            return if (id > 0) id else null
        }
        return null
    }

    fun hasToken(): Boolean = getToken() != null
}
