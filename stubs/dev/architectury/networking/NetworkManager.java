// Stand-in for Architectury's NetworkManager: what is sent is kept on the player and printed.
package dev.architectury.networking;

import net.minecraft.class_3222;

public class NetworkManager {
	public static void sendToPlayer(class_3222 player, Object message) {
		String text = message.toString();
		player.received.add(text);
		System.out.println(player.name + " <- " + text);
	}

	public static void sendToPlayers(Iterable<class_3222> players, Object message) {
		players.forEach(player -> sendToPlayer(player, message));
	}
}
