package cyreria.cobblemon_quests.storage;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOptions;
import org.bson.Document;

/**
 * Thin wrapper around the shadowed MongoDB Java driver used by {@link QuestMongoSync}.
 */
final class MongoBackend {
	private static final String COLLECTION_NAME = "team_data";

	/** A team document pulled from MongoDB. */
	record StoredTeam(String snbt, long lastModified) {
	}

	private final MongoClient client;
	private final MongoDatabase database;
	private final MongoCollection<Document> collection;

	MongoBackend(String uri, String dbName) {
		// Runs before the client is built, so the driver's startup logging is already filtered.
		silenceDriverLogging();
		// These timeouts bound how long one call can hold the single driver thread: up to 5 s to
		// pick a server, 5 s to connect and 15 s per socket read.
		MongoClientSettings settings = MongoClientSettings.builder()
				.applyConnectionString(new ConnectionString(uri))
				.applyToClusterSettings(builder -> builder.serverSelectionTimeout(5, TimeUnit.SECONDS))
				.applyToSocketSettings(builder -> builder.connectTimeout(5, TimeUnit.SECONDS).readTimeout(15,
						TimeUnit.SECONDS))
				.build();
		this.client = MongoClients.create(settings);
		this.database = client.getDatabase(dbName);
		this.collection = database.getCollection(COLLECTION_NAME);
	}

	/** Pings the server to confirm the connection works. */
	void ping() {
		database.runCommand(new Document("ping", 1));
	}

	/**
	 * Upserts a team document, unless the stored copy has a newer {@code lastModified}.
	 */
	void writeTeam(UUID teamId, String snbt, long lastModified) {
		Document filter = new Document("teamId", teamId.toString());
		// The projection fetches only the two timestamp fields and never the data payload.
		Document existing = collection.find(filter)
				.projection(Projections.include("lastModified", "lastUpdated"))
				.first();
		// Only a strictly newer stored copy blocks the write, so equal timestamps overwrite. A
		// stored document with neither timestamp reads as 0 and never blocks.
		if (existing != null && getLastModified(existing) > lastModified) {
			return;
		}

		// A fresh document replaces the old one whole, so a legacy lastUpdated field is dropped
		// and only lastModified remains.
		Document doc = new Document();
		doc.put("teamId", teamId.toString());
		doc.put("data", snbt);
		doc.put("lastModified", lastModified);
		collection.replaceOne(filter, doc, new ReplaceOptions().upsert(true));
	}

	/** Loads a team document, or {@code null} when it does not exist yet. */
	StoredTeam readTeam(UUID teamId) {
		Document doc = collection.find(new Document("teamId", teamId.toString())).first();
		// A document without a data field is treated the same as a missing one.
		if (doc == null || !doc.containsKey("data")) {
			return null;
		}

		return new StoredTeam(doc.getString("data"), getLastModified(doc));
	}

	/** Returns the best last-modified timestamp stored on a document. */
	private static long getLastModified(Document doc) {
		Object value = doc.get("lastModified");
		if (value == null) {
			// Falls back to lastUpdated for documents that lack lastModified. A missing or
			// non-numeric value yields 0.
			value = doc.get("lastUpdated");
		}

		return value instanceof Number number ? number.longValue() : 0L;
	}

	void close() {
		client.close();
	}

	private static void silenceDriverLogging() {
		try {
			Configurator.setLevel("org.mongodb.driver", Level.ERROR);
		} catch (Throwable ignored) {
			// Lowering the driver log level is best effort
		}
	}
}
