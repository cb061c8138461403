// Host-side set-up for tests and the start: the stand-in server (one per JVM, since the app reads its
// settings once) and the in-memory key store, both ready before the app starts.
package com.midatec.standin

object StandIns {
    val server: StandInServer by lazy { StandInServer().start().also { it.exportSettings() } }

    fun prepare(): StandInServer {
        InMemoryKeyStore.install()
        return server
    }
}
