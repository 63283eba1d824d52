/*
 * The test JVM's system class loader (-Djava.system.class.loader). The stand-in runs no mixin
 * runtime, but three paths of the mod cast the server, a player or a falling block to a mixin
 * accessor or call a mixin invoker. This loader applies just those: for every @Accessor/@Invoker
 * interface listed in velnelia.mixins.json it makes the target class implement the interface with
 * the accessor methods, and points static invokers at a constructor bridge in the target. It loads
 * the stand-in's and the mod's classes itself (so targets can be changed) and leaves the rest to
 * its parent.
 */
package com.velnelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinAccessorLoader extends ClassLoader {
    /**
     * Classes under these prefixes are defined here rather than by the parent, so mod, game and
     * library classes resolve one another through this loader; a class left to the parent cannot
     * see the ones defined here.
     */
    private static final List<String> OWN = List.of("com.velnelia.", "net.minecraft.", "com.mojang.",
            "net.neoforged.neoforge.", "net.neoforged.fml.", "net.neoforged.api.", "io.redspace.",
            "software.bernie.", "top.theillusivec4.");

    /** One accessor or invoker method of a mixin interface. */
    private record Member(String mixin, MethodNode method, String target, boolean invoker) {}

    /** Accessor members by the internal name of the class they reach into. */
    private Map<String, List<Member>> byTarget;
    /**
     * One ProtectionDomain per directory or jar, so classes from the same root share one code
     * source.
     */
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    static {
        // Must run in this class's static initializer; it makes getClassLoadingLock hand out a
        // lock per class name, so different classes load in parallel.
        registerAsParallelCapable();
    }

    public MixinAccessorLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // This loader's own class is already defined by the parent; defining it again would make a
        // second, distinct class of the same name.
        if (name.equals(getClass().getName()) || OWN.stream().noneMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            // Checked under the name's lock because defining the same name twice in one loader
            // throws a LinkageError.
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = getParent().getResource(path);
                // Names under the prefixes that the parent has no class file for go to the normal
                // delegation, which reports ClassNotFoundException if nobody defines them.
                if (url == null) return super.loadClass(name, resolve);
                byte[] bytes = transform(name.replace('.', '/'), bytes(name.replace('.', '/')));
                // With a real code source, getProtectionDomain().getCodeSource() answers for these
                // classes too, which StandInStart.root relies on to find each mod file.
                loaded = defineClass(name, bytes, 0, bytes.length, domain(url, path));
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    /** The code source of a class is the directory or jar its file was found in, as for the parent. */
    private ProtectionDomain domain(URL url, String path) {
        String spec = url.toString();
        // "jar:file:/x/lib.jar!/com/a/B.class" gives root "file:/x/lib.jar";
        // "file:/x/classes/com/a/B.class" minus the path "com/a/B.class" gives "file:/x/classes/".
        String root = spec.startsWith("jar:") ? spec.substring(4, spec.indexOf("!/")) : spec.substring(0, spec.length() - path.length());
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(r), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private byte[] bytes(String internalName) {
        try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
            // Null means the parent has no such class file; readMixin then skips that entry.
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Built once on the first transform and shared after; mixin classes are read as raw bytes from
     * the parent, not through loadClass, so building the table never loops back into transform.
     */
    private synchronized Map<String, List<Member>> members() {
        if (byTarget != null) return byTarget;
        byTarget = new HashMap<>();
        try (InputStream in = getParent().getResourceAsStream("velnelia.mixins.json")) {
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = config.get("package").getAsString().replace('.', '/');
            // The client list is read too, since accessor interfaces may be listed there.
            for (String list : List.of("mixins", "client")) {
                for (JsonElement entry : config.getAsJsonArray(list)) {
                    readMixin(pkg + "/" + entry.getAsString().replace('.', '/'));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return byTarget;
    }

    private void readMixin(String internalName) {
        byte[] bytes = bytes(internalName);
        if (bytes == null) return;
        ClassNode mixin = new ClassNode();
        new ClassReader(bytes).accept(mixin, ClassReader.SKIP_CODE);
        AnnotationNode annotation = annotation(mixin.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        // Only interface mixins are considered, since accessors and invokers live in interfaces;
        // class mixins are left alone.
        if ((mixin.access & Opcodes.ACC_INTERFACE) == 0 || annotation == null) return;
        String target = null;
        // AnnotationNode.values alternates attribute names and values; only the first type in
        // @Mixin's value array is taken as the target.
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals("value")) {
                target = ((Type) ((List<?>) annotation.values.get(i + 1)).getFirst()).getInternalName();
            }
        }
        if (target == null) return;
        for (MethodNode method : mixin.methods) {
            // @Accessor and @Invoker are runtime-visible, so they are read from
            // visibleAnnotations, not the invisible list @Mixin sits in.
            AnnotationNode accessor = annotation(method.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
            AnnotationNode invoker = annotation(method.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Invoker;");
            AnnotationNode found = accessor != null ? accessor : invoker;
            if (found == null) continue;
            // Index 1 is the value of the annotation's first attribute, read as the name of the
            // field or method the member reaches.
            String reached = (String) found.values.get(1);
            // Each member is filed twice: under the target, where it becomes a getter or bridge,
            // and under the mixin itself with the target class as its target, so the mixin's
            // static invoker can be pointed at that bridge.
            byTarget.computeIfAbsent(target, k -> new ArrayList<>())
                    .add(new Member(internalName, method, reached, invoker != null));
            byTarget.computeIfAbsent(internalName, k -> new ArrayList<>())
                    .add(new Member(internalName, method, target, invoker != null));
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations == null) return null;
        return annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private byte[] transform(String internalName, byte[] bytes) {
        List<Member> members = members().get(internalName);
        if (members == null) return bytes;
        ClassNode node = new ClassNode();
        // Read in full, frames included, because the class is written back with its original code.
        new ClassReader(bytes).accept(node, 0);
        for (Member member : members) {
            // A member filed under the mixin's own name rewrites the mixin; one filed under a
            // target adds code to that target.
            if (member.mixin.equals(internalName)) bridgeStaticInvoker(node, member);
            else addToTarget(node, member);
        }
        // The added code is straight-line, so the existing frames stay valid and none are computed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** The target implements the mixin interface: field getters, or a static constructor bridge. */
    private static void addToTarget(ClassNode target, Member member) {
        // Added once even when several members of one mixin reach the same class.
        if (!target.interfaces.contains(member.mixin)) target.interfaces.add(member.mixin);
        Type type = Type.getMethodType(member.method.desc);
        if (member.invoker) {
            // "<init>" invoker: public static bridge named like the invoker, creating the target.
            MethodNode bridge = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                    member.method.name, member.method.desc, null, null);
            bridge.instructions.add(new TypeInsnNode(Opcodes.NEW, target.name));
            bridge.instructions.add(new InsnNode(Opcodes.DUP));
            // Arguments start at slot 0 because the bridge is static and has no this.
            loadArguments(bridge, type, 0);
            // The constructor takes the invoker's argument types and returns void: an invoker
            // "(IZ)LT;" calls "<init>" with "(IZ)V".
            bridge.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target.name, "<init>",
                    Type.getMethodDescriptor(Type.VOID_TYPE, type.getArgumentTypes()), false));
            bridge.instructions.add(new InsnNode(Opcodes.ARETURN));
            target.methods.add(bridge);
            return;
        }
        FieldNode field = target.fields.stream().filter(f -> f.name.equals(member.target)).findFirst()
                .orElseThrow(() -> new IllegalStateException(target.name + " has no field " + member.target));
        MethodNode getter = new MethodNode(Opcodes.ACC_PUBLIC, member.method.name, member.method.desc, null, null);
        getter.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // The getter is added inside the target class, so it can read private fields.
        getter.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, target.name, field.name, field.desc));
        // getOpcode picks the return matching the type: IRETURN for int or boolean, DRETURN for
        // double, ARETURN for objects.
        getter.instructions.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
        target.methods.add(getter);
    }

    /** The mixin interface's static invoker calls the bridge added to its target. */
    private static void bridgeStaticInvoker(ClassNode mixin, Member member) {
        // Accessors need nothing in the interface itself; only invokers are rewritten.
        if (!member.invoker) return;
        MethodNode method = mixin.methods.stream().filter(m -> m.name.equals(member.method.name)
                && m.desc.equals(member.method.desc)).findFirst().orElseThrow();
        method.instructions.clear();
        method.tryCatchBlocks.clear();
        // The old handlers and local variable table refer to labels of the removed instructions,
        // so they go with them.
        method.localVariables = null;
        Type type = Type.getMethodType(method.desc);
        loadArguments(method, type, 0);
        // Calls the static bridge of the same name and descriptor on the target class, which is
        // not an interface.
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, member.target, method.name, method.desc, false));
        method.instructions.add(new InsnNode(Opcodes.ARETURN));
    }

    private static void loadArguments(MethodNode method, Type type, int firstSlot) {
        int slot = firstSlot;
        for (Type argument : type.getArgumentTypes()) {
            method.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            // long and double take two slots: for "(DI)" the double loads from slot 0 and the int
            // from slot 2.
            slot += argument.getSize();
        }
    }
}
