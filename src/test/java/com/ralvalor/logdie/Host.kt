/*
 * Builds a test Project with the Android application plug-in and LogDie, finds the transform
 * LogDie registered, and drives it once per runTransform call with hand-built inputs and an output
 * provider over a given folder. Input serves as both a directory input and a jar input, and
 * runTransform decides which one by the file name alone. Several runs can share one output folder,
 * which the incremental tests rely on.
 */
package com.ralvalor.logdie

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.utils.FileUtils
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import java.io.File

// The host's part, for the tests and the example: Gradle applies the plug-ins as a build.gradle
// does, and AGP's TransformTask hands the registered transform its inputs and an output folder.

fun applyLogDie() : Project {
    val project = ProjectBuilder.builder().build()
    // The Android plug-in goes first because LogDiePlugin looks up the AppExtension that it
    // creates.
    project.pluginManager.apply("com.android.application")
    project.pluginManager.apply("com.ralvalor.logdie")
    return project
}

fun Project.logDieTransform() : Transform {
    // first throws NoSuchElementException if no transform named LogDie was registered.
    return extensions.getByType(AppExtension::class.java).transforms.first { it.name == "LogDie" }
}

/** A class folder or a jar, with its status and changed files for an incremental build. */
class Input(private val path: File, private val scope: QualifiedContent.Scope,
            private val status: Status = Status.NOTCHANGED,
            private val changedFiles: Map<File, Status> = emptyMap()) : DirectoryInput, JarInput {
    override fun getName() = path.name
    override fun getFile() = path
    override fun getContentTypes() = TransformManager.CONTENT_CLASS
    /**
     * Returns a new mutable set on each call, holding only the one scope.
     */
    override fun getScopes() = mutableSetOf(scope)
    override fun getStatus() = status
    override fun getChangedFiles() = changedFiles
}

fun runTransform(transform: Transform, outputDir: File, inputs: List<Input>, incremental: Boolean = false) {
    // Output locations under outputDir are laid out for class content across the full project
    // scope.
    val folderUtils = IntermediateFolderUtils(outputDir,
            TransformManager.CONTENT_CLASS, TransformManager.SCOPE_FULL_PROJECT, false)
    val outputProvider = object : TransformOutputProvider {
        override fun deleteAll() = FileUtils.cleanOutputDir(outputDir)

        override fun getContentLocation(name: String, types: MutableSet<QualifiedContent.ContentType>,
                                        scopes: MutableSet<in QualifiedContent.Scope>, format: Format) : File {
            return folderUtils.getContentLocation(name, types, scopes, format)
        }
    }
    val input = object : TransformInput {
        // Jar or directory is decided by the .jar suffix, not by the Input's scope, so a lib: path
        // that does not end in .jar is treated as a class folder.
        override fun getJarInputs() = inputs.filter { it.file.name.endsWith(".jar") }
        override fun getDirectoryInputs() = inputs.filter { !it.file.name.endsWith(".jar") }
    }
    // The builder gets no context; incremental defaults to false, which means a full build.
    transform.transform(TransformInvocationBuilder(null).addInputs(listOf(input))
            .addOutputProvider(outputProvider).setIncrementalMode(incremental).build())
    // Called after the transform so that the locations handed out are kept for a later run into
    // the same folder.
    folderUtils.save()
}
