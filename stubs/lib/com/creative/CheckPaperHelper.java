/*
 * Stand-in for the answer-sheet checking helper of the com.creative library, which no registry serves.
 * The app names only its nested type DTKItemInfo (ImageCard.infolist, copied as a whole in
 * SubmitActivity) and reads no member of it.
 */
package com.creative;

public class CheckPaperHelper {

	public static class DTKItemInfo {
	}
}
