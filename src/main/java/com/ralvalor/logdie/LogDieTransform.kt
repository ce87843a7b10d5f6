/*
 * Rewrites the compiled classes of an Android build as a Gradle Transform. When enableLogDie is
 * on, each class passes through LogKillerHelper.killLog, and one DieLog class from
 * FakeLogClassGenerator is added to the output. When it is off, inputs are copied unchanged.
 * transform is the only entry point: it sends directory inputs to scanDir or justCopyDir, and jar
 * inputs to scanJar or justCopyJar, choosing by the extension flag, the jar's scopes and the
 * incremental status. Output paths come from TransformOutputProvider.getContentLocation, and the
 * shared fakeLogExist and startTime fields are reset at the start of each transform call.
 */
package com.ralvalor.logdie

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager
import com.ralvalor.logdie.asm.FakeLogClassGenerator
import com.ralvalor.logdie.asm.LogKillerHelper
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.gradle.api.Project
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

class LogDieTransform : Transform {
    /**
     * Used here only to print the project name in the build log.
     */
    private val project : Project
    private val logDieExtension : LogDieExtension
    private val transformName = "LogDie"
    /**
     * Set once a DieLog class has been written to any output. The first enabled directory input
     * gets it, or else the first jar that is scanned, so only one copy is emitted per transform
     * run.
     */
    private var fakeLogExist = false
    private var startTime : Long = 0

    constructor(project: Project, logDieExtension: LogDieExtension) {
        this.project = project
        this.logDieExtension = logDieExtension
    }

    override fun getName() : String {
        return transformName
    }

    /**
     * Only class content is requested, so resources do not reach this transform as separate
     * inputs.
     */
    override fun getInputTypes() : MutableSet<QualifiedContent.ContentType> {
        return TransformManager.CONTENT_CLASS
    }

    override fun isIncremental() : Boolean {
        return true
    }

    /**
     * Full-project scope also hands over subproject and external library jars, which transform
     * then sorts by scope.
     */
    override fun getScopes() : MutableSet<in QualifiedContent.Scope> {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    override fun transform(transformInvocation: TransformInvocation) {
        super.transform(transformInvocation)
        // fakeLogExist is reset on every run, so an incremental run writes DieLog again for its
        // first enabled directory and overwrites the copy from the earlier run.
        startTime = System.currentTimeMillis()
        fakeLogExist = false
        // A full run starts from an empty output, so nothing from an earlier run lingers.
        if (!transformInvocation.isIncremental) {
            transformInvocation.outputProvider.deleteAll()
        }
        println("======enter transform==========")
        println("extension enableLogDie = ${logDieExtension.enableLogDie}")
        // The logDetail flag is passed on before any class is rewritten, so it applies to every
        // killLog call in this run.
        LogKillerHelper.setLogDebug(logDieExtension.logDetail)
        println("project name= ${project.name}")
        println("inputs size=${transformInvocation.inputs.size}")
        // Within each input, directories are handled before jars, so a jar only receives DieLog
        // when no enabled directory came before it.
        transformInvocation.inputs.forEach { input ->
            input.directoryInputs.forEach { directoryInput ->
                //遍历这个目录的class文件们
                if (!logDieExtension.enableLogDie) {
                    println("disable logdie, just copy dir")
                    justCopyDir(directoryInput, transformInvocation.outputProvider)
                } else {
                    //有日志生效，生成一个假的dieLog
                    if (!fakeLogExist) {
                        generateFakeLog(directoryInput, transformInvocation.outputProvider)
                        fakeLogExist = true
                    }
                    //处理这个文件夹
                    scanDir(directoryInput, transformInvocation)
                }

            }

            input.jarInputs.forEach { jarInput ->
                if (transformInvocation.isIncremental && jarInput.status == Status.REMOVED) {
                    println("jarInput $jarInput status ${jarInput.status},will delete its output")
                    FileUtils.deleteQuietly(transformInvocation.outputProvider.getContentLocation(
                            jarInput.file.path, jarInput.contentTypes, jarInput.scopes, Format.JAR))
                } else if (!logDieExtension.enableLogDie
                        || (jarInput.scopes.contains(QualifiedContent.Scope.EXTERNAL_LIBRARIES))) {
                    println("jarInput ${jarInput.name} scopes ${jarInput.scopes} , just copy external jar")
                    justCopyJar(jarInput, transformInvocation.outputProvider)
                } else {
                    if (!transformInvocation.isIncremental) {
                        println("isIncremental is false,will scan jarInput ${jarInput.name}")
                        scanJar(jarInput, transformInvocation.outputProvider)
                    } else {
                        when (jarInput.status) {
                            Status.ADDED, Status.CHANGED -> {
                                println("jarInput $jarInput status ${jarInput.status},will scan jar")
                                scanJar(jarInput, transformInvocation.outputProvider)
                            }
                            Status.NOTCHANGED -> {
                                println("jarInput $jarInput status ${jarInput.status},just copy")
                                justCopyJar(jarInput, transformInvocation.outputProvider)
                            }
                            else -> {
                                justCopyJar(jarInput, transformInvocation.outputProvider)
                            }
                        }
                    }

                }
            }
        }
        println("logDie plugin coast total time ${(System.currentTimeMillis() - startTime)} ms")


    }

    /**
     * The output folder is keyed by directoryInput.name, the same key that outputFile uses.
     */
    private fun justCopyDir(directoryInput: DirectoryInput, outputProvider: TransformOutputProvider) {
        val desDir = outputProvider.getContentLocation(
                directoryInput.name,
                directoryInput.contentTypes,
                directoryInput.scopes,
                Format.DIRECTORY)
        // The whole folder is copied again, also in an incremental run, so removed files go first.
        FileUtils.deleteDirectory(desDir)
        FileUtils.copyDirectory(directoryInput.file, desDir)
    }

    private fun justCopyJar(jarInput: JarInput, outputProvider: TransformOutputProvider) {
        val dest = outputProvider.getContentLocation(
                jarInput.file.path,
                jarInput.contentTypes,
                jarInput.scopes,
                Format.JAR)
        // Any existing output jar at dest is overwritten.
        FileUtils.copyFile(jarInput.file, dest)
    }

    private fun scanDir(directoryInput: DirectoryInput, invocation: TransformInvocation) {

        println("will scan directoryInput name = ${directoryInput.file.path}")
        // In a full build, every file under the input root is passed on. handleSingleFile rewrites
        // the .class files and copies the others.
        if (!invocation.isIncremental) {
            println("${directoryInput.file}, isIncremental is false, will scan all")
            // A null extension filter with recursive true lists every regular file in all
            // subfolders.
            val fileList = FileUtils.listFiles(directoryInput.file, null, true)
            fileList.forEach { file ->
                handleSingleFile(file, directoryInput, invocation.outputProvider)
            }
            return
        }

        // In an incremental build, only ADDED and CHANGED files are rewritten. NOTCHANGED outputs
        // from the previous run stay where they are, and REMOVED ones are deleted.
        if (!directoryInput.changedFiles.isEmpty()) {
            directoryInput.changedFiles.forEach { (file, status) ->
                when (status) {
                    Status.ADDED, Status.CHANGED -> {
                        println("${file.name} status $status, will handleSingleFile")
                        handleSingleFile(file, directoryInput, invocation.outputProvider)
                    }
                    Status.NOTCHANGED -> {
                        println("${file.name} status $status, do nothing")
                    }
                    Status.REMOVED -> {
                        println("${file.name} status $status, will delete its output")
                        // deleteQuietly does not throw when the output file is already gone.
                        FileUtils.deleteQuietly(outputFile(file, directoryInput, invocation.outputProvider))
                    }
                    else -> {
                        println("status = $status")
                    }
                }
            }
        }


    }

    /**
     * Reads the whole input file into memory, then writes either the killLog result or the
     * original bytes to the mirrored path under the directory's output location.
     */
    fun handleSingleFile(inputFile: File, directoryInput: DirectoryInput, outputProvider: TransformOutputProvider) {
        // Files that are not classes are written to the output directory unchanged.
        //开始执行日志擦除
        val desFile = outputFile(inputFile, directoryInput, outputProvider)
        desFile.apply {
            // Nested package folders may not exist yet in the output tree, so the parent chain is
            // created before the write.
            FileUtils.forceMkdir(parentFile)
        }
        FileInputStream(inputFile).use { IOUtils.toByteArray(it) }.apply {
            (if (inputFile.name.endsWith(".class")) LogKillerHelper.killLog(this) else this).apply {
                FileOutputStream(desFile).use { it.write(this) }
            }
        }
    }

    private fun outputFile(inputFile: File, directoryInput: DirectoryInput, outputProvider: TransformOutputProvider) : File {
        // Stripping the root's absolute path gives the relative path. For example, root /b/classes
        // and file /b/classes/a/B.class give /a/B.class, and File(destDir, "/a/B.class") resolves
        // to destDir/a/B.class.
        val fullFileName = inputFile.absolutePath.replace(directoryInput.file.absolutePath, "")
        val destDir = outputProvider.getContentLocation(
                directoryInput.name,
                directoryInput.contentTypes,
                directoryInput.scopes,
                Format.DIRECTORY)
        return File(destDir, fullFileName)
    }

    /**
     * Writes freshly generated DieLog bytes into the package folder under this directory input's
     * output location, so the class is shipped with the rewritten classes.
     */
    private fun generateFakeLog(directoryInput: DirectoryInput, outputProvider: TransformOutputProvider) {
        val logClassPath = "/com/ralvalor/logdie/util/"
        val logClassName = "DieLog.class"
        val desDir = outputProvider.getContentLocation(
                directoryInput.file.path,
                directoryInput.contentTypes,
                directoryInput.scopes,
                Format.DIRECTORY)
        println("generateFakeLog desDir = $desDir" )
        val basePath = desDir.path
        val resultByteArray = FakeLogClassGenerator.doGenerate()
        // basePath has no trailing separator, so the leading slash in logClassPath is what joins
        // the two parts into one valid path.
        val logClassDir = File(basePath+logClassPath)
        val logClass = File(basePath+logClassPath+logClassName )
        if (!logClassDir.exists()) {
            logClassDir.mkdirs()
        }
        // Deleting and recreating the file replaces any DieLog left from an earlier run before the
        // new bytes are written.
        if (logClass.exists()) {
            logClass.delete()
        }
        logClass.createNewFile()
        logClass.writeBytes(resultByteArray)
    }

    /**
     * Copies every entry of the input jar into a sibling ".tmp" jar, passing .class entries
     * through killLog. It then puts that jar in place of the input file and copies the result to
     * the transform output.
     */
    private fun scanJar(jarInput: JarInput, outputProvider: TransformOutputProvider) {
        println("jarInput scope= ${jarInput.scopes}")
        val jar = File(jarInput.file.path + ".tmp")
        val file = JarFile(jarInput.file)

        val enu = file.entries()
        val jos = JarOutputStream(FileOutputStream(jar))

        while (enu.hasMoreElements()) {
            val jarEntry = enu.nextElement()
            val entryName = jarEntry.name
            // Entries that are not classes keep their name and content, but each new ZipEntry is
            // built from the name alone, so other entry metadata is not carried over.
            if (!entryName.endsWith(".class")) {
                //非Class文件
                val inputStream = file.getInputStream(jarEntry)
                val zipEntry = ZipEntry(entryName)
                jos.putNextEntry(zipEntry)
                jos.write(IOUtils.toByteArray(inputStream))
                inputStream.close()
                jos.closeEntry()
            } else {
                val inputStream = file.getInputStream(jarEntry)
                val zipEntry = ZipEntry(entryName)
                jos.putNextEntry(zipEntry)
                IOUtils.toByteArray(inputStream).apply {
                    LogKillerHelper.killLog(this).apply {
                        jos.write(this)
                    }
                }
                inputStream.close()
                jos.closeEntry()
            }
        }

        //generate fake log in the jar
        if (!fakeLogExist) {
            fakeLogExist = true
            println("generate fake log in jarfile(${jarInput.file})")
            val logDieZipEntry = ZipEntry("com/ralvalor/logdie/util/DieLog.class")
            jos.putNextEntry(logDieZipEntry)
            val logClassByteArray = FakeLogClassGenerator.doGenerate()
            jos.write(logClassByteArray)
            jos.closeEntry()
        }
        // The output stream must be closed before the rename so the temporary jar is complete, and
        // the JarFile must be closed so the input jar can be deleted.
        jos.close()
        file.close()
        //delete origin jar
        val oldFile = File(file.name)
        if (oldFile.exists()) {
            oldFile.delete()
        }

        jar.renameTo(File(file.name))

        //send modified jar to next task
        val dest = outputProvider.getContentLocation(
                jarInput.file.path,
                jarInput.contentTypes,
                jarInput.scopes,
                Format.JAR)
        println("jar output dest: ${dest} absolutePath")
        // Because the input path now holds the rewritten jar, this copy sends the rewritten
        // content, not the original, to the next task.
        FileUtils.copyFile(jarInput.file, dest)

    }
}
