/*
 * Builds the option lists used when entering scores and converts between their text forms:
 * whole-point choices, tens prefixes such as "20+" that addScoreOption combines with a units
 * value, one-decimal formatting, and JSON lists of image URLs.
 */
package com.talverio.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.talverio.bean.ScoreObj;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ScoreUtils {
	
	
	/**
	 * 构建分数数列
	 * @param score 分数
	 * @param noneStr 追加在数列末端的字符串
	 * @param limit  分数限制
	 * @param asc true 升序 false 降序
	 * @param hasHalfScore 为 true 时把最后一项移到前面
	 */
	public static ArrayList<String> buildScoreOptions(float score, String noneStr, int limit, boolean asc, boolean hasHalfScore) {
		ArrayList<String> scoreOptions = new ArrayList<String>();
		
		// Example: score 5.5, limit 10, ascending gives 0 to 5 and then noneStr, because 5.5
		// exceeds 5; with hasHalfScore, noneStr moves to the front. Descending gives noneStr, 5
		// down to 0, and hasHalfScore moves the trailing 0 to index 1 when there are more than two
		// entries.
		int minScore = Math.min((int) score, limit);
		for (int i = 0; i <= minScore; i++) {  
			String current = String.valueOf(i);
			if (asc) {
				scoreOptions.add(current);
			} else {
				scoreOptions.add(0, current);
			}
		}
		
		if (score > limit || score > minScore) {
			if (asc) {
				scoreOptions.add(noneStr);
			} else {
				scoreOptions.add(0, noneStr);
			}
		}
		
		if (hasHalfScore) {
			int size = scoreOptions.size();
			if (asc) {
				scoreOptions.add(0, scoreOptions.remove(size - 1));
			} else if (size > 2) {
				scoreOptions.add(1, scoreOptions.remove(size - 1));
			}
		}
		
		return scoreOptions;
	}

	public static ArrayList<String> buildTensOptions(float score, boolean b) {
		ArrayList<String> scoreOptions = new ArrayList<String>();
		
		int minScore = Math.min((int) score, 99);
		// A score that is a whole multiple of 10 and at most 99 loses its top entry: 35 yields
		// 10+, 20+, 30+, while 30 yields only 10+, 20+. A score of 0 or below yields an empty
		// list.
		int maxCount = minScore / 10;
		if ((int) score <= minScore && (int) score % 10 == 0 && score == (int) score) {
			maxCount--;
		}
		
		for (int i = 0; i < maxCount; i++) {
			 String current = String.valueOf(i * 10 + 10) + "+";
			 if (b) {
				scoreOptions.add(current);
			} else {
				scoreOptions.add(0, current);
			}
		}

		return scoreOptions;
	}
	
	public static String addScoreOption(String type, String val) {
		if (!TextUtils.isEmpty(type) && type.endsWith("+")) {
			// Example: type "20+" with val "3.5" gives "23.5". A type without the plus returns val
			// unchanged, and a non-numeric prefix or val throws NumberFormatException.
			String add = type.substring(0, type.length() - 1);
			if (!TextUtils.isEmpty(add) && !TextUtils.isEmpty(val)) {
				return formatScore(Integer.parseInt(add) + Float.parseFloat(val));
			}
		} else if (!TextUtils.isEmpty(val)){
			return val;
		}
		return "";
	}
	
	private static String formatScore(float data) {
		DecimalFormat df = new DecimalFormat("##0.0");
		String result = df.format(data);
		// The value is rounded to one decimal and a trailing .0 is dropped, so whole results read
		// as integers; 4.0 becomes "4".
		if (result.endsWith(".0")) {
			result = result.substring(0, result.length() - 2);
		}
		return result;
	}
	
	public static String halveScore(String score) {
		float data = Float.valueOf(score) / 2;
		return formatScore(data);
	}
	
	public static String formatFloatString(String score) {
		return formatScore(Float.valueOf(score));
	}
	
	public static boolean isFloatEqual(String score1, String score2){
		// Any parse failure, including null or non-numeric text, is printed and reported as false.
		try {
			return Float.parseFloat(score1) == Float.parseFloat(score2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean isFloatGreater(String score1, String score2){
		try {
			return Float.parseFloat(score1) > Float.parseFloat(score2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static String imgPathsToJson(ArrayList<ScoreObj.ImgPath> imgPaths){
		List<String> picUrlList = new ArrayList<String>();
		for (ScoreObj.ImgPath imgPath : imgPaths) {
			picUrlList.add(imgPath.url);
		}
		if (!picUrlList.isEmpty()) {
			Gson gson = new Gson();
			return gson.toJson(picUrlList);
		} else {
			return "";
		}
	}
	
	public static String studentImgPathsToJson(ArrayList<ScoreObj.ImgPath> imgPaths){
		List<String> picUrlList = new ArrayList<String>();
		for (ScoreObj.ImgPath imgPath : imgPaths) {
			picUrlList.add(imgPath.urlStudent);
		}
		if (!picUrlList.isEmpty()) {
			Gson gson = new Gson();
			return gson.toJson(picUrlList);
		} else {
			return "";
		}
	}
}
