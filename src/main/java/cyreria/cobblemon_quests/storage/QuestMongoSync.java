package cyreria.cobblemon_quests.storage;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbquests.net.SyncTeamDataMessage;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import cyreria.cobblemon_quests.CobblemonQuests;
import cyreria.cobblemon_quests.config.CobblemonQuestsConfig;

public class QuestMongoSync {
	/** NBT key used to embed a last-modified timestamp into saved team data. */
	public static final String LAST_MODIFIED_KEY = "cobblemon_quests_last_modified";

	/** Ticks between batched flushes of modified teams (5 seconds). */
	private static final int FLUSH_INTERVAL_TICKS = 100;

	/** How long shutdown waits for the driver thread to finish writing. */
	private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;

	private static volatile MongoBackend backend;
	private static volatile ExecutorService executor;
	/** Set once the MongoDB backend passes its startup ping and writes may be enqueued. */
	private static volatile boolean available = false;

	private static final Set<UUID> dirtyTeams = ConcurrentHashMap.newKeySet();

	private static boolean eventsRegistered = false;
	private static boolean applying = false;
	private static int tickCounter = 0;

	/**
	 * Registers the server tick / stopping listeners once.
	 */
	public static void init() {
		registerEvents();
	}

	private static synchronized void registerEvents() {
		if (eventsRegistered) {
			return;
		}

		eventsRegistered = true;

		TickEvent.SERVER_POST.register(server -> {
			if (++tickCounter >= FLUSH_INTERVAL_TICKS) {
				tickCounter = 0;
				flushDirty();
			}
		});

		LifecycleEvent.SERVER_STOPPING.register(server -> flushDirty());
	}

	/**
	 * Creates the MongoDB client and pings the configured cluster in the background. Sync
	 * only becomes active once that first ping succeeds.
	 */
	public static synchronized void onServerStarted(MinecraftServer server) {
		if (!CobblemonQuestsConfig.useMongo) {
			return;
		}

		registerEvents();

		// One backend per session. It is replaced only after shutdown clears it.
		if (backend != null) {
			return;
		}

		try {
			MongoBackend created = new MongoBackend(CobblemonQuestsConfig.mongoUri, CobblemonQuestsConfig.mongoDbName);
			backend = created;
			// Stays false until the ping succeeds on the driver thread. Until then flushDirty
			// enqueues nothing, while markDirty still collects ids because backend is set.
			available = false;

			if (executor == null) {
				executor = Executors.newSingleThreadExecutor(runnable -> {
					Thread thread = new Thread(runnable, "CobblemonQuests-Mongo");
					// Daemon, so a stuck driver call cannot keep the JVM alive.
					thread.setDaemon(true);
					return thread;
				});
			}

			executor.execute(() -> {
				try {
					created.ping();
					// Only the backend still installed may turn sync on. One cleared by shutdown
					// during the ping leaves available alone.
					if (backend == created) {
						available = true;
					}
				} catch (Exception e) {
					CobblemonQuests.LOGGER.error("Failed to connect to MongoDB, FTB Quests sync is disabled for this session", e);
					disableBackend(created);
				}
			});
		} catch (Throwable e) {
			CobblemonQuests.LOGGER.error("Failed to create MongoDB client, FTB Quests sync is disabled for this session", e);
			backend = null;
			available = false;
		}
	}

	private static void disableBackend(MongoBackend failed) {
		// Compared by identity, so a stale ping failure cannot tear down a newer backend.
		if (backend != failed) {
			return;
		}

		available = false;
		backend = null;
		// Nothing will write these ids this session, so they are dropped.
		dirtyTeams.clear();

		try {
			failed.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Marks a team so its data is written to MongoDB. No-op when MongoDB is disabled
	 * or no backend exists.
	 */
	public static void markDirty(UUID teamId) {
		if (!CobblemonQuestsConfig.useMongo || backend == null || teamId == null) {
			return;
		}

		dirtyTeams.add(teamId);
	}

	/** True while team data from MongoDB is being applied. */
	public static boolean isApplying() {
		return applying;
	}

	/** Enqueues a write for every dirty team, stamped with its team's last-modified time. */
	private static void flushDirty() {
		// Ids are kept while unavailable and go out once the ping succeeds, or are cleared if it
		// fails.
		if (!available || dirtyTeams.isEmpty()) {
			return;
		}

		ExecutorService exec = executor;
		MongoBackend db = backend;
		ServerQuestFile file = ServerQuestFile.INSTANCE;
		if (exec == null || db == null || file == null) {
			return;
		}

		List<UUID> ids = new ArrayList<>(dirtyTeams);
		for (UUID id : ids) {
			// Removed before serializing, so a team marked again after this point stays queued for
			// the next flush. A failed serialization is not retried until the team is marked
			// again.
			dirtyTeams.remove(id);

			try {
				TeamData data = file.getNullableTeamData(id);
				if (data == null) {
					continue;
				}

				// Serialization happens on the calling thread. Only the finished string and
				// timestamp cross to the driver thread.
				String snbt = data.serializeNBT().toString();
				// Teams without the holder are stamped 0, which loses to any stored copy with a
				// positive timestamp.
				long lastModified = data instanceof LastModifiedHolder holder ? holder.cobblemonQuests$getLastModified() : 0L;
				exec.execute(() -> writeTeam(db, id, snbt, lastModified));
			} catch (Exception e) {
				CobblemonQuests.LOGGER.error("Failed to serialize team data " + id + " for MongoDB", e);
			}
		}
	}

	private static void writeTeam(MongoBackend db, UUID teamId, String snbt, long lastModified) {
		// Checked when the write runs, not when it is queued. shutdown clears available only after
		// the executor drains, so its final flush still lands.
		if (!available) {
			return;
		}

		try {
			db.writeTeam(teamId, snbt, lastModified);
		} catch (Exception e) {
			CobblemonQuests.LOGGER.error("Failed to save team data " + teamId + " to MongoDB", e);
		}
	}

	/**
	 * Pulls the newest team document for the player's team before the join flow runs.
	 * {@code afterSync} is always invoked, even when the player has no team data or
	 * MongoDB is disabled or unavailable.
	 */
	public static void onPlayerJoin(class_3222 player, Runnable afterSync) {
		// A null callback becomes a no-op, so every path can run it.
		Runnable callback = afterSync != null ? afterSync : () -> {
		};

		if (!CobblemonQuestsConfig.useMongo || player == null) {
			callback.run();
			return;
		}

		ExecutorService exec = executor;
		MongoBackend db = backend;
		MinecraftServer server = player.method_5682();
		ServerQuestFile file = ServerQuestFile.INSTANCE;
		if (exec == null || db == null || server == null || file == null) {
			callback.run();
			return;
		}

		TeamData teamData = file.getTeamData(player).orElse(null);
		if (teamData == null) {
			callback.run();
			return;
		}

		UUID teamId = teamData.getTeamId();
		try {
			// This read shares the single-thread executor with writes, so any write queued earlier
			// for this team finishes first.
			exec.execute(() -> {
				// Fetch team data from MongoDB
				class_2487 tag = null;
				long remoteModified = 0L;
				if (available) {
					try {
						MongoBackend.StoredTeam stored = db.readTeam(teamId);
						if (stored != null) {
							remoteModified = stored.lastModified();
							tag = class_2522.method_10718(stored.snbt());
						}
					} catch (Exception e) {
						CobblemonQuests.LOGGER.error("Failed to load team data " + teamId + " from MongoDB", e);
					}
				}

				// Apply the data and run the callback
				class_2487 finalTag = tag;
				long finalRemoteModified = remoteModified;
				// The apply and the callback run on the server thread, in that order.
				server.execute(() -> {
					if (finalTag != null) {
						applyTeamData(teamId, finalTag, finalRemoteModified);
					}
					callback.run();
				});
			});
		} catch (RejectedExecutionException rejected) {
			// After shutdown the executor rejects work, and the callback runs directly on the
			// calling thread.
			callback.run();
		}
	}

	/** Applies a newer MongoDB snapshot onto the local in-memory team data, then syncs it. */
	private static void applyTeamData(UUID teamId, class_2487 tag, long remoteModified) {
		ServerQuestFile file = ServerQuestFile.INSTANCE;
		if (file == null) {
			return;
		}

		TeamData data = file.getNullableTeamData(teamId);
		if (data == null) {
			return;
		}

		long localModified = data instanceof LastModifiedHolder holder ? holder.cobblemonQuests$getLastModified() : 0L;
		// Only a strictly newer remote copy replaces local data. Equal timestamps keep the local
		// copy.
		if (remoteModified <= localModified) {
			return;
		}

		try {
			SNBTCompoundTag snbtTag = new SNBTCompoundTag();
			for (String key : tag.method_10541()) {
				snbtTag.method_10566(key, tag.method_10580(key));
			}

			applying = true;
			// The finally clears applying even when deserializeNBT throws.
			try {
				data.deserializeNBT(snbtTag);
				if (data instanceof LastModifiedHolder holder) {
					// Adopting the remote timestamp makes the next flush carry it instead of an
					// older local one.
					holder.cobblemonQuests$setLastModified(remoteModified);
				}
				// Drop cached progress so it is recomputed from the new data
				data.clearCachedProgress();
				data.markDirty();
			} finally {
				applying = false;
			}

			// Send the changes to players currently online
			NetworkManager.sendToPlayers(data.getOnlineMembers(), new SyncTeamDataMessage(data));
		} catch (Exception e) {
			CobblemonQuests.LOGGER.error("Failed to apply MongoDB team data for team " + teamId, e);
		}
	}

	/**
	 * Flushes remaining writes and releases the driver thread + connection pool.
	 * Safe to call multiple times and before {@link #onServerStarted} has run.
	 */
	public static synchronized void shutdown() {
		try {
			flushDirty();
		} catch (Exception e) {
			CobblemonQuests.LOGGER.error("Failed to flush team data to MongoDB on shutdown", e);
		}

		ExecutorService exec = executor;
		// Cleared before waiting, so joins from now on run their callback at once and a later
		// start creates a new executor.
		executor = null;
		if (exec != null) {
			exec.shutdown();
			try {
				if (!exec.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					CobblemonQuests.LOGGER.error("Timed out while writing team data to MongoDB on shutdown");
					exec.shutdownNow();
				}
			} catch (InterruptedException e) {
				exec.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}

		available = false;
		MongoBackend db = backend;
		backend = null;
		dirtyTeams.clear();
		// The next session counts ticks from zero.
		tickCounter = 0;

		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				CobblemonQuests.LOGGER.error("Failed to close MongoDB client", e);
			}
		}
	}

	/**
	 * Per-team timestamp attached to {@link TeamData}.
	 */
	public interface LastModifiedHolder {
		long cobblemonQuests$getLastModified();

		void cobblemonQuests$setLastModified(long lastModified);
	}
}
