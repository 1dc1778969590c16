/*
 * Small numeric helpers for drawing: random integers in a range, degree-based trigonometry, arc
 * start angles and points relative to an origin. It also builds a fixed four-level KonwItem tree
 * of text nodes. In that tree the root holds five groups with no background color set, each group
 * holds MAGENTA categories, and each category holds YELLOW leaves.
 */
package com.talverio.util;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;

import com.talverio.bean.KonwItem;
import com.talverio.bean.KonwItem.TextUnit;

import java.util.Random;

public class MathUtil {

	/**
	 * <pre>
	 * 功能描述：在[min~max]之间随机产生一个数值
	 * 
	 * @param max	最大值
	 * @param min	最小值
	 * </pre>
	 */
	public static int randomInRange(int max, int min){
    	
    	Random random = new Random(); 
    	// nextInt(n) yields 0..n-1, so adding min gives min..max inclusive: max 10 and min 5 give
    	// nextInt(6), which is 0..5, shifted to 5..10. If max is below min, the bound is zero or
    	// negative and nextInt throws IllegalArgumentException; a span wider than
    	// Integer.MAX_VALUE overflows the bound.
    	return random.nextInt( max - min + 1) + min;  
    	
    	
    }
	/**
	 * <pre>
	 * 功能描述：计算起始角度，结果为负时加360
	 * 
	 * @param position
	 * @param sweep
	 * </pre>
	 */
	public static int calcStartAngle(int position, int sweep) {
		
		// Position 0 returns 0 directly, without subtracting half the sweep.
		int start = 0;
		if (position != 0) {
			// Half the sweep uses integer division, so odd sweeps round toward zero: position 10
			// with sweep 61 gives 10 - 30 = -20, which wraps to 340.
			start = position - (sweep/2);
			if (start < 0) {
				// 360 is added once, so the result lands in 0..359 only when position - sweep/2 is
				// at least -360.
				start += 360;
			}
		}
		return start;
	}
	/**
	 * sin值
	 * 
	 * @param degrees 角度
	 * */
	public static double sinDegrees(int degrees){
		// Whole degrees become radians, so 90 becomes π/2; sinDegrees(90) is 1, while
		// cosDegrees(90) is about 6e-17 rather than exactly 0.
		double radians = degrees * Math.PI / 180;
		return Math.sin(radians);
	}
	
	/**
     * cos（x°）
     * @param degrees x°
     * @return cos（x°）
     */
    public static double cosDegrees(int degrees){
        double radians = degrees * Math.PI / 180;
        return Math.cos(radians);
    }
    
    public static PointF relativePoint(float x, float y,Point coordinate){
    	// Subtracts the origin: (15,20) against coordinate (10,5) gives (5,15).
    	return new PointF(x-coordinate.x,y-coordinate.y);
    }

    /**
     * Each call builds a new tree, and children are appended through getChildren().add in the
     * order written here.
     */
    public static KonwItem buildKnowledgeTree(){
        // The root gets main text but no background color, like the five group nodes below it.
        KonwItem konwItem = new KonwItem();
        konwItem.setMainText(new TextUnit("\u8bed\u6587\u9605\u8bfb\u4e0e\u9274\u8d4f\u9605\u8bfb\u4e0e\u9274\u8d4f"));

        // First group: three categories holding three, three and four leaves.
        KonwItem yuedu = new KonwItem();
        yuedu.setMainText(new TextUnit("\u9605\u8bfb\u4e0e\u9274\u8d4f"));
        konwItem.getChildren().add(yuedu);

        KonwItem one = new KonwItem();
        one.setMainText(new TextUnit("\u5b9e\u7528\u7c7b\u9605\u8bfb"));
        // Every category node is MAGENTA.
        one.setBackgroundColor(Color.MAGENTA);
        yuedu.getChildren().add(one);

        KonwItem two = new KonwItem();
        two.setMainText(new TextUnit("\u5b9e\u7528\u7c7b\u9605\u8bfb\u4e03\u5e74\u7ea7"));
        // Every leaf node is YELLOW.
        two.setBackgroundColor(Color.YELLOW);
        one.getChildren().add(two);

        KonwItem two2 = new KonwItem();
        two2.setMainText(new TextUnit("\u5b9e\u7528\u7c7b\u9605\u8bfb\u516b\u5e74\u7ea7"));
        two2.setBackgroundColor(Color.YELLOW);
        one.getChildren().add(two2);

        KonwItem two3 = new KonwItem();
        two3.setMainText(new TextUnit("\u5b9e\u7528\u7c7b\u9605\u8bfb\u4e5d\u5e74\u7ea7"));
        two3.setBackgroundColor(Color.YELLOW);
        one.getChildren().add(two3);


        KonwItem three = new KonwItem();
        three.setMainText(new TextUnit("\u6587\u5b66\u7c7b\u9605\u8bfb"));
        three.setBackgroundColor(Color.MAGENTA);
        yuedu.getChildren().add(three);

        KonwItem four = new KonwItem();
        four.setMainText(new TextUnit("\u6587\u5b66\u7c7b\u9605\u8bfb\u4e03\u5e74\u7ea7"));
        four.setBackgroundColor(Color.YELLOW);
        three.getChildren().add(four);

        KonwItem four2 = new KonwItem();
        four2.setMainText(new TextUnit("\u6587\u5b66\u7c7b\u9605\u8bfb\u516b\u5e74\u7ea7"));
        four2.setBackgroundColor(Color.YELLOW);
        three.getChildren().add(four2);

        KonwItem four3 = new KonwItem();
        four3.setMainText(new TextUnit("\u6587\u5b66\u7c7b\u9605\u8bfb\u4e5d\u5e74\u7ea7"));
        four3.setBackgroundColor(Color.YELLOW);
        three.getChildren().add(four3);

        // This is the only category with four leaves.
        KonwItem five = new KonwItem();
        five.setMainText(new TextUnit("\u6587\u8a00\u6587\u9605\u8bfb"));
        five.setBackgroundColor(Color.MAGENTA);
        yuedu.getChildren().add(five);

        KonwItem five1 = new KonwItem();
        five1.setMainText(new TextUnit("\u6587\u8a00\u6587\u9605\u8bfb\u4e03\u5e74\u7ea7"));
        five1.setBackgroundColor(Color.YELLOW);
        five.getChildren().add(five1);

        KonwItem five2 = new KonwItem();
        five2.setMainText(new TextUnit("\u6587\u8a00\u6587\u9605\u8bfb\u516b\u5e74\u7ea7"));
        five2.setBackgroundColor(Color.YELLOW);
        five.getChildren().add(five2);

        KonwItem five3 = new KonwItem();
        five3.setMainText(new TextUnit("\u6587\u8a00\u6587\u9605\u8bfb\u4e5d\u5e74\u7ea7\u4e0a"));
        five3.setBackgroundColor(Color.YELLOW);
        five.getChildren().add(five3);

        KonwItem five4 = new KonwItem();
        five4.setMainText(new TextUnit("\u6587\u8a00\u6587\u9605\u8bfb\u4e5d\u5e74\u7ea7\u4e0b"));
        five4.setBackgroundColor(Color.YELLOW);
        five.getChildren().add(five4);

        // Second group: two categories with three leaves each.
        KonwItem biao = new KonwItem();
        biao.setMainText(new TextUnit("\u8868\u8fbe\u4e0e\u4ea4\u6d41"));
        konwItem.getChildren().add(biao);

        KonwItem six = new KonwItem();
        six.setMainText(new TextUnit("\u4e2a\u6027\u5316\u8868\u8fbe"));
        six.setBackgroundColor(Color.MAGENTA);
        biao.getChildren().add(six);

        KonwItem six1 = new KonwItem();
        six1.setMainText(new TextUnit("\u4e2a\u6027\u5316\u8868\u8fbe\u4e03\u5e74\u7ea7"));
        six1.setBackgroundColor(Color.YELLOW);
        six.getChildren().add(six1);

        KonwItem six2 = new KonwItem();
        six2.setMainText(new TextUnit("\u4e2a\u6027\u5316\u8868\u8fbe\u516b\u5e74\u7ea7"));
        six2.setBackgroundColor(Color.YELLOW);
        six.getChildren().add(six2);

        KonwItem six3 = new KonwItem();
        six3.setMainText(new TextUnit("\u4e2a\u6027\u5316\u8868\u8fbe\u4e5d\u5e74\u7ea7"));
        six3.setBackgroundColor(Color.YELLOW);
        six.getChildren().add(six3);

        KonwItem seven = new KonwItem();
        seven.setMainText(new TextUnit("\u4efb\u52a1\u578b\u8868\u8fbe"));
        seven.setBackgroundColor(Color.MAGENTA);
        biao.getChildren().add(seven);

        KonwItem seven1 = new KonwItem();
        seven1.setMainText(new TextUnit("\u4efb\u52a1\u578b\u8868\u8fbe\u4e03\u5e74\u7ea7"));
        seven1.setBackgroundColor(Color.YELLOW);
        seven.getChildren().add(seven1);

        KonwItem seven2 = new KonwItem();
        seven2.setMainText(new TextUnit("\u4efb\u52a1\u578b\u8868\u8fbe\u516b\u5e74\u7ea7"));
        seven2.setBackgroundColor(Color.YELLOW);
        seven.getChildren().add(seven2);

        KonwItem seven3 = new KonwItem();
        seven3.setMainText(new TextUnit("\u4efb\u52a1\u578b\u8868\u8fbe\u4e5d\u5e74\u7ea7"));
        seven3.setBackgroundColor(Color.YELLOW);
        seven.getChildren().add(seven3);

        // Third group: two categories with three leaves each.
        KonwItem ji = new KonwItem();
        ji.setMainText(new TextUnit("\u79ef\u7d2f\u4e0e\u8fd0\u7528"));
        konwItem.getChildren().add(ji);

        KonwItem one1 = new KonwItem();
        one1.setMainText(new TextUnit("\u7ecf\u5178\u540d\u8457"));
        one1.setBackgroundColor(Color.MAGENTA);
        ji.getChildren().add(one1);

        KonwItem one11 = new KonwItem();
        one11.setMainText(new TextUnit("\u7ecf\u5178\u540d\u8457\u4e03\u5e74\u7ea7"));
        one11.setBackgroundColor(Color.YELLOW);
        one1.getChildren().add(one11);

        KonwItem one12 = new KonwItem();
        one12.setMainText(new TextUnit("\u7ecf\u5178\u540d\u8457\u516b\u5e74\u7ea7"));
        one12.setBackgroundColor(Color.YELLOW);
        one1.getChildren().add(one12);

        KonwItem one13 = new KonwItem();
        one13.setMainText(new TextUnit("\u7ecf\u5178\u540d\u8457\u4e5d\u5e74\u7ea7"));
        one13.setBackgroundColor(Color.YELLOW);
        one1.getChildren().add(one13);

        KonwItem two1 = new KonwItem();
        two1.setMainText(new TextUnit("\u4f18\u79c0\u8bd7\u6587"));
        two1.setBackgroundColor(Color.MAGENTA);
        ji.getChildren().add(two1);

        KonwItem two11 = new KonwItem();
        two11.setMainText(new TextUnit("\u4f18\u79c0\u8bd7\u6587\u4e03\u5e74\u7ea7"));
        two11.setBackgroundColor(Color.YELLOW);
        two1.getChildren().add(two11);

        KonwItem two12 = new KonwItem();
        two12.setMainText(new TextUnit("\u4f18\u79c0\u8bd7\u6587\u516b\u5e74\u7ea7"));
        two12.setBackgroundColor(Color.YELLOW);
        two1.getChildren().add(two12);

        KonwItem two13 = new KonwItem();
        two13.setMainText(new TextUnit("\u4f18\u79c0\u8bd7\u6587\u4e5d\u5e74\u7ea7"));
        two13.setBackgroundColor(Color.YELLOW);
        two1.getChildren().add(two13);

        // Fourth group: one category with one leaf, and all three nodes on this branch use the
        // same text string.
        KonwItem gao = new KonwItem();
        gao.setMainText(new TextUnit("\u9ad8\u4e2d\u5176\u4ed6"));
        konwItem.getChildren().add(gao);

        KonwItem gg = new KonwItem();
        gg.setMainText(new TextUnit("\u9ad8\u4e2d\u5176\u4ed6"));
        gg.setBackgroundColor(Color.MAGENTA);
        gao.getChildren().add(gg);

        KonwItem gg1 = new KonwItem();
        gg1.setMainText(new TextUnit("\u9ad8\u4e2d\u5176\u4ed6"));
        gg1.setBackgroundColor(Color.YELLOW);
        gg.getChildren().add(gg1);

        // The fifth group has the same shape as the fourth: one category, one leaf, and the same
        // text on all three nodes.
        KonwItem chu = new KonwItem();
        chu.setMainText(new TextUnit("\u521d\u4e2d\u5176\u4ed6"));
        konwItem.getChildren().add(chu);

        KonwItem cc = new KonwItem();
        cc.setMainText(new TextUnit("\u521d\u4e2d\u5176\u4ed6"));
        cc.setBackgroundColor(Color.MAGENTA);
        chu.getChildren().add(cc);

        KonwItem cc1 = new KonwItem();
        cc1.setMainText(new TextUnit("\u521d\u4e2d\u5176\u4ed6"));
        cc1.setBackgroundColor(Color.YELLOW);
        cc.getChildren().add(cc1);
        // The root heads 39 nodes: 5 groups, 9 categories and 24 leaves.
        return konwItem;
    }
}
