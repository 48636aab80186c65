/*
 * Shared static fields. volatile lets readers on other threads see a value as soon as it is
 * written.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout measured it; 0 until
 * it has drawn once.
 */
public final class TextureLimits {
	public static volatile int maxWidth;
	public static volatile int maxHeight;

	private TextureLimits() {
	}
}
