/*
 * Reports the global flag by reading CurrentPaperState.getFlagged() on every call.
 */
package com.talverio.util;

/**
 * 标记检查工具类 用来检查全局标记
 */
public class FlagChecker {

	public static boolean isEnabled() {
		return CurrentPaperState.getFlagged();
	}
	
}
