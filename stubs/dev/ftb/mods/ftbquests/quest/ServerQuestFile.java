// Stand-in for FTB Quests' ServerQuestFile.
package dev.ftb.mods.ftbquests.quest;

import java.util.*;

import dev.architectury.networking.NetworkManager;
import dev.ftb.mods.ftbquests.net.SyncTeamDataMessage;
import dev.ftb.mods.ftbteams.api.event.PlayerLoggedInAfterTeamEvent;
import net.minecraft.class_3222;

public class ServerQuestFile {
	public static ServerQuestFile INSTANCE;

	private final Map<UUID, TeamData> teams = new HashMap<>();

	/** Created on first use, without markDirty. */
	public TeamData getOrCreateTeamData(UUID teamId) {
		return teams.computeIfAbsent(teamId, TeamData::new);
	}

	public TeamData getNullableTeamData(UUID teamId) {
		return teams.get(teamId);
	}

	public Optional<TeamData> getTeamData(class_3222 player) {
		return teams.values().stream().filter(team -> team.getOnlineMembers().contains(player)).findFirst();
	}

	/**
	 * Sends only the team data message; FTB Quests' login flow sends more.
	 */
	public void playerLoggedIn(PlayerLoggedInAfterTeamEvent event) {
		class_3222 player = event.getPlayer();
		getTeamData(player).ifPresent(team -> NetworkManager.sendToPlayer(player, new SyncTeamDataMessage(team)));
	}
}
