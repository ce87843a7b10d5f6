/*
 * Compiled into the test classes so the tests can read its bytes and load rewritten copies of it.
 * run() works only when every call goes to DieLog, while call() keeps Log.isLoggable, which is
 * never redirected.
 */
package com.ralvalor.logdie

import android.util.Log
import java.util.concurrent.Callable

/** Makes each android.util.Log call that LogDie redirects, and one that it leaves. */
class LogUser : Runnable, Callable<Boolean> {
    override fun run() {
        val t = Throwable()
        Log.v("LogDie", "v")
        Log.v("LogDie", "v", t)
        Log.d("LogDie", "d")
        Log.d("LogDie", "d", t)
        Log.i("LogDie", "i")
        Log.i("LogDie", "i", t)
        Log.w("LogDie", "w")
        Log.w("LogDie", "w", t)
        Log.w("LogDie", t)
        Log.e("LogDie", "e")
        Log.e("LogDie", "e", t)
        Log.wtf("LogDie", "wtf")
        Log.wtf("LogDie", "wtf", t)
        Log.wtf("LogDie", t)
        Log.println(4, "LogDie", "println")
    }

    override fun call() = Log.isLoggable("LogDie", 3)
}
