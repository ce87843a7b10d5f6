/*
 * JUnit tests that run the LogDie transform through the Host helpers on copies of the compiled
 * LogUser class and then check the output folder. Each test builds its own project, inputs and
 * output folders inside a TemporaryFolder. Several tests load the output in a class loader without
 * Android to show which Log calls were redirected. The incremental tests run one transform twice
 * on the same output folder and change inputs or extension fields between the runs.
 */
package com.ralvalor.logdie

import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.api.transform.Status
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.concurrent.Callable
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

class LogDieTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * The compiled LogUser class from the test classpath; every fake input file holds these bytes,
     * whatever its name.
     */
    private val logUser = LogUser::class.java.getResourceAsStream("LogUser.class")!!.readBytes()
    private val logUserPath = "com/ralvalor/logdie/LogUser.class"

    /**
     * Writes LogUser's bytes at each relative path in a fresh folder, so even a non-class file
     * such as app.kotlin_module can be compared byte for byte after the build.
     */
    private fun classes(vararg paths: String) = tmp.newFolder().also { dir ->
        paths.forEach { File(dir, it).apply { parentFile.mkdirs() }.writeBytes(logUser) }
    }

    /**
     * Names the jar after the number of entries in the temporary root, e.g. 0.jar then 1.jar, so
     * each call gets a new name; the jar holds LogUser at its package path.
     */
    private fun jar() = tmp.newFile("${tmp.root.list()!!.size}.jar").also { jar ->
        JarOutputStream(jar.outputStream()).use { it.putNextEntry(ZipEntry(logUserPath)); it.write(logUser) }
    }

    private fun outputs(out: File, name: String) = out.walk().filter { it.name == name }.toList()

    /** Runs LogUser from the given output folders and jars, where android.util.Log is not there. */
    private fun runLogUser(path: List<File>) {
        // A null parent leaves only the bootstrap loader, so LogUser and DieLog must come from the
        // given paths and android.util.Log on the test classpath is not seen.
        val loader = URLClassLoader(path.map { it.toURI().toURL() }.toTypedArray(), null)
        val logUser = loader.loadClass(LogUser::class.java.name).getDeclaredConstructor().newInstance()
        (logUser as Runnable).run()
        // call() still uses Log.isLoggable, which is not redirected, so it must fail; this shows
        // that Log really is absent from the loader.
        val error = assertThrows(NoClassDefFoundError::class.java) { (logUser as Callable<*>).call() }
        assertEquals("android/util/Log", error.message)
    }

    @Test
    fun applyCreatesExtensionAndRegistersTransform() {
        val project = applyLogDie()
        assertTrue(project.extensions.getByName("logDie") is LogDieExtension)
        assertTrue(project.logDieTransform() is LogDieTransform)
    }

    @Test
    fun fullBuildSendsLogCallsToDieLog() {
        val out = tmp.newFolder()
        val classes = classes(logUserPath, "META-INF/app.kotlin_module")
        // lib is made before the inline jar() call, so lib is the external-library jar and the
        // other one is the sub-project jar.
        val lib = jar()
        runTransform(applyLogDie().logDieTransform(), out,
                listOf(Input(classes, Scope.PROJECT), Input(jar(), Scope.SUB_PROJECTS), Input(lib, Scope.EXTERNAL_LIBRARIES)))

        // There is one DieLog.class for the whole build, however many inputs there are.
        assertEquals(1, outputs(out, "DieLog.class").size)
        // Non-class files pass through unchanged.
        assertArrayEquals(logUser, outputs(out, "app.kotlin_module").single().readBytes())
        val folders = out.listFiles()!!.filter { it.isDirectory }
        runLogUser(folders)
        // Only the external-library jar comes out identical to its input; the sub-project jar is
        // rewritten.
        val (libOut, subOut) = out.listFiles()!!.filter { it.extension == "jar" }
                .partition { it.readBytes().contentEquals(lib.readBytes()) }
        assertEquals(1, libOut.size)
        // subOut comes first, so LogUser is loaded from the rewritten jar while DieLog still comes
        // from the class folders.
        runLogUser(subOut + folders)
    }

    @Test
    fun disabledPassesInputsOnUnchanged() {
        val project = applyLogDie()
        // This is set after apply, and the transform still sees the change.
        project.extensions.getByType(LogDieExtension::class.java).enableLogDie = false
        val out = tmp.newFolder()
        val sub = jar()
        runTransform(project.logDieTransform(), out, listOf(Input(classes(logUserPath), Scope.PROJECT), Input(sub, Scope.SUB_PROJECTS)))

        // When disabled there is no DieLog, and both the class and the jar come out byte for byte
        // as they went in.
        assertTrue(outputs(out, "DieLog.class").isEmpty())
        assertArrayEquals(logUser, outputs(out, "LogUser.class").single().readBytes())
        assertArrayEquals(sub.readBytes(), out.walk().single { it.extension == "jar" }.readBytes())
    }

    @Test
    fun logDetailPrintsEachRedirectedCall() {
        val project = applyLogDie()
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush makes each println reach the buffer, and stdout is restored in finally even if
        // the transform throws.
        System.setOut(PrintStream(printed, true))
        try {
            runTransform(project.logDieTransform(), tmp.newFolder(), listOf(Input(classes(logUserPath), Scope.PROJECT)))
            // logDetail defaults to false, so the first run prints nothing.
            assertFalse(printed.toString().contains("logDie: "))
            project.extensions.getByType(LogDieExtension::class.java).logDetail = true
            runTransform(project.logDieTransform(), tmp.newFolder(), listOf(Input(classes(logUserPath), Scope.PROJECT)))
        } finally {
            System.setOut(stdout)
        }
        val lines = printed.toString().lines().filter { it.startsWith("logDie: ") }
        // There are fifteen lines, one per redirected call in LogUser.run with Log.v first, and
        // Log.isLoggable prints none.
        assertEquals(15, lines.size)
        assertEquals("logDie: com/ralvalor/logdie/LogUser run calls Log.v", lines[0])
    }

    @Test
    fun eachRunEmitsDieLog() {
        // One transform object writes to two output folders, and DieLog must appear in each one,
        // not only after the first run.
        val transform = applyLogDie().logDieTransform()
        val inputs = listOf(Input(classes(logUserPath), Scope.PROJECT))
        listOf(tmp.newFolder(), tmp.newFolder()).forEach { out ->
            runTransform(transform, out, inputs)
            assertEquals(1, outputs(out, "DieLog.class").size)
        }
    }

    @Test
    fun removedInputsLeaveNoOutput() {
        val project = applyLogDie()
        val out = tmp.newFolder()
        val classes = classes(logUserPath, "Removed.class")
        runTransform(project.logDieTransform(), out, listOf(Input(classes, Scope.PROJECT), Input(jar(), Scope.SUB_PROJECTS)))
        File(classes, "Removed.class").delete()
        // A second full run with Removed.class deleted and the jar dropped must leave neither of
        // them in the output.
        runTransform(project.logDieTransform(), out, listOf(Input(classes, Scope.PROJECT)))
        assertTrue(outputs(out, "Removed.class").isEmpty())
        assertTrue(out.walk().none { it.extension == "jar" })

        // With logdie disabled, an incremental run copies the class folder as it is now.
        project.extensions.getByType(LogDieExtension::class.java).enableLogDie = false
        File(classes, "Removed.class").writeBytes(logUser)
        // This full run puts Removed.class back in the output so the incremental run below has
        // something to delete.
        runTransform(project.logDieTransform(), out, listOf(Input(classes, Scope.PROJECT)))
        File(classes, "Removed.class").delete()
        // The REMOVED entry in changedFiles is the only thing that tells the run to delete the old
        // output.
        runTransform(project.logDieTransform(), out, listOf(Input(classes, Scope.PROJECT,
                changedFiles = mapOf(File(classes, "Removed.class") to Status.REMOVED))), incremental = true)
        assertTrue(outputs(out, "Removed.class").isEmpty())
    }

    @Test
    fun incrementalBuildRewritesOnlyWhatChanged() {
        val transform = applyLogDie().logDieTransform()
        val out = tmp.newFolder()
        val classes = classes("Kept.class", "Removed.class")
        val sub = jar()
        runTransform(transform, out, listOf(Input(classes, Scope.PROJECT), Input(sub, Scope.SUB_PROJECTS)))
        // Overwrites Kept's output so the test can tell whether the incremental run touched it.
        outputs(out, "Kept.class").single().writeText("previous run")
        File(classes, "Removed.class").delete()
        sub.delete()
        File(classes, "Added.class").writeBytes(logUser)
        // The folder's own status stays NOTCHANGED; only these per-file statuses describe the
        // change.
        val changed = mapOf(File(classes, "Kept.class") to Status.NOTCHANGED,
                File(classes, "Removed.class") to Status.REMOVED, File(classes, "Added.class") to Status.ADDED)

        runTransform(transform, out, listOf(Input(classes, Scope.PROJECT, changedFiles = changed),
                Input(sub, Scope.SUB_PROJECTS, Status.REMOVED)), incremental = true)
        // A NOTCHANGED file keeps its previous output as it was.
        assertEquals("previous run", outputs(out, "Kept.class").single().readText())
        assertTrue(outputs(out, "Removed.class").isEmpty())
        // Added.class was rewritten, so its bytes differ from LogUser's.
        assertNotEquals(logUser.toList(), outputs(out, "Added.class").single().readBytes().toList())
        assertTrue(out.walk().none { it.extension == "jar" })
    }
}
