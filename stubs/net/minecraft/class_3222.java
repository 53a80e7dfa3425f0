// Stand-in for Minecraft's ServerPlayer.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
	public final String name;
	/**
	 * Exists only in this stub: a text record of each message sent.
	 */
	public final List<String> received = new ArrayList<>();
	private final MinecraftServer server;

	public class_3222(MinecraftServer server, String name) {
		this.server = server;
		this.name = name;
	}

	/** getServer */
	public MinecraftServer method_5682() {
		return server;
	}
}
