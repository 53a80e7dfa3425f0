// Stand-in for FTB Teams' PlayerLoggedInAfterTeamEvent.
package dev.ftb.mods.ftbteams.api.event;

import net.minecraft.class_3222;

public record PlayerLoggedInAfterTeamEvent(class_3222 getPlayer) {
}
