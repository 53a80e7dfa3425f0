// Stand-in for Fabric Loader's mixin step: a sponge-mixin service over the application class loader, and
// an agent's transformer that applies the mixins that fabric.mod.json names.
package standin;

import java.io.*;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.*;

import com.google.gson.*;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

public class MixinStep extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
	private static final ClassLoader LOADER = ClassLoader.getSystemClassLoader();
	private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
	private static IMixinTransformerFactory factory;

	record Key(String name) implements IPropertyKey {
	}

	public static JsonObject modJson() throws IOException {
		try (InputStream in = LOADER.getResourceAsStream("fabric.mod.json")) {
			return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
		}
	}

	/** Applies the mixins to the classes loaded from now on. */
	public static synchronized void run() throws Exception {
		// A later call returns at once, so the agent transformer is installed only once.
		if (factory != null) {
			return;
		}
		System.setProperty("mixin.service", MixinStep.class.getName());
		MixinBootstrap.init();
		for (JsonElement config : modJson().getAsJsonArray("mixins")) {
			Mixins.addConfiguration(config.getAsString());
		}
		// gotoPhase is not public, so it is called through reflection; moving through INIT to
		// DEFAULT lets Mixin select the added configurations.
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		// factory is set by offer() when Mixin hands over its transformer factory during the steps
		// above.
		IMixinTransformer transformer = factory.createTransformer();
		ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String name, Class<?> old, ProtectionDomain domain, byte[] bytes) {
				// Only classes from the system class loader are transformed, and none of Mixin's
				// own classes; returning null leaves a class unchanged. Classes already loaded
				// before this point are not transformed.
				boolean ours = loader == LOADER && !name.startsWith("org/spongepowered/");
				return ours ? transformer.transformClassBytes(name, name.replace('/', '.'), bytes) : null;
			}
		});
	}

	public void offer(IMixinInternal internal) {
		if (internal instanceof IMixinTransformerFactory offered) {
			factory = offered;
		}
		super.offer(internal);
	}

	/**
	 * runTransformers is ignored, and the class file is always read as it is on disk, unlike
	 * Fabric's own service.
	 */
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
			ClassNode node = new ClassNode();
			new ClassReader(in).accept(node, readerFlags);
			return node;
		}
	}

	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }
	public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }
	public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
	public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("stand-in"); }
	public String getName() { return "stand-in"; }
	public boolean isValid() { return true; }
	public IClassProvider getClassProvider() { return this; }
	public IClassBytecodeProvider getBytecodeProvider() { return this; }
	public URL[] getClassPath() { return new URL[0]; }
	public Collection<String> getPlatformAgents() { return List.of(); }
	public ITransformerProvider getTransformerProvider() { return null; }
	public IClassTracker getClassTracker() { return null; }
	public IMixinAuditTrail getAuditTrail() { return null; }
	public IPropertyKey resolveKey(String name) { return new Key(name); }
	public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) PROPERTIES.getOrDefault(key, defaultValue); }
	public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
	public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(getProperty(key), defaultValue); }
}
