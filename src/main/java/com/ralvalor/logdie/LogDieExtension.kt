/*
 * Two switches: redirect Log calls, and print each redirected call.
 */
package com.ralvalor.logdie

/**
 * The logDie { } block of an app's build.gradle.
 */
open class LogDieExtension {
    var enableLogDie : Boolean = true
    var logDetail : Boolean = false
}
