package cyreria.cobblemon_quests;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cyreria.cobblemon_quests.config.CobblemonQuestsConfig;
import cyreria.cobblemon_quests.storage.QuestMongoSync;
import dev.architectury.event.events.common.LifecycleEvent;
import net.fabricmc.api.ModInitializer;

/** The mod's entry point, named in {@code fabric.mod.json}. */
public class CobblemonQuests implements ModInitializer {
	/** Named after the mod id. */
	public static final Logger LOGGER = LogManager.getLogger("cobblemon_quests");

	/** Loads the config and hooks MongoDB sync into the server's lifecycle. */
	@Override
	public void onInitialize() {
		CobblemonQuestsConfig.load();
		QuestMongoSync.init();
		LifecycleEvent.SERVER_STARTED.register(QuestMongoSync::onServerStarted);
		// QuestMongoSync flushes on stopping itself; shutdown comes after.
		LifecycleEvent.SERVER_STOPPED.register(server -> QuestMongoSync.shutdown());
	}
}
