/*
 * Ranks one class's scores for one task. initOthers reads the task and class ids, creates a Volley
 * queue and image loader, and calls loadScores. The top-three avatars and the list adapter share
 * that image loader. A successful response goes to bindScores, which sorts the list, fills up to
 * three fixed slots and gives the rest to the adapter through the shared students list. onDestroy
 * stops the queue.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.talverio.R;
import com.talverio.adapter.StudentScoreAdapter;
import com.talverio.bean.JsonStudentScore;
import com.talverio.bean.ResponseBean;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;
import com.talverio.widget.CircleNetworkImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A class's students ranked by their score in one task: the first three on top, the rest in the
 * list, numbered from 4.
 */
public class StudentClassRankActivity extends BaseActivity {

    /**
     * These four arrays run in parallel: index i is rank i + 1. Their length, 3, sets how many
     * students go in the top slots and where the list starts.
     */
    private static final int[] TOP_LAYOUT_IDS = {R.id.class_rank_top_1, R.id.class_rank_top_2, R.id.class_rank_top_3};
    private static final int[] TOP_AVATAR_IDS = {R.id.class_rank_avatar_1, R.id.class_rank_avatar_2, R.id.class_rank_avatar_3};
    private static final int[] TOP_NAME_IDS = {R.id.class_rank_name_1, R.id.class_rank_name_2, R.id.class_rank_name_3};
    private static final int[] TOP_SCORE_IDS = {R.id.class_rank_score_1, R.id.class_rank_score_2, R.id.class_rank_score_3};

    private int taskId;
    private int classId;

    private ListView listView;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private List<JsonStudentScore.StudentInfo> students;
    private StudentScoreAdapter adapter;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_student_class_rank);
    }

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        listView = (ListView) findViewById(R.id.class_rank_listview);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initOthers() {
        titleMainText.setText(R.string.class_rank_title);
        titleLeftText.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent != null) {
            // Both ids default to -1 when the extra is missing, and are sent to the server
            // unchanged.
            taskId = intent.getIntExtra("KEY_TASK_ID", -1);
            classId = intent.getIntExtra("KEY_CLASS_ID", -1);
        }

        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
        students = new ArrayList<>();
        // The adapter keeps this list object. bindScores clears it and refills it in place, and
        // never replaces it.
        adapter = new StudentScoreAdapter(this, imageLoader, students);
        listView.setAdapter(adapter);

        loadScores();
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean response) {

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
        }
    }

    /**
     * Highest score first; equal scores keep the server's order.
     */
    private void bindScores(List<JsonStudentScore.StudentInfo> list) {
        // Sorts the server's list in place. The arguments are swapped, so higher scores come
        // first.
        Collections.sort(list, new Comparator<JsonStudentScore.StudentInfo>() {
            @Override
            public int compare(JsonStudentScore.StudentInfo a, JsonStudentScore.StudentInfo b) {
                return Float.compare(b.getScore(), a.getScore());
            }
        });
        for (int i = 0; i < TOP_LAYOUT_IDS.length; i++) {
            // A null item, for example slot 3 when only two students came back, hides that slot.
            JsonStudentScore.StudentInfo item = AppUtils.getItem(list, i);
            ViewUtils.setVisible(this, TOP_LAYOUT_IDS[i], item != null);
            if (item != null) {
                CircleNetworkImage avatar = (CircleNetworkImage) findViewById(TOP_AVATAR_IDS[i]);
                avatar.setDefaultImageResId(R.drawable.headportrait);
                // A value that isn't an http URL is passed as null, so the default head portrait
                // shows instead.
                avatar.setImageUrl(AppUtils.isHttpUrl(item.getStudent_avatar()) ? item.getStudent_avatar() : null, imageLoader);
                ViewUtils.setText2(this, TOP_NAME_IDS[i], item.getStudent_name());
                ViewUtils.setText2(this, TOP_SCORE_IDS[i], TextFormatUtils.formatScore(item.getScore()));
            }
        }
        // Example: with 5 students, ranks 1 to 3 fill the slots and subList(3, 5) gives the
        // adapter ranks 4 and 5. With 3 or fewer, the list ends up empty.
        students.clear();
        if (list.size() > TOP_LAYOUT_IDS.length) {
            students.addAll(list.subList(TOP_LAYOUT_IDS.length, list.size()));
        }
        adapter.notifyDataSetChanged();
    }

    private void loadScores() {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildTaskClassParamsTA(getSession(), taskId, classId);
        httpClient.post(ApiRequests.URL_GET_TEACHER_TASK_CORRECT_INFO_BRIEF_STUDENT_SCORE_LIST, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonStudentScore score = JsonStudentScore.parse(s);
                // A failed check or a missing student list leaves the screen as it was.
                if (AssignmentJsonUtil.checkResponse(StudentClassRankActivity.this, score) && score.getStudentInfo() != null) {
                    bindScores(score.getStudentInfo());
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
            }
        });
    }

    public static void start(BaseActivity activity, int requestCode, int taskId, int classId) {
        Intent intent = new Intent(activity, StudentClassRankActivity.class);
        intent.putExtra("KEY_TASK_ID", taskId);
        intent.putExtra("KEY_CLASS_ID", classId);
        activity.startActivityForResult(intent, requestCode);
    }
}
