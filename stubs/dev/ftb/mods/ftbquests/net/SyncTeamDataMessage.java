// Stand-in for FTB Quests' SyncTeamDataMessage.
package dev.ftb.mods.ftbquests.net;

import dev.ftb.mods.ftbquests.quest.TeamData;

public record SyncTeamDataMessage(TeamData teamData) {
	@Override
	public String toString() {
		return "SyncTeamDataMessage" + teamData.serializeNBT();
	}
}
