// Stand-in for a dedicated server with Fabric Loader: the mixin step, the main entrypoints, 20 ticks a
// second on a server thread, and console commands run on it.
package standin;

import java.io.*;
import java.util.UUID;
import java.util.concurrent.*;

import com.google.gson.JsonElement;

import dev.architectury.event.Event;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.ftb.mods.ftbquests.quest.*;
import dev.ftb.mods.ftbteams.api.event.PlayerLoggedInAfterTeamEvent;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class StandinServer {
	private static final MinecraftServer SERVER = new MinecraftServer();

	public static void main(String[] args) throws Exception {
		// First, so that each class a mixin targets loads transformed.
		MixinStep.run();
		for (JsonElement entrypoint : MixinStep.modJson().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
			((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
		}
		ServerQuestFile.INSTANCE = new ServerQuestFile();
		ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
		thread.execute(() -> fire(LifecycleEvent.SERVER_STARTED));
		// Ticks every 50 ms, which gives 20 ticks a second on the one scheduled thread.
		thread.scheduleAtFixedRate(SERVER::tick, 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			// A command is keyed by its first word and its word count, e.g. "join alice red"
			// becomes "join3"; it runs on the tick thread.
			SERVER.execute(() -> run(words, words[0] + words.length));
		}
	}

	private static void run(String[] words, String command) {
		// Joining the two words before matching checks that both are made of digits only.
		if (command.equals("progress4") && (words[2] + words[3]).matches("\\d+")) {
			team(words[1]).setProgress(Long.parseLong(words[2]), Long.parseLong(words[3]));
		} else if (command.equals("join3")) {
			class_3222 player = new class_3222(SERVER, words[1]);
			team(words[2]).getOnlineMembers().add(player);
			ServerQuestFile.INSTANCE.playerLoggedIn(new PlayerLoggedInAfterTeamEvent(player));
		} else if (command.equals("stop1")) {
			fire(LifecycleEvent.SERVER_STOPPING);
			fire(LifecycleEvent.SERVER_STOPPED);
			System.exit(0);
		} else {
			System.out.println("Commands: progress <team> <task> <value>, join <player> <team>, stop");
		}
	}

	private static TeamData team(String name) {
		return ServerQuestFile.INSTANCE.getOrCreateTeamData(UUID.nameUUIDFromBytes(name.getBytes()));
	}

	private static void fire(Event<LifecycleEvent.ServerState> event) {
		event.forEach(listener -> listener.stateChanged(SERVER));
	}
}
