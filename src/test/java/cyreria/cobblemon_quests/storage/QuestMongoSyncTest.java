/*
 * Tests QuestMongoSync against an in-memory MongoDB server, reaching it only through the entry
 * point, lifecycle events, ticks and the mixins. initialize writes a config file that points at
 * that server and runs onInitialize, which registers the listeners. Each test calls start() to
 * fire SERVER_STARTED, and stop() fires STOPPING and then STOPPED. Changes reach the sync through
 * setProgress, which calls the hooked markDirty. Joins go through ServerQuestFile.playerLoggedIn,
 * where the mixin holds the login flow until the pull finishes. tickUntil drives the server's
 * queued tasks and post-tick listeners.
 */
package cyreria.cobblemon_quests.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.core.*;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.bson.Document;
import org.junit.jupiter.api.*;

import com.mongodb.client.*;

import cyreria.cobblemon_quests.CobblemonQuests;
import cyreria.cobblemon_quests.config.CobblemonQuestsConfig;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import dev.architectury.event.Event;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;
import dev.ftb.mods.ftbquests.quest.*;
import dev.ftb.mods.ftbteams.api.event.PlayerLoggedInAfterTeamEvent;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The jobs, through the entry point, ticks, events and mixins. */
class QuestMongoSyncTest {
	/**
	 * Shared by all tests; start() drops the collection so each test begins empty.
	 */
	private static final MongoServer MONGO = new MongoServer(new MemoryBackend());
	private static MongoCollection<Document> teamData;
	private final MinecraftServer server = new MinecraftServer();
	private final ServerQuestFile quests = new ServerQuestFile();
	/**
	 * getOrCreateTeamData does not call markDirty, so both teams start with stamp 0 and nothing
	 * queued.
	 */
	private final TeamData red = quests.getOrCreateTeamData(UUID.randomUUID());
	private final TeamData blue = quests.getOrCreateTeamData(UUID.randomUUID());

	@BeforeAll
	static void initialize() throws Exception {
		// Uses the database name "test" that the config file below names, so this handle sees what
		// the sync writes.
		teamData = MongoClients.create(MONGO.bindAndGetConnectionString()).getDatabase("test").getCollection("team_data");
		// No file keeps the defaults; the jobs below run on the file's keys.
		CobblemonQuestsConfig.load();
		assertEquals("mongodb://localhost:27017", CobblemonQuestsConfig.mongoUri);
		Path file = Platform.getConfigFolder().resolve("cobblemon_quests.properties");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "useMongo=true\nmongoUri=" + MONGO.getConnectionString() + "\nmongoDbName=test");
		// The second load now finds the file, so useMongo is true and the URI and database point
		// at MONGO before the listeners are registered.
		new CobblemonQuests().onInitialize();
		// The values already sit in the static config fields, so the file is no longer needed.
		Files.delete(file);
	}

	@AfterEach
	void stop() {
		// This order lets QuestMongoSync flush on stopping before it is shut down.
		fire(LifecycleEvent.SERVER_STOPPING);
		fire(LifecycleEvent.SERVER_STOPPED);
	}

	@Test
	void theBackendWritesUnlessTheStoredCopyIsNewerAndReadsLegacyDocuments() {
		MongoBackend backend = new MongoBackend(MONGO.getConnectionString(), "test");
		UUID redId = red.getTeamId(), blueId = blue.getTeamId();
		// Trace: red is stored at 10; the write at 9 is older and is skipped, so {a:1} stays. For
		// blue, the second write has an equal stamp of 10, is not older, and replaces the first,
		// giving {b:2}.
		backend.writeTeam(redId, "{a:1}", 10);
		backend.writeTeam(redId, "{a:2}", 9);
		backend.writeTeam(blueId, "{b:1}", 10);
		backend.writeTeam(blueId, "{b:2}", 10);
		assertEquals("{a:1}{b:2}", backend.readTeam(redId).snbt() + backend.readTeam(blueId).snbt());

		teamData.drop();
		// A document that keeps its stamp under "lastUpdated" still reads back with stamp 7.
		store(red, "{c:1}", "lastUpdated", 7);
		assertEquals(new MongoBackend.StoredTeam("{c:1}", 7), backend.readTeam(redId));
		// A document with no data reads as null.
		teamData.insertOne(new Document("teamId", blueId.toString()));
		assertNull(backend.readTeam(blueId));
	}

	@Test
	void aChangedTeamIsWrittenWithItsStampAfter100TicksAndAtStop() throws Exception {
		start();
		// setProgress calls markDirty, which stamps red and queues it.
		red.setProgress(1, 5);
		tickUntil(() -> teamData.countDocuments() > 0);
		Document written = teamData.find().first();
		// The stored data ends with the stamp the mixin appended, and the document's lastModified
		// field holds the same value.
		assertEquals("{progress:{1:5L},cobblemon_quests_last_modified:" + stamp(red) + "L}", written.getString("data"));
		assertEquals(stamp(red), written.getLong("lastModified"));
		// A round trip through SNBT carries red's stamp over to blue.
		blue.deserializeNBT(red.serializeNBT());
		assertEquals(stamp(red), stamp(blue));
		// This change comes after the last write, so only the flush at stop can store it.
		red.setProgress(1, 6);
		stop();
		assertEquals(red.serializeNBT().toString(), teamData.find().first().getString("data"));
	}

	@Test
	void aJoinPullsANewerStoredCopyBeforeTheLoginFlow() throws Exception {
		start();
		red.setProgress(1, 5);
		// Stored one millisecond newer than red's local stamp, so the join must pull it.
		String pulled = "{progress:{1:9L},cobblemon_quests_last_modified:" + (stamp(red) + 1) + "L}";
		store(red, pulled, "lastModified", stamp(red) + 1);
		// Sent to online members, alice too, then her login flow.
		pulled = "SyncTeamDataMessage" + pulled;
		assertEquals(List.of(pulled, pulled), join(red, "alice", 2));

		blue.setProgress(1, 5);
		// Stored one millisecond older than blue's stamp, so the local data is kept and carol gets
		// only her login flow.
		store(blue, "{}", "lastModified", stamp(blue) - 1);
		assertEquals(List.of("SyncTeamDataMessage" + blue.serializeNBT()), join(blue, "carol", 1));
	}

	@Test
	void anUnreachableMongoDbIsLoggedAndJoinsStillLogIn() throws Exception {
		List<String> errors = new ArrayList<>();
		((Logger) CobblemonQuests.LOGGER).addAppender(new AbstractAppender("errors", null, null, true, null) {
			{
				// Log4j delivers events only to an appender that has been started.
				start();
			}

			public void append(LogEvent event) {
				errors.add(event.getMessage().getFormattedMessage());
			}
		});
		// Port 0 takes a free port, and the socket that holds it never answers as MongoDB, so
		// start() cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			CobblemonQuestsConfig.mongoUri = "mongodb://127.0.0.1:" + closed.getLocalPort();
			start();
		}
		// The config fields are static, so later code would otherwise see the unreachable URI.
		CobblemonQuestsConfig.mongoUri = MONGO.getConnectionString();
		// With sync disabled, the mixin still lets the login flow send its one message.
		assertEquals(1, join(red, "alice", 1).size());
		assertEquals(List.of("Failed to connect to MongoDB, FTB Quests sync is disabled for this session"), errors);
	}

	private void start() {
		teamData.drop();
		// Set before SERVER_STARTED so that the listeners fired by the event see this test's quest
		// file.
		ServerQuestFile.INSTANCE = quests;
		fire(LifecycleEvent.SERVER_STARTED);
	}

	private void store(TeamData team, String data, String stampKey, long stamp) {
		teamData.insertOne(new Document("teamId", team.getTeamId().toString()).append("data", data).append(stampKey, stamp));
	}

	/** What a player joining the team is sent, once {@code messages} long. */
	private List<String> join(TeamData team, String name, int messages) throws InterruptedException {
		class_3222 player = new class_3222(server, name);
		team.getOnlineMembers().add(player);
		quests.playerLoggedIn(new PlayerLoggedInAfterTeamEvent(player));
		// The mixin cancels this direct call and runs the flow only from the sync callback, so the
		// messages arrive during later ticks.
		tickUntil(() -> player.received.size() == messages);
		return player.received;
	}

	/** Ticks until {@code done}, 20 seconds at most. */
	private void tickUntil(BooleanSupplier done) throws InterruptedException {
		// 2000 ticks with a 10 ms sleep each gives the 20 seconds; on timeout it returns quietly
		// and the caller's assertion fails.
		for (int tick = 0; tick < 2000 && !done.getAsBoolean(); tick++) {
			server.tick();
			Thread.sleep(10);
		}
	}

	private void fire(Event<LifecycleEvent.ServerState> event) {
		// Event here is a list, so the listeners are called directly.
		event.forEach(listener -> listener.stateChanged(server));
	}

	private static long stamp(TeamData team) {
		// The cast holds because TeamDataMixin makes TeamData implement LastModifiedHolder.
		return ((QuestMongoSync.LastModifiedHolder) team).cobblemonQuests$getLastModified();
	}
}
