/*
 * Rewrites a class's bytecode with ASM so that its static calls to android.util.Log's logging
 * methods go to DieLog instead. A ClassVisitor wraps every method's visitor and swaps the owner of
 * matching INVOKESTATIC instructions, passing every other instruction through untouched. The
 * logDebug flag is shared singleton state, set through setLogDebug before killLog runs, and
 * decides whether each redirect is printed.
 */
package com.ralvalor.logdie.asm

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

object LogKillerHelper {
    private var logDebug = false

    fun setLogDebug(logDebug: Boolean) {
        this.logDebug = logDebug
    }

    /**
     * Returns the class with each static call to an android.util.Log logging method sent to the
     * method of the same name and descriptor in DieLog. Nothing else changes.
     */
    fun killLog(classBytes: ByteArray) : ByteArray {
        val reader = ClassReader(classBytes)
        // Flags are 0, so no frames or max stack are recomputed; a redirected call keeps its
        // descriptor, so the operand stack is the same before and after it.
        val writer = ClassWriter(reader, 0)
        reader.accept(object : ClassVisitor(Opcodes.ASM9, writer) {
            override fun visitMethod(access: Int, methodName: String, methodDescriptor: String,
                                     signature: String?, exceptions: Array<String>?) : MethodVisitor {
                val mv = super.visitMethod(access, methodName, methodDescriptor, signature, exceptions)
                return object : MethodVisitor(Opcodes.ASM9, mv) {
                    override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String,
                                                 isInterface: Boolean) {
                        // Matching is on name plus descriptor, e.g. "w" +
                        // "(Ljava/lang/String;Ljava/lang/Throwable;)I"; Log.isLoggable is not in
                        // the list and keeps its owner.
                        if (opcode == Opcodes.INVOKESTATIC && owner == "android/util/Log"
                                && (name + descriptor) in FakeLogClassGenerator.LOG_METHODS) {
                            if (logDebug) {
                                println("logDie: ${reader.className} $methodName calls Log.$name")
                            }
                            super.visitMethodInsn(opcode, FakeLogClassGenerator.DIE_LOG, name, descriptor, false)
                        } else {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        }
                    }
                }
            }
        }, 0)
        return writer.toByteArray()
    }
}
