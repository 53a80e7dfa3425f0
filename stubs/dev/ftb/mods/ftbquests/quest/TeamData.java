// Stand-in for FTB Quests' TeamData: task progress and online members; no save file or cache here.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.minecraft.class_3222;

public class TeamData {
	private final UUID teamId;
	private CompoundBinaryTag progress = CompoundBinaryTag.empty();
	private final Collection<class_3222> onlineMembers = new ArrayList<>();

	public TeamData(UUID teamId) {
		this.teamId = teamId;
	}

	public UUID getTeamId() {
		return teamId;
	}

	public Collection<class_3222> getOnlineMembers() {
		return onlineMembers;
	}

	public void setProgress(long task, long value) {
		progress = progress.putLong(Long.toString(task), value);
		markDirty();
	}

	/**
	 * Empty here; in FTB Quests this marks the data for saving.
	 */
	public void markDirty() {
	}

	public void clearCachedProgress() {
	}

	public SNBTCompoundTag serializeNBT() {
		SNBTCompoundTag nbt = new SNBTCompoundTag();
		nbt.method_10566("progress", progress);
		return nbt;
	}

	public void deserializeNBT(SNBTCompoundTag nbt) {
		progress = nbt.method_10580("progress") instanceof CompoundBinaryTag tasks ? tasks : CompoundBinaryTag.empty();
	}
}
