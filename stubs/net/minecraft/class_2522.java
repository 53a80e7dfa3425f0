// Stand-in for Minecraft's TagParser.
package net.minecraft;

import java.io.IOException;

import net.kyori.adventure.nbt.TagStringIO;

public class class_2522 {
	/** parseTag */
	public static class_2487 method_10718(String snbt) throws IOException {
		// Throws IOException on bad input, where Minecraft's parser throws CommandSyntaxException.
		class_2487 compound = new class_2487();
		compound.tag = TagStringIO.get().asCompound(snbt);
		return compound;
	}
}
