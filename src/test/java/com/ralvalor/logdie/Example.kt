/*
 * Command-line driver for one full, non-incremental build. The first argument is the output
 * folder; each later one either sets an extension switch or becomes an Input, and every switch
 * takes effect before the transform runs, wherever it appears on the line.
 */
package com.ralvalor.logdie

import com.android.build.api.transform.QualifiedContent.Scope
import java.io.File
import kotlin.system.exitProcess

/**
 * One full build of the LogDie transform, as Gradle and AGP run it:
 * <outputDir> [enableLogDie=false] [logDetail=true] <class folder | sub-project .jar | lib:<library .jar>>...
 */
fun main(args: Array<String>) {
    try {
        val project = applyLogDie()
        val logDie = project.extensions.getByType(LogDieExtension::class.java)
        // Switches map to null and drop out; e.g. "lib:a.jar" gives a.jar as an external library,
        // "b.jar" a sub-project jar, and "out/classes" a project class folder.
        val inputs = args.drop(1).mapNotNull { arg ->
            when {
                arg == "enableLogDie=false" -> null.also { logDie.enableLogDie = false }
                arg == "logDetail=true" -> null.also { logDie.logDetail = true }
                arg.startsWith("lib:") -> Input(File(arg.removePrefix("lib:")), Scope.EXTERNAL_LIBRARIES)
                arg.endsWith(".jar") -> Input(File(arg), Scope.SUB_PROJECTS)
                else -> Input(File(arg), Scope.PROJECT)
            }
        }
        runTransform(project.logDieTransform(), File(args[0]), inputs)
    } catch (e: Throwable) {
        // Any failure, including an empty argument list that makes args[0] throw, ends the process
        // with status 1.
        e.printStackTrace()
        exitProcess(1)
    }
    // Gradle's threads outlive the build, so the process ends itself.
    exitProcess(0)
}
