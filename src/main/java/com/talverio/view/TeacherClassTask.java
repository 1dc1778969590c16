/*
 * Shows one class's assignments to a teacher in a pull-to-refresh list, filtered by three tabs and
 * loaded from the server ten per page. The tab that is disabled is the selected filter:
 * getTaskState reads the state tag stored on it, and every load passes that state along with
 * classId. Row taps open the correcting screen, while the row button either cancels a task or
 * opens a correction screen, depending on its status. A finish-correct broadcast for this class
 * makes the activity re-fetch that single task and update its status in place.
 */
package com.talverio.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.talverio.R;
import com.talverio.adapter.TeacherTaskAdapter;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanPaging;
import com.talverio.bean.BeanTeacherTask;
import com.talverio.bean.BeanTeacherTaskList;
import com.talverio.bean.JsonCorrectSettings;
import com.talverio.bean.ResponseBean;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TeacherClassTask extends BaseActivity {
    private String className="";
    private int classId=-1;

    private PullableListView listView;
    private TeacherTaskAdapter adapter;
    private List<BeanTeacherTask> tasks;
    private PullToRefreshLayout refreshLayout;
    private BeanPaging paging;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_teacher_class_task);
    }

    /**
     * Sets the status bar colour as a side effect before reporting full-screen mode.
     */
    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        listView=(PullableListView)findViewById(R.id.teacher_task_listview);
        refreshLayout=(PullToRefreshLayout)findViewById(R.id.teacher_task_refresh_view);
    }

    @Override
    protected void initListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListener());
        listView.setOnItemClickListener(itemClickListener);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(finishReceiver,createFilter());
    }
    @Override
    protected void initOthers() {
        Intent intent = getIntent();
        if(intent != null) {
            // If the extra is missing, classId stays -1 and loadTasks returns at once, so the list
            // stays empty.
            classId = intent.getIntExtra("KEY_STR_DATA", -1);
            className=intent.getStringExtra("KEY_STR_CLASS_NAME");
        }

        titleMainText.setText(className);
        titleLeftText.setVisibility(View.VISIBLE);

        // Tags line up with tabIds by index: "All" carries an empty state, and the other two carry
        // "2" and "3". getTaskState returns whichever of these the disabled tab holds.
        ViewUtils.setTag2(this,tabIds[0],R.id.tag_teacher_task_state,"");
        ViewUtils.setTag2(this,tabIds[1],R.id.tag_teacher_task_state,String.valueOf(2));
        ViewUtils.setTag2(this,tabIds[2],R.id.tag_teacher_task_state,String.valueOf(3));

        // The adapter shares this list, so later code changes it in place and calls
        // notifyDataSetChanged instead of swapping lists.
        tasks=new ArrayList<>();
        adapter=new TeacherTaskAdapter(this,tasks);
        adapter.setOnItemClickListener(childClickListener);
        listView.setAdapter(adapter);
        loadTasks(1, classId, getTaskState());
    }

    @Override
    protected void onRequestSuccess(int action, ResponseBean responseBean) {

    }

    @Override
    protected void onRequestFailure(int action, ResponseBean responseBean) {

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(finishReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left_text:
                onBackPressed();
                break;
            case R.id.teacher_class_task_all:
                // Each tab case disables its own tab before loading, because loadTasks takes its
                // filter from getTaskState, which reads the disabled tab. Swapping the order would
                // load with the previous filter.
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_all,false);
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_todo,true);
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_done,true);
                loadTasks(1, classId, getTaskState());
                break;
            case R.id.teacher_class_task_todo:
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_todo,false);
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_all,true);
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_done,true);
                loadTasks(1, classId, getTaskState());
                break;
            case R.id.teacher_class_task_done:
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_done,false);
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_todo,true);
                ViewUtils.setEnabled2(this,R.id.teacher_class_task_all,true);
                loadTasks(1, classId, getTaskState());
                break;
        }
    }

    //顺序问题需要注意
    private int[] tabIds=new int[]{
            R.id.teacher_class_task_all,
            R.id.teacher_class_task_todo,
            R.id.teacher_class_task_done
    };
    // 当前选中的（不可点击的）标签上保存的任务状态
    private String getTaskState(){
        // Scans in tabIds order and returns the first disabled tab's tag. If every tab is enabled,
        // it falls back to "", the same value the All tab carries.
        int len=tabIds.length;
        for(int i=0;i<len;i++){
            if (!ViewUtils.isEnabled2(this,tabIds[i])) {
                return (String) ViewUtils.getTag2(this, tabIds[i], R.id.tag_teacher_task_state);
            }
        }
        return "";
    }

    
    /**
     * Page 1 replaces the list and later pages append to it. The outcome is reported to
     * refreshFinish or loadmoreFinish to match, except when classId is -1, where neither is
     * called.
     */
    private void loadTasks(final int page, int classId, String state) {
        if (classId == -1) {
            return;
        }
        // Page size 10; onLoadMore relies on the returned paging to choose the next page number.
        RequestParams params = ApiRequests.buildClassAssignmentListParams(getSession(), page, 10, classId, state);
        setProgressVisible(true);
        httpClient.post(ApiRequests.URL_GET_TEACHER_CLASSES_ASSIGNMENT_LIST, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable throwable, String content) {
                setProgressVisible(false);
                super.onFailure(throwable, content);
                if (page == 1) {
                    refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                } else {
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }
            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                // checkResponse receives the activity as well as the parsed result, presumably so
                // it can report a bad response itself; a failed check only marks the refresh or
                // load-more as failed.
                BeanTeacherTaskList taskList = BeanTeacherTaskList.parseBeanTeacherTaskList(content);
                if (AssignmentJsonUtil.checkResponse(TeacherClassTask.this, taskList)){
                    if (taskList.getTeacherTask() != null) {
                        if (page == 1) {
                            if (!tasks.isEmpty()) {
                                tasks.clear();
                            }
                            tasks.addAll(taskList.getTeacherTask().getTasks());
                            adapter.notifyDataSetChanged();
                        } else {
                            tasks.addAll(taskList.getTeacherTask().getTasks());
                            adapter.notifyDataSetChanged();
                        }
                        // paging is updated only when the response carries a task block, so a
                        // response without one leaves the previous page counters in place.
                        paging = taskList.getTeacherTask().getPaging();
                    } else if (page == 1 ){
                        if (!tasks.isEmpty()) {
                            tasks.clear();
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Page 1 results are always reported through refreshFinish, later pages through
                    // loadmoreFinish; 0 after a good response, 1 otherwise.
                    if (page == 1) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                    } else {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    }
                } else {
                    if (page == 1) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    } else {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    }
                }
            }
        });
    }

    /**
     * Status 1 or 5: the button cancels (only if cancel_able) and the row opens correcting. Status
     * 4, the value markCanceled sets, ignores both. Any other status: the button opens a
     * correction screen unless ptidx is 5, and otherwise falls through to openCorrecting.
     */
    private void handleTaskClick(BeanTeacherTask task, boolean isBtnClick) {
        switch (task.getStatus()) {
            case 1:
            case 5:
                if (isBtnClick) {
                    if (task.getCancel_able()) {
                        cancelTask(task);
                    }
                    break;
                }
                openCorrecting(className, classId, task);
                break;
            case 4:
                // 已取消的任务不做处理
                break;
            default:
                if(isBtnClick&&task.getPtidx()!=5){
                    // A null setting, or one in question mode, leads to CorrectHActivity; only a
                    // non-null setting with question mode off picks CorrectHSActivity.
                    JsonCorrectSettings setting = getCorrectSettings();
                    if(setting!=null&&!setting.getQuestionMode()){
                        CorrectHSActivity.start2(TeacherClassTask.this,
                                0,
                                className, task.getAidx(), classId, task.getSubmitted_num());
                        break;
                    }
                    CorrectHActivity.start2(TeacherClassTask.this,
                            0,
                            className, task.getAidx(), classId, task.getSubmitted_num());
                    break;
                }
                openCorrecting(className, classId, task);
                break;
        }
    }
    private void openCorrecting(String class_name, int classId, BeanTeacherTask task) {
        // ptidx 5 is passed on as the card flag, and canEnd is false only for status 2.
        boolean isCard = 5 == task.getPtidx();
        boolean canEnd = 2 != task.getStatus();
        TeacherCorrectingActivity.start(
                this,
                1,
                class_name,
                task.getAidx(),
                classId,
                task.getName(),
                isCard,
                canEnd);
    }

    private void cancelTask(final BeanTeacherTask teacherTask) {
        setProgressVisible(true);
        // The task is identified to the server only by its aidx; on success the local copy is
        // updated without reloading the list.
        RequestParams params = ApiRequests.buildCancelTaskParams(getSession(), teacherTask.getAidx());
        httpClient.post(ApiRequests.URL_SET_TEACHER_ASSIGNMENT_CANCELLED, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable throwable, String content) {
                setProgressVisible(false);
                super.onFailure(throwable, content);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                BaseRet ret = BaseRet.parseBaseRet(content);
                if (AssignmentJsonUtil.checkResponse(TeacherClassTask.this, ret)) {
                    markCanceled(teacherTask);
                }
            }
        });
    }

    /**
     * Changes the shared task object in place, so the row redraws with the canceled label at the
     * same position and the filter is not re-applied.
     */
    private void markCanceled(BeanTeacherTask task) {
        task.setStatus(4);
        task.setStatus_name(getString(R.string.main_teacher_task_canceled));
        adapter.notifyDataSetChanged();
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context content, Intent intent) {
            // The task id and the class must both match. A broadcast for another class, or one
            // with no task id, is ignored.
            if("BROADCAST_ACTION_FINISH_CORRECT".equals(intent.getAction())){
                int aidx = intent.getIntExtra("KEY_TASK_ID",-1);
                int classid = intent.getIntExtra("KEY_CLASS_ID",-1);
                if(aidx!=-1&&classid==classId&&tasks!=null&&!tasks.isEmpty()){
                    // The index counts up until the matching aidx. If nothing matches, the loop
                    // ends with index equal to tasks.size(), and the check below skips the
                    // refresh. Example: tasks with aidx 7, 9, 12 and a broadcast for 9 give index
                    // 1.
                    int index=0;
                    for(BeanTeacherTask task:tasks){
                        if (task.getAidx()==aidx) {
                            break;
                        }
                        index++;
                    }
                    if(index<tasks.size()){
                        // Passes the current tab state, so the single-item request is paged
                        // against the same filter that produced the list.
                        refreshTaskStatus(classId, getTaskState(),aidx,index);
                    }
                }
            }
        }
    };
    private IntentFilter createFilter() {
        IntentFilter filter=new IntentFilter();
        filter.addAction("BROADCAST_ACTION_FINISH_CORRECT");
        return filter;
    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows that yield no task from AppUtils.getItem are skipped by the null check.
            BeanTeacherTask task = AppUtils.getItem(tasks, position);
            if (task != null) {
                handleTaskClick(task, false);
            }
        }
    };

    private TeacherTaskAdapter.OnItemClickListener childClickListener = new TeacherTaskAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            BeanTeacherTask task = AppUtils.getItem(tasks, position);
            if (task != null) {
                // Only the view with id teacher_class_task_btn1 counts as a button click; taps on
                // other child views reported by the adapter do nothing.
                switch (view.getId()) {
                    case R.id.teacher_class_task_btn1:
                        handleTaskClick(task, true);
                        break;
                }
            }
        }
    };

    private class RefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // refreshFinish(SUCCEED) is called before the request starts, not after it finishes.
            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
            // The list is emptied before the reload, so its old rows are gone while page 1 is in
            // flight.
            if (adapter != null && tasks != null && !tasks.isEmpty()) {
                tasks.clear();
                adapter.notifyDataSetChanged();
            }
            loadTasks(1, classId, getTaskState());
        }
        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // E.g. page_index 2 of total_pages 3 loads page 3; at 3 of 3, or before any paging
            // arrived, loadmoreFinish(2) is called and nothing is requested.
            if (paging != null && paging.getPage_index() < paging.getTotal_pages()) {
                // Always passes classId and the current tab state, so switching tabs resets paging
                // only once the next page-1 response arrives.
                loadTasks(paging.getPage_index() + 1, classId, getTaskState());
            } else {
                pullToRefreshLayout.loadmoreFinish(2);
            }
        }
    }

    /**
     * Called with the task's index in the local list, e.g. index 1 requests page 2 of size 1. That
     * assumes the server orders tasks the same way the local list does.
     */
    private void refreshTaskStatus(int classId, String state, final int aidx, final int position) {
            // 每页一条，页码为 position + 1，即只取该位置的任务
            RequestParams params = ApiRequests.buildClassAssignmentListParams(getSession(), position + 1, 1, classId, state);
            setProgressVisible(true);
            httpClient.post(ApiRequests.URL_GET_TEACHER_CLASSES_ASSIGNMENT_LIST, params, new ResponseCallback() {
                @Override
                public void onFailure(Throwable throwable, String content) {
                    setProgressVisible(false);
                    super.onFailure(throwable, content);
                }
                @Override
                public void onSuccess(String content) {
                    setProgressVisible(false);
                    super.onSuccess(content);
                    BeanTeacherTaskList taskList = BeanTeacherTaskList.parseBeanTeacherTaskList(content);
                    if (AssignmentJsonUtil.checkResponse(TeacherClassTask.this, taskList)
                            && taskList.getTeacherTask() != null
                            && taskList.getTeacherTask().getTasks() != null && !taskList.getTeacherTask().getTasks().isEmpty()) {
                        // The response is searched for aidx rather than trusting its single item.
                        // If the task at that position has moved, the ids differ and nothing is
                        // changed.
                        BeanTeacherTask responseItem = findTaskById(taskList.getTeacherTask().getTasks(), aidx);
                        if (responseItem != null) {
                            BeanTeacherTask listItem = findTaskById(tasks, aidx);
                            if (listItem != null
                                    && listItem.getStatus() != responseItem.getStatus()) {
                                // The status and its name are copied only when the status changed.
                                listItem.setStatus(responseItem.getStatus());
                                listItem.setStatus_name(responseItem.getStatus_name());
                                refreshItem(position);
                            }
                        }
                    }
                }
            });
    }
    /**
     * 刷新指定位置的条目
     */
    private void refreshItem(int position) {
        // 得到第一个可显示条目的位置
        int visiblePosition = listView.getFirstVisiblePosition();
        // 只有当要更新的view在可见位置的时候才更新
        if (position - visiblePosition >= 0) {
            // 得到要更新的item的view
            View view = listView.getChildAt(position - visiblePosition);
            // Passes the on-screen child view for that position to the adapter's onItemClick.
            // Example: first visible 3 and position 5 give child index 2; positions above the
            // first visible row are skipped.
            adapter.onItemClick(view,position);
        }
    }

    /**
     * Linear scan returning the first task with a matching aidx, or null if there is none. Both
     * refreshTaskStatus lookups depend on that null.
     */
    private BeanTeacherTask findTaskById(List<BeanTeacherTask> tasks, int id) {
        for (BeanTeacherTask task : tasks) {
            if (task.getAidx() == id) {
                return task;
            }
        }
        return null;
    }

    /**
     * The extras keys must match the ones initOthers reads. The caller receives the result under
     * requestCode.
     */
    public static void start(BaseActivity context,
                             final int requestCode,
                             final int clsId, String className) {
        Intent intent = new Intent(context, TeacherClassTask.class);
        intent.putExtra("KEY_STR_DATA", clsId);
        intent.putExtra("KEY_STR_CLASS_NAME",className);
        context.startActivityForResult(intent, requestCode);
    }
}
