// Stand-in for NeoForge's loader: the game layer's class loader. It starts Mixin with the configs
// that neoforge.mods.toml lists and defines net.minecraft.* and com.fenraren.* itself, woven by Mixin.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

public class GameLayer extends ClassLoader {
    private static final ClassLoader HOST = GameLayer.class.getClassLoader();
    private static volatile IMixinTransformer transformer;

    static {
        try {
            MixinBootstrap.init();
            for (URL toml : Collections.list(HOST.getResources("META-INF/neoforge.mods.toml"))) {
                String table = "";
                try (InputStream in = toml.openStream()) {
                    for (String line : new String(in.readAllBytes()).split("\n")) {
                        line = line.strip();
                        if (line.startsWith("[")) {
                            table = line;
                        } else if (table.equals("[[mixins]]") && line.startsWith("config")) {
                            // NeoForge reads neoforge.mods.toml with a full TOML parser, but this
                            // stub only scans it line by line. Inside a [[mixins]] table, any line
                            // starting with "config" is taken as a config name, and the name is
                            // the text between the line's first and last double quote.
                            // Single-quoted values and values written differently from config =
                            // "name" are therefore not read as NeoForge reads them.
                            Mixins.addConfiguration(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                        }
                    }
                }
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (IOException | ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public GameLayer() {
        super(HOST);
    }

    /** From the host's class path; null when there is none. */
    private static byte[] classBytes(String name) {
        try (InputStream in = HOST.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("net.minecraft.") && !name.startsWith("com.fenraren.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            byte[] bytes = classBytes(name);
            // With no class file, Mixin may generate it (a mixin's nested class).
            bytes = bytes == null
                    ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                    : transformer.transformClassBytes(name, name, bytes);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** The Mixin and global property service, named in META-INF/services. */
    public static class Service extends MixinServiceAbstract
            implements IGlobalPropertyService, IClassProvider, IClassBytecodeProvider {
        private static final Map<IPropertyKey, Object> PROPERTIES = new ConcurrentHashMap<>();

        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory factory) {
                transformer = factory.createTransformer();
            }
            super.offer(internal);
        }

        /** Mixin's default logger prints nothing, which would hide a mixin that fails. */
        @Override
        protected ILogger createLogger(String name) {
            return new LoggerAdapterConsole(name);
        }

        public String getName() { return "FenraRen stand-in loader"; }
        public boolean isValid() { return true; }
        public Collection<String> getPlatformAgents() { return List.of(ClientSide.class.getName()); }
        public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        public InputStream getResourceAsStream(String name) { return HOST.getResourceAsStream(name); }
        public IClassProvider getClassProvider() { return this; }
        public IClassBytecodeProvider getBytecodeProvider() { return this; }
        public ITransformerProvider getTransformerProvider() { return null; }
        public IClassTracker getClassTracker() { return null; }
        public IMixinAuditTrail getAuditTrail() { return null; }

        public URL[] getClassPath() { return new URL[0]; }
        public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
        public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }
        public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true, 0); }
        public ClassNode getClassNode(String name, boolean run) throws ClassNotFoundException { return getClassNode(name, run, 0); }

        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, HOST);
        }

        public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException {
            byte[] bytes = classBytes(name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, flags);
            return node;
        }

        public IPropertyKey resolveKey(String name) { return new Key(name); }
        public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
        public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }

        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) PROPERTIES.getOrDefault(key, defaultValue);
        }

        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = PROPERTIES.get(key);
            return value == null ? defaultValue : value.toString();
        }
    }

    private record Key(String name) implements IPropertyKey {
    }

    /** Tells Mixin the side: the mixins under "client" apply on CLIENT alone. */
    public static class ClientSide extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        public void init() { }
        public String getSideName() { return "CLIENT"; }
        public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    }
}
