/*
 * Holds the REST base URL and the Reverb socket scheme, host, port and app key. Each is read from
 * a midatec-prefixed system property when the object is first used, with a fixed default
 * otherwise.
 */
package com.midatec.app.util

/**
 * The live server. Each value can be pointed at another host (a local server for tests and runs)
 * by the JVM system property of the same name in lower camel case, read once at start.
 */
object Constants {
    val BASE_URL: String = System.getProperty("midatec.baseUrl") ?: "https://live-server.example/"
    val REVERB_SCHEME: String = System.getProperty("midatec.reverbScheme") ?: "wss"
    val REVERB_HOST: String = System.getProperty("midatec.reverbHost") ?: "live-server.example"
    /**
     * A missing or non-numeric port property, such as "abc", falls back to 443.
     */
    val REVERB_PORT: Int = System.getProperty("midatec.reverbPort")?.toIntOrNull() ?: 443
    val REVERB_APP_KEY: String = System.getProperty("midatec.reverbAppKey") ?: "midatec"
}
