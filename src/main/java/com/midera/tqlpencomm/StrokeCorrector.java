/*
 * Cleans a live stream of pen dots by holding the newest points of a stroke in a three-point
 * window and dropping stray "fly" points before passing the rest on. correct_point takes each dot
 * and files it into the current stroke in cache_strokes and into the window cache_points. It then
 * either returns the oldest window point, returns nothing, or flushes the whole window when a
 * pen-up arrives. The distance thresholds used by detect_fly_point grow with the average dot
 * spacing, which is re-measured over the last cached strokes each time a new stroke begins.
 */
package com.midera.tqlpencomm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StrokeCorrector {
	public static final String version = "StrokeCorrector v0.6 2017/09/01 12:08";
	
	/**
	 * Count of finished strokes needed before the average spacing is re-measured and the oldest
	 * stroke is dropped.
	 */
	private static final int reference_strokes_num = 3;
	/**
	 * Window size at which detect_fly_point runs and the oldest point is released.
	 */
	private static final int cache_points_num = 3;
	private static final double max_limit_angle = 0.6981317007977318; // 40度
	/**
	 * Multiplier from average dot spacing to max_limit_dist; with the default spacing of 5 this
	 * gives 50.
	 */
	private static final double times_dist = 10;
	private static final Dot.DotType ActionDown = Dot.DotType.PEN_DOWN;
	private static final Dot.DotType ActionMove = Dot.DotType.PEN_MOVE;
	private static final Dot.DotType ActionUp = Dot.DotType.PEN_UP;

	private String TAG = "ocr";
	private int call_times = 0;
	private int in_points = 0;
	private int out_points = 0;

	private double avg_point_dist = 5; // 缺省情况下, 笔迹点间的平均距离
	private double max_limit_dist = avg_point_dist * times_dist;

	// 迹点缓存
	private List<Dot> cache_points = new ArrayList<Dot>();
	// 笔画缓存
	private List<List<Dot>> cache_strokes = new ArrayList<List<Dot>>();

	/**
	 * The copy is a new object, so later changes to a cached dot's type do not reach lists already
	 * returned.
	 */
	private static Dot cloneDot(Dot point) {
		return new Dot(point.Counter, point.SectionID, point.OwnerID, point.BookID, point.PageID,
				point.timelong, point.x, point.y, point.fx, point.fy, point.force, point.angle, point.type);
	}

	private Dot preProcess(Dot in_point) {
		++in_points;
		// No copy is made, so ab_x and ab_y are written onto the caller's own Dot, and that same
		// object is cached and may later have its type changed.
		Dot point = in_point;
		point.ab_x = Dot.toAbsolute(point.x, point.fx);
		point.ab_y = Dot.toAbsolute(point.y, point.fy);
		return point;
	}
	
	/**
	 * Every list leaving correct_point passes through here; it returns fresh copies and advances
	 * out_points and call_times, logging the totals once every 100 calls.
	 */
	private List<Dot> postProcess(List<Dot> points) {
		List<Dot> out = new ArrayList<Dot>();
		for(Dot p : points) {
			out.add(cloneDot(p));
		}
		out_points += points.size();
		++call_times;
		if((call_times % 100) == 0 )
			Log.i(TAG, "detect_fly_point, in_points:" + in_points + ", out_points:" + out_points);
		
		return out;
	}
	
	private static double dist_of_points(Dot point_1, Dot point_2) {
		double ab_dx = point_1.ab_x - point_2.ab_x;
		double ab_dy = point_1.ab_y - point_2.ab_y;
		return Math.sqrt((ab_dx * ab_dx) + (ab_dy * ab_dy));
	}

	/**
	 * Gives the direction from point_2 to point_1 in radians, in the range -π to π.
	 */
	private static double angle_of_points(Dot point_1, Dot point_2) {
		double ab_dx = point_1.ab_x - point_2.ab_x;
		double ab_dy = point_1.ab_y - point_2.ab_y;
		double angle = Math.atan2(ab_dy, ab_dx);
		return angle;
	}

	/**
	 * Maps atan2 output into the range 0 to 2π, so -π/2 becomes 3π/2.
	 */
	private static double normalize_angle(double angle) {
		if(angle < 0)
			angle += 2 * Math.PI;
		return angle;
	}

	/**
	 * Compares the plain difference of two normalized directions, so directions just either side
	 * of 0 rad, such as 0.1 and 6.2, differ by 6.1 and exceed the limit.
	 */
	private static boolean is_invalidate_angle(double angle_1, double angle_2, double limit_angle) {
		double angle = Math.abs(angle_1 - angle_2);
		return angle > limit_angle;
	}

	/**
	 * Averages the distance between each pair of neighbouring dots over all given strokes; a
	 * stroke with one dot adds nothing, and it returns 0 when no pair exists.
	 */
	private static double average_sample_dist(List<List<Dot>> strokes) {
		double ret = 0;
		int points_num = 0;
		double dist_sum = 0;
		for(int i = 0; i < strokes.size(); ++i) {
			List<Dot> points = strokes.get(i);
			for(int k = 1; k < points.size(); ++k) {
				Dot point_pre = points.get(k - 1);
				Dot point_cur = points.get(k);
				dist_sum += dist_of_points(point_pre, point_cur);
				++points_num;
			}
		}

		if(points_num > 0)
			ret = dist_sum / points_num;

		return ret;
	}
	
	/**
	 * Returns the index of the outlier among three consecutive window points, or -1 when none is
	 * found; the checks are tried in a fixed order, so a later check applies only if the earlier
	 * ones did not match.
	 */
	private int detect_fly_point(Dot point_0, Dot point_1, Dot point_2) {
		int ret = -1; // -1:未发现飞点; [0,1,2]:飞点的索引
		double dist_01 = dist_of_points(point_0, point_1);
		double dist_02 = dist_of_points(point_0, point_2);
		double dist_12 = dist_of_points(point_1, point_2);

		double angle_01 = normalize_angle(angle_of_points(point_0, point_1));
		double angle_02 = normalize_angle(angle_of_points(point_0, point_2));
		double angle_12 = normalize_angle(angle_of_points(point_1, point_2));
		Log.i("Te", "detect_fly_point [value] dist_01:" + dist_01 + ", dist_02:" + dist_02 + ", dist_12:" + dist_01);
		Log.i("Te", "detect_fly_point [value] angle_01:" + angle_01 + ", angle_02:" + angle_02 + ", angle_12:" + angle_12);

		/**near_dist是最大距离值的一半*/
		double near_dist = max_limit_dist / 2.0;
		/**longlong_dist是最大距离的四倍*/
		double longlong_dist = max_limit_dist * 4.0;
		/*** 2.0表示是 上述longlong_dist*2.0*/
		double very_longlong_dist = longlong_dist * 2.0;
		// With the default limit of 50, near_dist is 25, longlong_dist is 200 and
		// very_longlong_dist is 400.
		Log.i("TEST","detect_fly_point [value] max_limit_dist:" + max_limit_dist + ", near_dist:" + near_dist +", longlong_dist:" + longlong_dist + ", very_longlong_dist:" + very_longlong_dist);
	/**以第一个点坐标为中间点*/
		if( point_0.type == ActionDown && is_invalidate_angle(angle_01, angle_12, max_limit_angle) &&
			(	(dist_01 > max_limit_dist && dist_12 < near_dist && dist_02 > max_limit_dist)
				||(dist_01 > longlong_dist && dist_12 < max_limit_dist && dist_02 > longlong_dist)
			)) {   /*以第一个点为离群点*/
			// Reached when point_0 is a pen-down and the path turns by more than 40 degrees, with
			// point_0 far from both others while they lie close together. Example with limit 50:
			// (0,0), (100,0), (100,10) gives d01 100, d12 10, d02 about 100.5, and directions π
			// and 3π/2 differ by about 1.57, so index 0 is returned.
			Log.i("TEST3","1111111111");
			Log.i("TEST2", "detect_fly_point [0], ("+point_0.ab_x+","+point_0.ab_y+"),("+point_1.ab_x+","+point_1.ab_y+"),("+point_2.ab_x+","+point_2.ab_y+")");
			ret = 0;
		}
		else {
			// Logs only; it sets no result.
			if (point_0.type == ActionDown && (dist_01 < 4 && dist_12 > 4 && dist_02 > 10)|| (point_0.type == ActionDown && (dist_12 > max_limit_dist && dist_02 > max_limit_dist))) {
				Log.i("TEST3","22222222222");
				Log.i("TEST2", "detect_fly_point [0]111111, ("+point_0.ab_x+","+point_0.ab_y+"),("+point_1.ab_x+","+point_1.ab_y+"),("+point_2.ab_x+","+point_2.ab_y+")");
				Log.i("TEST2", "detect_fly_point [2]111122, ("+dist_01+"),("+dist_12+"),("+dist_02+")" + point_2.Counter);
			}
			/**previous is normal*/
			if(	    (point_1.type == ActionMove && is_invalidate_angle(angle_01, angle_12, max_limit_angle) && dist_01 > max_limit_dist && dist_12 > max_limit_dist && dist_02 < near_dist)
					||(dist_01 > longlong_dist && dist_12 > longlong_dist && dist_02 < max_limit_dist)
					||(dist_01 > very_longlong_dist && dist_02 > very_longlong_dist && dist_12 < near_dist)
			) { /*以第二个点为离群点*/
				// Index 1 is returned in one of three cases: a sharp turn where point_1 is far
				// from both neighbours while they are close together; both of point_1's distances
				// above 4 times the limit; or point_0 more than 8 times the limit from both others
				// while point_1 and point_2 are close.
				Log.i("TEST3","3333333333");
				Log.i("TEST2","detect_fly_point [1], ("+point_0.ab_x+","+point_0.ab_y+"),("+ point_1.ab_x+","+point_1.ab_y+"),("+ point_2.ab_x+","+point_2.ab_y+")");
				ret = 1;
			}
			/**middle  normal*/
			else if(   (point_2.type == ActionUp && is_invalidate_angle(angle_01, angle_12, max_limit_angle)&&(( dist_01 < near_dist && dist_12 > longlong_dist && dist_02 > longlong_dist)
								||(dist_01 < max_limit_dist && dist_12 > longlong_dist && dist_02 > longlong_dist)
								||(dist_01 < max_limit_dist && dist_12 > max_limit_dist && dist_02 > max_limit_dist)))
				) { /*以最后的点为离群点*/
				// Only applies when point_2 is a pen-up. Each of the three alternatives falls
				// within the last one, so the test amounts to a sharp turn with d01 below the
				// limit and both distances to point_2 above it.
				Log.i("TEST3","4444444444");
				Log.i("TEST2","detect_fly_point [2], ("+point_0.ab_x+","+point_0.ab_y+"),("+ point_1.ab_x+","+point_1.ab_y+"),("+ point_2.ab_x+","+point_2.ab_y+")");
				ret = 2;
			}
			else {
				// Logs only; it sets no result.
				if(point_2.type == ActionMove && dist_02 > max_limit_dist && cache_strokes.size() >= reference_strokes_num) {
					Log.i("TEST3","5555555555");
					Log.i("TEST2", "detect_fly_point [2]111111, ("+point_0.ab_x+","+point_0.ab_y+"),("+point_1.ab_x+","+point_1.ab_y+"),("+point_2.ab_x+","+point_2.ab_y+")");
				}
				// 可以通过第一个和第三个点判断吗
				if(point_0.type == ActionDown && point_2.type == ActionMove && dist_02 > max_limit_dist){
					// Needs no turn. Example with limit 50: a straight run from a pen-down at
					// (0,0) to (60,0) to a pen-move at (70,0) has d02 70 > 50, so index 2 is
					// returned.
					Log.i("TEST3","6666666666");
					Log.i("TEST2", " new ==========detect_fly_point [2]111111, ("+point_0.ab_x+","+point_0.ab_y+"),("+point_1.ab_x+","+point_1.ab_y+"),("+point_2.ab_x+","+point_2.ab_y+")");
					ret = 2;
				}
				else {
					/**end is normal*/
					if(point_2.type == ActionUp && (dist_01 < 4 && dist_12 > 4 && dist_02 > 10)) {
						Log.i("TEST3","77777777777");
						Log.i("TEST2", "detect_fly_point [2]111111, ("+point_0.ab_x+","+point_0.ab_y+"),("+point_1.ab_x+","+point_1.ab_y+"),("+point_2.ab_x+","+point_2.ab_y+")");
						Log.i("TEST2", "detect_fly_point [2]111122, ("+dist_01+"),("+dist_12+"),("+dist_02+")" + point_2.Counter);
					}
					// Same geometry as the first check, but for a window that starts mid-stroke
					// with a pen-move.
					if(point_0.type == ActionMove && is_invalidate_angle(angle_01, angle_12, max_limit_angle) && dist_01 > max_limit_dist && dist_12 < near_dist &&  dist_02 > max_limit_dist){
						Log.i("TEST3","88888888888");
						Log.i("TEST2", "find three points all over is pen_move------"+ "(dist_01 = "+dist_01 +") > 50, "+"(dist_12 = "+dist_12+")" +" >25, "+"(dist_02 = "+dist_02+") > 50");
						ret = 0;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Takes one dot and returns the dots now ready to pass on, in order; an empty list means the
	 * dot is held in the window or was discarded.
	 */
	public List<Dot> correct_point(Dot in_point) {
		Dot point = preProcess(in_point);
		Log.i(TAG, "correct_point,max_limit_dist:" + max_limit_dist + ", ab_x:" + point.ab_x + ", ab_y:" + point.ab_y);
		List<Dot> result = new ArrayList<Dot>(); // 输出的点
		// 1) 确定笔画范围
		if(point.type == ActionDown) { // 新的笔画开始了
			// Handles a new pen-down arriving while the window still holds points of a stroke that
			// never got a pen-up.
			if(cache_points.size() > 0) { // cache_points 的最后一点通常是 point_up
				// cache_points 里的点通常由 up/ok 强制刷新而来
				Dot up_point = cache_points.get(cache_points.size() - 1);
				if(up_point.type != Dot.DotType.PEN_UP) { //  TODO:正常上笔后,总是只有一个 point_up?
					Log.i("TEST","add pen_up-------------");
				    //最后点添加到缓存点云
					Dot new_point = cloneDot(up_point);
					new_point.type = Dot.DotType.PEN_UP;
					Log.i("TEST","增加一个PenUP，并且flush111"+"---Counter = "+new_point.Counter+"----force = "+new_point.force);
					cache_points.add(new_point);
					// cache_strokes
					List<Dot> last_stroke = cache_strokes.get(cache_strokes.size() - 1);
					last_stroke.add(new_point);

					// 强制刷新
					List<Dot> flush_points = postProcess(cache_points);
					// The window is then restarted with the new pen-down alone; this path returns
					// before the spacing is re-measured.
					cache_points.clear();
					List<Dot> cur_stroke = new ArrayList<Dot>();
					cur_stroke.add(point);
					cache_strokes.add(cur_stroke);
					Log.i("TEST","增加一个PenUP，并且flush222"+"------Counter = "+point.Counter+"---force = "+point.force);
					cache_points.add(point);
					// flush_points are already copies; passing them through postProcess again
					// copies them once more and advances both counters a second time.
					return postProcess(flush_points);
				}
			}
			if(cache_strokes.size() >= reference_strokes_num) { // 重新采样
				Log.i("TEST","密集点阵-------------");
				// Spacing is measured over the cached strokes before the oldest is removed and is
				// kept at 5 or more. Example: an average of 8 gives a limit of 80, while an
				// average of 3 is raised to 5 and gives 50.
				avg_point_dist = Math.max(5, average_sample_dist(cache_strokes));
				max_limit_dist = avg_point_dist * times_dist;
				cache_strokes.remove(0);
			}
			List<Dot> cur_stroke = new ArrayList<Dot>();
			cur_stroke.add(point);
			cache_strokes.add(cur_stroke);
		} else { // 继续之前的笔画
			// A move or up with no stroke yet cached starts a stroke of its own, so later code can
			// always reach a last stroke.
			if(cache_strokes.isEmpty()){
				Log.i("TEST","cache_strokes.isEmpty()-------------");
				List<Dot> cur_stroke = new ArrayList<Dot>();
				cur_stroke.add(point);
				cache_strokes.add(cur_stroke);
			}else {
				Log.i("TEST","cache_strokes.!!!isEmpty()-------------");
				List<Dot> last_stroke = cache_strokes.get(cache_strokes.size() - 1);
				last_stroke.add(point);
			}
		}
		// 该点加入到缓存点云
		Log.i("TEST","normal add point"+"---Counter = "+point.Counter+"----force = "+point.force);
		cache_points.add(point);

		// 2) >* 缓存第一个点是up,表示cache_points已空
		if(cache_points.size() == 1) {
			Dot head_point = cache_points.get(0);
			// A pen-up alone in an emptied window has no stroke points to close, so it is dropped
			// from the window and from the end of the last stroke.
			if(head_point.type == ActionUp) { // ok或ok后第一个点
				Log.i("TEST","detect_fly_point [rm 1], (head_point.Conuter = "+head_point.Counter+"----" +
						head_point.ab_x+","+head_point.ab_y+")");
				cache_points.clear();
				/*将最后一个点删除*/
				if(!cache_strokes.isEmpty()){
				List<Dot> last_stroke = cache_strokes.get(cache_strokes.size() - 1);
				last_stroke.remove(last_stroke.size() - 1);
				}
				return postProcess(result); // 空
			}

		}
		if(cache_points.size() == 2) {
			Dot head_point = cache_points.get(0);
			Dot end_point = cache_points.get(1);
			// A stroke that is only a pen-down and a pen-up further apart than the limit is
			// treated as noise and removed completely.
			if(head_point.type == ActionDown && end_point.type == ActionUp) {
				if(dist_of_points(head_point, end_point) > max_limit_dist){
					cache_points.clear();
					/*将最后一个笔画删除*/
					cache_strokes.remove(cache_strokes.size() - 1);
					Log.i("TEST","detect_fly_point [rm 2], (head_point.Conuter = "+head_point.Counter
										+"----" +head_point.ab_x +","+head_point.ab_y+"),("
										+ end_point.ab_x+","+end_point.ab_y+")");
					return postProcess(result); // 空

				}
			}
		}

		// 3) 只在 size == 3 时,才进一步分析笔迹
		if(cache_points.size() == cache_points_num) { // size == 3
			Dot point_0 = cache_points.get(0);
			Dot point_1 = cache_points.get(1);
			Dot point_2 = cache_points.get(2);
			// All three window points are the last three entries of the last stroke, so window
			// index i matches stroke index size - 3 + i.
			int fly_id = detect_fly_point(point_0, point_1, point_2);
			// 发现飞点 FIXME：对DOWN/UP多点连续情况的处理
			if(fly_id != -1) { // TODO: 飞点处理需要细化; 另外，飞点后的墨水点也要处理
				// When the whole window is a complete three-point stroke and any of its points is
				// an outlier, the stroke is removed completely.
				if(point_0.type == ActionDown && point_1.type == ActionMove && point_2.type == ActionUp) {
					cache_points.clear();
					cache_strokes.remove(cache_strokes.size() - 1);
					Log.i("TEST","detect_fly_point [rm 3], (head_point.Conuter = "+point_0.Counter+"----" +
							point_0.ab_x+","+point_0.ab_y
							+"),("+point_1.ab_x+","+point_1.ab_y+"),("+point_2.ab_x+","+point_2.ab_y+")");
					return postProcess(result); // 空
				}
				else{
					// Removing an outlier that starts or ends the stroke moves the pen-down role
					// to the next point or the pen-up role to the previous one.
					if(cache_points.get(fly_id).type == ActionDown && fly_id <3) {
						Log.i("TEST","如果删除的是Down点，则置下一个点作为Down点---" + cache_points.get(fly_id+1));
						cache_points.get(fly_id+1).type = ActionDown;
					}else if(cache_points.get(fly_id).type == ActionUp && fly_id >1){
						Log.i("TEST","如果删除的是Up点，则置上一个点作为Up点---" + cache_points.get(fly_id-1));
						cache_points.get(fly_id-1).type = ActionUp;
					}
					List<Dot> last_stroke = cache_strokes.get(cache_strokes.size() - 1);
					// Maps window index to stroke position: index 0 removes size - 3, and index 2
					// removes size - 1.
					last_stroke.remove(last_stroke.size() - (3-fly_id));
					cache_points.remove(fly_id);
				}
			}

			// 从缓存中推出前一点作为有效点
			// 如果没有特征点,那么 up 强制刷出所有的数据
			if(fly_id == -1 && point.type != ActionUp) {
				// With no outlier, the oldest point leaves the window, so two points stay behind
				// to check with the next dot.
				result.add(cache_points.get(0));
				Log.i("TEST","无异常点且非强制刷新，则缓存最前点作为输出---"+result+"---result.size = "+result.size());
				cache_points.remove(0);
				return postProcess(result);
			}
		}

		// A pen-up releases whatever is left in the window, including a window just shortened by
		// outlier removal.
		if(point.type == ActionUp) {
			// 强制刷新缓存
			List<Dot> flush_points = postProcess(cache_points);
			Log.i("TEST","强制刷新缓存---"+flush_points+"---result.size = "+flush_points.size());
			cache_points.clear();
			return postProcess(flush_points);
		}

		// Reached when the window is still filling, or after an outlier was removed from a window
		// not ended by a pen-up.
		return postProcess(result);
	}
}
