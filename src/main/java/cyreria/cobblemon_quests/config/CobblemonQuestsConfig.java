package cyreria.cobblemon_quests.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import dev.architectury.platform.Platform;

/** The mod's settings, from {@code config/cobblemon_quests.properties}. */
public class CobblemonQuestsConfig {
	/** Whether teams sync through MongoDB at all. */
	public static boolean useMongo = false;
	/** The MongoDB connection string. */
	public static String mongoUri = "mongodb://localhost:27017";
	/** The database that holds the {@code team_data} collection. */
	public static String mongoDbName = "cobblemon_quests";

	/** Reads the file when it exists; a missing file or key keeps the default. */
	public static void load() {
		Path file = Platform.getConfigFolder().resolve("cobblemon_quests.properties");
		if (!Files.exists(file)) {
			return;
		}

		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		useMongo = Boolean.parseBoolean(properties.getProperty("useMongo", String.valueOf(useMongo)));
		mongoUri = properties.getProperty("mongoUri", mongoUri);
		mongoDbName = properties.getProperty("mongoDbName", mongoDbName);
	}
}
