/*
 * Java agent that rewrites the client packet listener's handleResourcePackPush. Right after its
 * call to PacketUtils.ensureRunningOnSameThread, the rewritten method calls an added private
 * static bridge and returns early when the bridge yields true. The bridge reaches
 * LoadedPack.handle reflectively through the system class loader and returns false on any
 * Throwable. The transformer makes two passes: first a scan for an existing method with the
 * bridge's name, then the rewrite. It adds the bridge and returns new bytes only when exactly one
 * call site was patched.
 */
package com.dorrovex.preload;

import com.dorrovex.preload.internal.asm.ClassReader;
import com.dorrovex.preload.internal.asm.ClassVisitor;
import com.dorrovex.preload.internal.asm.ClassWriter;
import com.dorrovex.preload.internal.asm.Label;
import com.dorrovex.preload.internal.asm.MethodVisitor;
import com.dorrovex.preload.internal.asm.Opcodes;
import com.dorrovex.preload.internal.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public final class PackAgent {
    /**
     * Internal name of the only class this transformer changes.
     */
    private static final String CLIENT = "net/minecraft/client/multiplayer/ClientCommonPacketListenerImpl";
    /**
     * Name of the added bridge method. If the class already declares a method with this name, the
     * class is left unchanged.
     */
    private static final String BRIDGE = "rumi$musicPreload$handle";
    /**
     * Descriptor (Object, Object) returning boolean, matching the listener and packet parameters
     * of LoadedPack.handle.
     */
    private static final String BRIDGE_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Z";

    /**
     * A non-blank agent argument becomes the spec path property and replaces any value set on the
     * command line. readSpec reads that property on each call.
     */
    public static void premain(String agentArguments, Instrumentation instrumentation) {
        if (agentArguments != null && !agentArguments.isBlank()) System.setProperty("rumi.music.pack-spec", agentArguments);
        instrumentation.addTransformer(new Transformer());
    }

    public static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] buffer) {
            // Returning null leaves every other class unchanged, per the ClassFileTransformer
            // contract.
            if (!CLIENT.equals(name)) return null;
            try {
                ClassReader reader = new ClassReader(buffer);
                boolean[] collision = new boolean[1];
                // The first pass uses SKIP_CODE and only gathers method names to detect a name
                // collision.
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
                        if (methodName.equals(BRIDGE)) collision[0] = true;
                        return null;
                    }
                }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
                if (collision[0]) return null;

                // COMPUTE_MAXS recalculates stack and locals for the added instructions. Frames
                // are not computed, so the code emits them explicitly.
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                int[] patched = new int[1];
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
                        MethodVisitor target = super.visitMethod(access, methodName, descriptor, signature, exceptions);
                        if (!methodName.equals("handleResourcePackPush")
                                || !descriptor.equals("(Lnet/minecraft/network/protocol/common/ClientboundResourcePackPushPacket;)V")) {
                            return target;
                        }
                        return new MethodVisitor(Opcodes.ASM9, target) {
                            @Override
                            public void visitMethodInsn(int opcode, String owner, String calledName, String calledDescriptor, boolean iface) {
                                // The original call is emitted first, so the injected check runs
                                // after it.
                                super.visitMethodInsn(opcode, owner, calledName, calledDescriptor, iface);
                                if (opcode != Opcodes.INVOKESTATIC
                                        || !owner.equals("net/minecraft/network/protocol/PacketUtils")
                                        || !calledName.equals("ensureRunningOnSameThread")) return;
                                // Return early when the helper reports the pack as handled; otherwise continue normally.
                                Label ordinaryPath = new Label();
                                // Pushes this (slot 0) and the packet parameter (slot 1) as the
                                // bridge's two arguments.
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, CLIENT, BRIDGE, BRIDGE_DESC, false);
                                // IFEQ jumps to the original code when the bridge returns false
                                // (0). When it returns true, execution falls into RETURN and skips
                                // the rest of the method.
                                super.visitJumpInsn(Opcodes.IFEQ, ordinaryPath);
                                super.visitInsn(Opcodes.RETURN);
                                super.visitLabel(ordinaryPath);
                                // An F_SAME frame at the jump target means the same locals with an
                                // empty stack, which is needed because frames are not computed.
                                super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                                // Counts matching call sites. Zero or more than one makes the
                                // check below discard the rewrite.
                                patched[0]++;
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        // Added in visitEnd so the bridge is written before the class closes, and
                        // only when exactly one site was patched.
                        if (patched[0] == 1) addBridge(writer);
                        super.visitEnd();
                    }
                }, 0);
                if (patched[0] != 1) return null;
                System.out.println("[Rumi] Music preload handler installed with an isolated, guarded helper.");
                return writer.toByteArray();
            } catch (Throwable ignored) {
                System.err.println("[Rumi] Music preload hook unavailable; normal server pack loading retained.");
                return null;
            }
        }
    }

    // Emits a helper that calls LoadedPack.handle through the system class loader and yields false on any failure.
    private static void addBridge(ClassWriter writer) {
        // Declared private, static and synthetic so it is callable only from inside the patched
        // class.
        MethodVisitor method = writer.visitMethod(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                BRIDGE,
                BRIDGE_DESC,
                null,
                null);
        method.visitCode();
        Label start = new Label(), handler = new Label();
        // The try range covers every instruction from start up to handler, so any Throwable,
        // including a failed cast, lands in the handler.
        method.visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
        method.visitLabel(start);
        // Loads LoadedPack by name through the system class loader rather than the game's loader.
        method.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/ClassLoader", "getSystemClassLoader",
                "()Ljava/lang/ClassLoader;", false);
        method.visitLdcInsn("com.dorrovex.preload.LoadedPack");
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/ClassLoader", "loadClass",
                "(Ljava/lang/String;)Ljava/lang/Class;", false);
        method.visitLdcInsn("handle");
        // Builds the Class[] {Object.class, Object.class} for getMethod("handle", ...).
        method.visitInsn(Opcodes.ICONST_2);
        method.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
        for (int i = 0; i < 2; i++) {
            method.visitInsn(Opcodes.DUP);
            method.visitInsn(i == 0 ? Opcodes.ICONST_0 : Opcodes.ICONST_1);
            method.visitLdcInsn(Type.getType(Object.class));
            method.visitInsn(Opcodes.AASTORE);
        }
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getMethod",
                "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);
        // Passes a null receiver because handle is static, then wraps locals 0 and 1 in an
        // Object[].
        method.visitInsn(Opcodes.ACONST_NULL);
        method.visitInsn(Opcodes.ICONST_2);
        method.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        for (int i = 0; i < 2; i++) {
            method.visitInsn(Opcodes.DUP);
            method.visitInsn(i == 0 ? Opcodes.ICONST_0 : Opcodes.ICONST_1);
            method.visitVarInsn(Opcodes.ALOAD, i);
            method.visitInsn(Opcodes.AASTORE);
        }
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke",
                "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
        // Unboxes the result. An exception thrown inside handle arrives wrapped by Method.invoke
        // and is caught by the handler.
        method.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Boolean");
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false);
        method.visitInsn(Opcodes.IRETURN);
        method.visitLabel(handler);
        // The handler's frame keeps the same locals with the Throwable on the stack. It pops it
        // and returns 0, which means false.
        method.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] { "java/lang/Throwable" });
        method.visitInsn(Opcodes.POP);
        method.visitInsn(Opcodes.ICONST_0);
        method.visitInsn(Opcodes.IRETURN);
        // Zeros are placeholders. The writer's COMPUTE_MAXS replaces them with real values.
        method.visitMaxs(0, 0);
        method.visitEnd();
    }
}
