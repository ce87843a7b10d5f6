/*
 * Applies LogDie to an Android application project by creating the logDie extension and
 * registering the transform, which is handed that extension object itself.
 */
package com.ralvalor.logdie

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class LogDiePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val logDieExtension = project.extensions.create("logDie", LogDieExtension::class.java)
        // getByType throws if the Android application plug-in was not applied before this one.
        project.extensions.getByType(AppExtension::class.java)
                .registerTransform(LogDieTransform(project, logDieExtension))
    }
}
