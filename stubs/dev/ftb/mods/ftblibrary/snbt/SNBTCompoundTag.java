// Stand-in for FTB Library's SNBTCompoundTag.
package dev.ftb.mods.ftblibrary.snbt;

import net.minecraft.class_2487;

public class SNBTCompoundTag extends class_2487 {
}
