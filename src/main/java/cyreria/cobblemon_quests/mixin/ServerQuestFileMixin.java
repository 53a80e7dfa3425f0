package cyreria.cobblemon_quests.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import cyreria.cobblemon_quests.storage.QuestMongoSync;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbteams.api.event.PlayerLoggedInAfterTeamEvent;

/** Holds FTB Quests' login flow back until the player's team is pulled from MongoDB. */
@Mixin(ServerQuestFile.class)
public abstract class ServerQuestFileMixin {
	@Unique
	private boolean cobblemonQuests$afterSync;

	@Inject(method = "playerLoggedIn", at = @At("HEAD"), cancellable = true)
	private void cobblemonQuests$playerLoggedIn(PlayerLoggedInAfterTeamEvent event, CallbackInfo ci) {
		// The flag lets the flow through once, from afterSync.
		if (!cobblemonQuests$afterSync) {
			ci.cancel();
			QuestMongoSync.onPlayerJoin(event.getPlayer(), () -> {
				cobblemonQuests$afterSync = true;
				try {
					((ServerQuestFile) (Object) this).playerLoggedIn(event);
				} finally {
					cobblemonQuests$afterSync = false;
				}
			});
		}
	}
}
