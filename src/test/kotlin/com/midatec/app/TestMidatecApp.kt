/*
 * Makes StandIns.prepare the first step of onCreate; swapping the two calls would run MidatecApp's
 * start-up before it.
 */
package com.midatec.app

import com.midatec.standin.StandIns

/** The app as the tests start it: the host's stand-ins are ready before MidatecApp runs. */
class TestMidatecApp : MidatecApp() {
    override fun onCreate() {
        StandIns.prepare()
        super.onCreate()
    }
}
