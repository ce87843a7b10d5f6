/*
 * Builds the bytes of the DieLog class with ASM, with one public static method per LOG_METHODS
 * entry that returns 0 straight away. LogKillerHelper matches calls against the same list, so
 * every call it redirects has a target with an identical name and descriptor.
 */
package com.ralvalor.logdie.asm

import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

/**
 * Writes com.ralvalor.logdie.util.DieLog: for each Log method that LogKillerHelper redirects, a
 * public static method with the same name and descriptor that does nothing and returns 0.
 */
object FakeLogClassGenerator {
    const val DIE_LOG = "com/ralvalor/logdie/util/DieLog"
    private const val S = "Ljava/lang/String;"
    private const val T = "Ljava/lang/Throwable;"

    /** android.util.Log's logging methods, each as name + descriptor. */
    val LOG_METHODS = listOf("v", "d", "i", "w", "e", "wtf").flatMap { listOf("$it($S$S)I", "$it($S$S$T)I") } +
            listOf("w($S$T)I", "wtf($S$T)I", "println(I$S$S)I")

    fun doGenerate() : ByteArray {
        // COMPUTE_MAXS makes ASM work out stack and locals sizes, so the zeros passed to visitMaxs
        // below are ignored.
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC or Opcodes.ACC_SUPER, DIE_LOG, null, "java/lang/Object", null)
        // Each entry splits at its first '(': "println(ILjava/lang/String;Ljava/lang/String;)I"
        // gives the name println and the descriptor from '(' on.
        LOG_METHODS.forEach { method ->
            val index = method.indexOf('(')
            val mv = cw.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC,
                    method.substring(0, index), method.substring(index), null, null)
            mv.visitCode()
            // Every descriptor in the list returns I, so pushing int 0 and IRETURN fits all
            // fifteen methods.
            mv.visitInsn(Opcodes.ICONST_0)
            mv.visitInsn(Opcodes.IRETURN)
            mv.visitMaxs(0, 0)
            mv.visitEnd()
        }
        cw.visitEnd()
        return cw.toByteArray()
    }
}
