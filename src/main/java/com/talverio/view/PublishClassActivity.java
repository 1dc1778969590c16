/*
 * Edits the selection flags of one class and its students, then hands the edited class back to the
 * caller. The class arrives as JSON under KEY_STR_DATA and is parsed into classInfo. It is then
 * turned into classItems, a flat list that the adapter and both click listeners read and change.
 * Each change is mirrored into classInfo through SelectionHelper and followed by
 * notifyDataSetChanged. Pressing back, or the title's left text, serializes classInfo into the
 * same extra and finishes with RESULT_OK.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.adapter.PublishGroupAdapter;
import com.talverio.bean.JsonPublishClassStudent;
import com.talverio.bean.ResponseBean;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AppUtils;
import com.talverio.util.SelectionHelper;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;

import java.util.List;

public class PublishClassActivity extends BaseActivity {

    private List<PublishGroupAdapter.PublishGroupItem> classItems;
    /**
     * Stays null when the extra is missing or empty, which makes initOthers finish the screen at
     * once.
     */
    JsonPublishClassStudent.Classes classInfo;
    private PublishGroupAdapter adapter;
    private ListView listView;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        //设置contentView
        setContentView(R.layout.activity_publish_class_group);
    }

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this,R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        listView = (ListView) findViewById(R.id.publish_class_listview);
    }

    @Override
    protected void initListeners() {
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initOthers() {
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
        Intent intent = getIntent();
        if (intent != null) {
            String json = intent.getStringExtra("KEY_STR_DATA");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                classInfo = gson.fromJson(json, JsonPublishClassStudent.Classes.class);
            }
        }
        // Returning here skips the title and adapter setup, so classItems and adapter stay null.
        if (classInfo == null) {
            finish();
            return;
        }

        titleMainText.setText(classInfo.getName());
        titleLeftText.setVisibility(View.VISIBLE);
        // The select-all control starts from the class's own is_selected flag.
        ViewUtils.setSelected3(this, R.id.publish_class_select, classInfo.getIs_selected());
        ViewUtils.setText2(this, R.id.publish_class_total_num,
                String.format(getString(R.string.publish_class_total_format),
                        classInfo.getStudents_num()));

        classItems = SelectionHelper.buildStudentList(classInfo);
        adapter = new PublishGroupAdapter(this, imageLoader, classItems, itemSelectListener);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean response) {

    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Reuses the launching intent and overwrites its KEY_STR_DATA with the edited class, so the
     * caller reads the result under the same key it sent.
     */
    private void finishWithResult() {
        Intent intent = getIntent();
        Gson gson = new Gson();
        intent.putExtra("KEY_STR_DATA", gson.toJson(classInfo));
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
            case R.id.publish_class_select:
                toggleSelectAll();
                break;
        }
    }

    /**
     * Flips the select-all view, passes the new state to SelectionHelper for both the list and the
     * class, sets the class flag, then redraws.
     */
    private void toggleSelectAll() {
        boolean selected = !ViewUtils.isSelected2(this, R.id.publish_class_select);
        ViewUtils.setSelected3(this, R.id.publish_class_select, selected);
        SelectionHelper.setAllSelected(classItems, selected);
        SelectionHelper.setAllClassSelected(classInfo, selected);
        classInfo.setIs_selected(selected);
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the per-row select control that the adapter reports. It toggles is_selected on the
     * tapped item. When the adapter reports that item's group (looked up by getIndex) as selected,
     * it also passes the change for that id across classItems. The classInfo entry with the same
     * id is updated in either case.
     */
    private ItemClickListener itemSelectListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            PublishGroupAdapter.PublishGroupItem item = AppUtils.getItem(classItems, position);
            if (item != null) {
                boolean selected = !item.getIs_selected();
                item.setIs_selected(selected);
                int id = item.getId();
                boolean b = adapter.isGroupSelected(item.getIndex());
                if (b) {
                    SelectionHelper.updateStudentSelection(classItems, id, selected);
                }
                SelectionHelper.setSelectionById(classInfo, id, selected);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * A row tap toggles the checked state only when the row's group is selected. The rows that
     * follow are those whose index equals the tapped item's id: tapping an item with id 3 sets
     * selected on every row with index 3. normalizeStudentStates runs after each tap, even when
     * nothing was toggled.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PublishGroupAdapter.PublishGroupItem item = AppUtils.getItem(classItems, position);
            if (item != null) {
                if (adapter.isGroupSelected(item.getIndex())) {
                    boolean selected = !item.isChecked();
                    item.setChecked(selected);
                    for (PublishGroupAdapter.PublishGroupItem groupItem : classItems) {
                        if (groupItem.getIndex() == item.getId()) {
                            groupItem.setSelected(selected);
                        }
                    }
                }
                SelectionHelper.normalizeStudentStates(classItems);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the Volley queue that the adapter's image loader uses.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * The caller picks the request code that will come back alongside the RESULT_OK set in
     * finishWithResult.
     */
    public static void start(BaseActivity activity, int requestCode, String json) {
        Intent intent = new Intent(activity, PublishClassActivity.class);
        intent.putExtra("KEY_STR_DATA", json);
        activity.startActivityForResult(intent, requestCode);
    }
}
