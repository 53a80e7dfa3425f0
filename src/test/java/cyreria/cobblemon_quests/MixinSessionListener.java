/*
 * Runs the mixin step once, when JUnit opens its launcher session, so TeamData and ServerQuestFile
 * load with their mixins applied.
 */
package cyreria.cobblemon_quests;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import standin.MixinStep;

/** The mixin step, before any test class loads. */
public class MixinSessionListener implements LauncherSessionListener {
	@Override
	public void launcherSessionOpened(LauncherSession session) {
		try {
			MixinStep.run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
