/*
 * Holds FeatureFlags.isDebugMode() as a flag read once, when the class is first initialised.
 */
package com.talverio.util;

public class DebugFlags {
	public static final boolean debugEnabled = FeatureFlags.isDebugMode();
}
