// Stand-in for Minecraft's server.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import dev.architectury.event.events.common.TickEvent;

public class MinecraftServer {
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public void execute(Runnable task) {
		tasks.add(task);
	}

	/**
	 * A tick here runs only the queued tasks and then the post-tick listeners; no world is ticked.
	 */
	public void tick() {
		for (Runnable task; (task = tasks.poll()) != null;) {
			task.run();
		}
		TickEvent.SERVER_POST.forEach(listener -> listener.tick(this));
	}
}
