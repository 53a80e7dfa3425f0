// Stand-in for Minecraft's CompoundTag, over adventure-nbt; toString() is SNBT.
package net.minecraft;

import java.io.*;
import java.util.Set;

import net.kyori.adventure.nbt.*;

public class class_2487 {
	protected CompoundBinaryTag tag = CompoundBinaryTag.empty();

	/** getAllKeys */
	public Set<String> method_10541() {
		return tag.keySet();
	}

	/** get */
	public BinaryTag method_10580(String key) {
		return tag.get(key);
	}

	/** put */
	public void method_10566(String key, BinaryTag value) {
		// Returns nothing, unlike Minecraft's put, which returns the key's previous value.
		tag = tag.put(key, value);
	}

	/** putLong */
	public void method_10544(String key, long value) {
		tag = tag.putLong(key, value);
	}

	/** getLong */
	public long method_10537(String key) {
		return tag.getLong(key);
	}

	@Override
	public String toString() {
		try {
			return TagStringIO.get().asString(tag);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
