/*
 * Shows a class's students in a grid built from a JSON array passed in the launching intent, and
 * opens a student's answers for the task when a submitted student is tapped. start packs the class
 * name, student JSON and task id into the intent, and initData reads them back, titles the page
 * with the class name and binds a StudentListAdapter to the grid. A Volley request queue created
 * in initData feeds an ImageLoader backed by a BitmapLruCache for the adapter, and onDestroy stops
 * that queue. The adapter and the click listener share the students list, so a grid position maps
 * to the same student in both.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.talverio.R;
import com.talverio.adapter.StudentListAdapter;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.Students;
import com.talverio.util.AppUtils;
import com.talverio.util.JsonUtils;
import com.talverio.util.imagecache.BitmapLruCache;

import java.util.List;

/**
 * 班级下的学生列表页面
 */
public class ClassStudentActivity extends BaseActivity {

    private GridView gridView;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private StudentListAdapter studentAdapter;

    /**
     * Stays at -1 when the intent carries no task id.
     */
    private int taskId = -1;
    private List<Students> students;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The null check makes the listener ignore any position that yields no student.
            final Students student = AppUtils.getItem(students, position);
            // QuestionActivity opens only for a student whose is_submitted flag is true and only
            // when the task id is not 0; every other tap does nothing.
            if (student != null && student.getIs_submitted() && (0 != taskId)) {
                QuestionActivity.start(ClassStudentActivity.this, 1, taskId, 0, student.getStudent_id(), null);
            }
        }
    };

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_class_student);
    }

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initViews() {
        gridView = (GridView) findViewById(R.id.class_student_gridview);
    }

    @Override
    protected void initListeners() {
        gridView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initData() {
        // The queue belongs to this activity and is stopped in onDestroy, so its dispatcher
        // threads end with the page.
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());

        // Used as the title when there is no intent.
        String className = "";
        Intent intent = getIntent();
        if (null != intent) {
            taskId = intent.getIntExtra("KEY_TASK_ID", -1);

            className = intent.getStringExtra("KEY_STR_CLASS_NAME");

            String dataStr = intent.getStringExtra("KEY_STR_DATA");
            // A missing or empty data extra leaves students null, so no adapter is set and the
            // grid stays empty.
            if (!TextUtils.isEmpty(dataStr)) {
                students = JsonUtils.parseArray(dataStr, Students.class);
            }
        }

        titleMainText.setText(className);
        titleLeftText.setVisibility(View.VISIBLE);

        // gridView must already be set by initViews; the adapter is attached only when at least
        // one student was parsed.
        if ((null != students) && !students.isEmpty()) {
            studentAdapter = new StudentListAdapter(this, imageLoader, students);
            gridView.setAdapter(studentAdapter);
        }
    }

    @Override
    protected void onRequestSuccess(int handlerCode, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int handlerCode, ResponseBean response) {

    }

    @Override
    protected void onDestroy() {
        // requestQueue is still null if initData never ran, hence the check.
        if (null != requestQueue) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
        }
    }

    /**
     * Starts this page for a result under requestCode; studentDatas is the JSON array that
     * initData parses into Students.
     */
    public static void start(BaseActivity context, int requestCode,
                             String className, String studentDatas, int taskId) {
        Intent intent = new Intent(context, ClassStudentActivity.class);
        intent.putExtra("KEY_STR_CLASS_NAME", className);
        intent.putExtra("KEY_STR_DATA", studentDatas);
        intent.putExtra("KEY_TASK_ID", taskId);
        context.startActivityForResult(intent, requestCode);
    }
}
