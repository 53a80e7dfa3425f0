/*
 * Gives each FTB Quests TeamData a last-modified stamp in milliseconds and keeps it in step with
 * the team's saved form. When markDirty runs outside QuestMongoSync's applying phase, the stamp
 * becomes the current time and the team id is queued for MongoDB. serializeNBT adds the stamp to
 * the compound it returns, and deserializeNBT reads it back, so the stamp travels with the SNBT
 * that is stored and loaded. The getter and setter implement LastModifiedHolder, which lets
 * QuestMongoSync and the tests read and set the stamp.
 */
package cyreria.cobblemon_quests.mixin;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import cyreria.cobblemon_quests.storage.QuestMongoSync;
import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbquests.quest.TeamData;

/** Stamps a team when it changes, queues it for MongoDB, and saves the stamp with it. */
@Mixin(TeamData.class)
public abstract class TeamDataMixin implements QuestMongoSync.LastModifiedHolder {
	/**
	 * Starts at 0 for a team created without markDirty, so such a team counts as older than any
	 * stamped copy.
	 */
	@Unique
	private long cobblemonQuests$lastModified;

	@Shadow
	public abstract UUID getTeamId();

	@Override
	public long cobblemonQuests$getLastModified() {
		return cobblemonQuests$lastModified;
	}

	@Override
	public void cobblemonQuests$setLastModified(long lastModified) {
		cobblemonQuests$lastModified = lastModified;
	}

	@Inject(method = "markDirty", at = @At("HEAD"))
	private void cobblemonQuests$markDirty(CallbackInfo ci) {
		// Data applied from MongoDB is no local change: it keeps the stored stamp.
		if (!QuestMongoSync.isApplying()) {
			cobblemonQuests$lastModified = System.currentTimeMillis();
			QuestMongoSync.markDirty(getTeamId());
		}
	}

	@Inject(method = "serializeNBT", at = @At("RETURN"))
	private void cobblemonQuests$serializeNBT(CallbackInfoReturnable<SNBTCompoundTag> cir) {
		// Added at RETURN, after TeamData has written its own keys, so the stamp sits in the same
		// compound that is sent to MongoDB, e.g.
		// "{progress:{1:5L},cobblemon_quests_last_modified:<stamp>L}".
		cir.getReturnValue().method_10544(QuestMongoSync.LAST_MODIFIED_KEY, cobblemonQuests$lastModified);
	}

	@Inject(method = "deserializeNBT", at = @At("RETURN"))
	private void cobblemonQuests$deserializeNBT(SNBTCompoundTag nbt, CallbackInfo ci) {
		// Overwrites the held stamp, so a team that loads another team's data also takes that
		// data's stamp.
		cobblemonQuests$lastModified = nbt.method_10537(QuestMongoSync.LAST_MODIFIED_KEY);
	}
}
