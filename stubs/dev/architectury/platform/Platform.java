// Stand-in for Architectury's Platform.
package dev.architectury.platform;

import java.nio.file.Path;

public class Platform {
	/** config/ under the working directory, as on a dedicated server */
	public static Path getConfigFolder() {
		return Path.of("config").toAbsolutePath();
	}
}
