/*
 * Lets the user browse resources by category, mark up to a fixed number of them for return to the
 * caller, and download each one into a per-item cache folder. initOthers restores the incoming
 * selection from JSON and then calls loadResourceTypes; when that succeeds, the first category is
 * selected and loadResources fetches page 1, whose rows applyLocalState tags with local download
 * and selection state. currentDownloadId is a single download slot shared by the row click
 * callback, the 500 ms poll driven by handler2 and the completion broadcast receiver. The poll and
 * the completion path free the slot by setting it back to -1, and only a free slot lets a new
 * download start. The confirm button sends the selection back as JSON under the same extra key it
 * was read from.
 */
package com.talverio.view;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.talverio.R;
import com.talverio.adapter.ResourceAdapter;
import com.talverio.adapter.ResourceTypeAdapter;
import com.talverio.bean.BeanPaging;
import com.talverio.bean.JsonResListParam;
import com.talverio.bean.JsonResTypeParam;
import com.talverio.bean.JsonResourceList;
import com.talverio.bean.JsonResourceType;
import com.talverio.bean.ResTransferItem;
import com.talverio.bean.ResponseBean;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.DownloadHelper;
import com.talverio.util.ItemFileUtils;
import com.talverio.util.LogUtil;
import com.talverio.util.MimeUtils;
import com.talverio.util.StorageUtils;
import com.talverio.util.ViewUtils;
import com.talverio.widget.HorizontalListView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ResourceListActivity extends BaseActivity {

    /**
     * Upper bound on the size of selectedItems, which also counts items carried in from the
     * caller; initOthers formats it into overflowMessage.
     */
    private static int MAX_SELECT_COUNT = 6;

    private PullToRefreshLayout refreshLayout;
    private HorizontalListView typeListView;
    private PullableListView resourceListView;


    /**
     * Category chips; the tap handler and buildTypeItems keep exactly one selected, and
     * getSelectedTypeId sends that chip's text as res_type.
     */
    private List<ResourceTypeAdapter.ResourceType> typeItems;
    private ResourceTypeAdapter typeAdapter;

    /**
     * Rows of the current category, with pages appended in order; a progress of 100 means the file
     * is downloaded, -1 means the download failed, and a download id other than -1 means a
     * download is tracked for that row.
     */
    private List<JsonResourceList.ResourceItem> resourceItems;
    private ResourceAdapter resourceAdapter;

    /**
     * Request JSON from the caller; appendTypeParams and appendListParams parse it and add fields,
     * or send it unchanged when parsing returns null.
     */
    private String filterData;
    private String paramsJson;
    private String scopeData;

    /**
     * Forwarded to the list query only when non-null and non-empty.
     */
    private ArrayList<Integer> units;

    /**
     * Paging info from the last non-empty page; onLoadMore reads it to pick the next page index.
     */
    private BeanPaging paging;
    /**
     * Resources picked for return, including those restored from KEY_STR_DATA; membership is
     * tested with contains against a freshly built ResTransferItem, so it depends on that class's
     * equals.
     */
    private ArrayList<ResTransferItem> selectedItems;
    /**
     * DownloadManager id of the one download this screen tracks, or -1 when the slot is free.
     */
    private long currentDownloadId = -1;

    private String taskPaperType;

    /**
     * May be replaced by a default string in appendListParams when empty, and keeps that value for
     * later requests.
     */
    private String lessonType;

    /**
     * Toast text for a selection that would go past MAX_SELECT_COUNT, built once in initOthers.
     */
    private String overflowMessage;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_resource_list);
    }

    @Override
    protected boolean isFullScreen() {
        // Besides answering true, this call also tints the status bar.
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        // Only views are looked up here; the lists and adapters are created in initOthers.
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.resource_refresh_view);
        typeListView = (HorizontalListView) findViewById(R.id.resource_type_list);
        resourceListView = (PullableListView) findViewById(R.id.resource_listview);
    }

    @Override
    protected void initListeners() {
        refreshLayout.setOnRefreshListener(new PullRefreshListener());

        // Both lists share one listener, which branches on the parent view's id.
        typeListView.setOnItemClickListener(itemClickListener);
        resourceListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initOthers() {
        titleMainText.setText(R.string.resource_list_title);

        titleLeftText.setVisibility(View.VISIBLE);
        titleLeftText.setText(R.string.title_left_space_2);

        // Turns the right title text into a blue confirm button with a normal right margin and no
        // drawables; onClick routes its taps to finishWithSelection.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleRightText.getLayoutParams();
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
        titleRightText.setLayoutParams(params);
        titleRightText.setText(R.string.confirm);
        titleRightText.setCompoundDrawables(null, null, null, null);
        titleRightText.setBackgroundResource(R.drawable.blue_button_bg);
        titleRightText.setVisibility(View.VISIBLE);

        typeItems = new ArrayList<>();
        typeAdapter = new ResourceTypeAdapter(this, typeItems, null);
        typeListView.setAdapter(typeAdapter);

        resourceItems = new ArrayList<>();
        // itemCallback receives taps on the select icon and the download area inside each row.
        resourceAdapter = new ResourceAdapter(this, resourceItems, itemCallback);
        resourceListView.setAdapter(resourceAdapter);

        // Created before the intent is read so that restored items can be added to it.
        selectedItems = new ArrayList();

        Intent intent = getIntent();

        if (intent != null) {
            String selectedJson = intent.getStringExtra("KEY_STR_DATA");
            paramsJson = intent.getStringExtra("KEY_PARAMS_JSON");
            filterData = intent.getStringExtra("KEY_FILTER_DATA");
            scopeData = intent.getStringExtra("KEY_SCOPE_DATA");
            units = intent.getIntegerArrayListExtra("KEY_UNITS");
            taskPaperType = intent.getStringExtra("KEY_TASK_PAPER_TYPE");
            lessonType = intent.getStringExtra("KEY_LESSON_TYPE");

            // A missing or empty string leaves the selection empty; a JSON array is added as
            // given, without capping its size, so getRemainingCount can start at zero or below.
            if (!TextUtils.isEmpty(selectedJson)) {
                Type type = new TypeToken<ArrayList<ResTransferItem>>() {}.getType();
                ArrayList<ResTransferItem> data = new Gson().fromJson(selectedJson, type);

                if (data != null && !data.isEmpty()) {
                    selectedItems.addAll(data);
                }
            }
        }

        // With a format such as "%d" the result contains 6, the current MAX_SELECT_COUNT.
        overflowMessage = String.format(getString(R.string.resource_extern_overflow_fmt), MAX_SELECT_COUNT);

        // Starts the chain: categories first, then page 1 of the first category.
        loadResourceTypes();
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean result) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean result) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued poll so pollDownloadStatus does not run after destroy. Then the in-flight
        // download is cancelled.
        handler2.removeMessages(1001);
        removeCurrentDownload();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps onDestroy from failing in that case.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the tracked download with DownloadManager.remove, which also deletes its partial or
     * finished file, and frees the slot; it does nothing when the slot is -1.
     */
    private void removeCurrentDownload() {
        LogUtil.logError("removeCurrentDownload","mCurrentDownloadId="+currentDownloadId);
        if (currentDownloadId != -1) {
            DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            mgr.remove(currentDownloadId);
            currentDownloadId = -1;
        }
    }

    /**
     * Message 1001 drives the progress poll. pollDownloadStatus re-queues it every 500 ms while
     * something changes.
     */
    private Handler handler2 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1001:
                    pollDownloadStatus();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Reads the DownloadManager row for the item's download id and folds it into the item. Returns
     * true for successful, running or failed status, and false when no row exists or the status is
     * pending or paused.
     */
    private boolean syncDownloadStatus(JsonResourceList.ResourceItem mItem) {
        DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(mItem.getDownloadId());
        Cursor cursor = mgr.query(query);

        boolean updated = false;
        if (cursor != null) {
            if(cursor.moveToFirst()){
                int statusInt = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                LogUtil.logError("progress","status="+(statusInt));
                // Success marks the row done, but currentDownloadId stays set until the receiver
                // clears it or the next poll finds no row still holding an id.
                if (statusInt == DownloadManager.STATUS_SUCCESSFUL) {
                    mItem.setProgress(100);
                    mItem.setDownloadId(-1);
                    updated = true;
                } else if (statusInt == DownloadManager.STATUS_RUNNING) {
                    int downLoadSizeInt = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int totalSizeInt = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    LogUtil.logError("progress","download_bytes="+(downLoadSizeInt));
                    LogUtil.logError("progress","total_bytes="+(totalSizeInt));
                    // When the total is unknown and reported as -1, it is below the downloaded
                    // count, so the row only jumps to 100 if the file is already in the cache.
                    if (totalSizeInt >= downLoadSizeInt) {
                        if (downLoadSizeInt >= totalSizeInt) {
                            mItem.setProgress(100);
                            mItem.setDownloadId(-1);
                        } else {
                            // For example, 300 of 1200 bytes gives 300 * 100 / 1200 = 25;
                            // multiplying as a long avoids int overflow for files larger than
                            // about 21 MB.
                            int progress = (int) (downLoadSizeInt * 100L / totalSizeInt);
                            if (progress != mItem.getProgress()) {
                                mItem.setProgress(progress);
                            }
                        }
                    } else if (ItemFileUtils.isItemDownloaded(cacheDir, mItem)) {
                        mItem.setProgress(100);
                        mItem.setDownloadId(-1);
                    }
                    updated = true;
                } else if (statusInt == DownloadManager.STATUS_FAILED) {
                    markItemFailed(mItem);
                    currentDownloadId = -1;
                    updated = true;
                }
            }
            cursor.close();
        }

        LogUtil.logError("progress","progress="+(mItem.getProgress()));
        return updated;
    }

    /**
     * One poll step. It stops at the first item whose state changed. If nothing changed, polling
     * continues while an item still holds a download id, otherwise it ends and the slot is freed.
     */
    private void pollDownloadStatus() {
        boolean needUpdate = false;
        boolean inFlight = false;
        // Rows are scanned only while the slot is held; once it is -1, the poll falls through to
        // the last branch and stops.
        if (currentDownloadId != -1){
            for (JsonResourceList.ResourceItem item : resourceItems) {
                if (-1 != item.getDownloadId()) {
                    if (syncDownloadStatus(item)) {
                        needUpdate = true;
                        break;
                    }
                    inFlight = true;
                }
            }
        }
        if (needUpdate){
            LogUtil.logError("needUpdate", "needUpdate true");
            resourceAdapter.notifyDataSetChanged();
            handler2.removeMessages(1001);
            // Removing before sending keeps at most one pending 1001 message, so the click and an
            // earlier poll cannot pile up parallel poll loops.
            handler2.sendEmptyMessageDelayed(1001,500L);
        }else if (inFlight) {
            handler2.removeMessages(1001);
            handler2.sendEmptyMessageDelayed(1001,500L);
        }else {
            // Nothing is in flight, so the slot is freed and no further poll is queued.
            currentDownloadId = -1;
        }
    }

    /**
     * Handles taps on child views inside a row, keyed by the tapped view's id; a null item for the
     * position is ignored.
     */
    private ItemClickListener itemCallback = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            JsonResourceList.ResourceItem item = AppUtils.getItem(resourceItems, position);
            if (item != null) {

                switch (view.getId()) {
                    case R.id.file_icon_select:
                        boolean selected = !item.getSelected();
                        if (selected) {
                            // When no slot remains the tap is refused, and the break leaves the
                            // row's selected flag unchanged.
                            int correctCount = getRemainingCount();
                            if (correctCount < 1) {
                                showToast(overflowMessage);
                                break;
                            }

                            // The transfer item records the cache path where this row's download
                            // would be stored, whether or not that file exists yet.
                            selectedItems.add(new ResTransferItem(item.getUri(), item.getName(),
                                    item.getSize(), ItemFileUtils.getItemFilePath(cacheDir, item.getId(), item.getName()),
                                    item.getId(), item.getExtend()));
                        } else {
                            // Deselection builds an equal-valued copy to find and remove the
                            // stored entry, relying on ResTransferItem.equals.
                            ResTransferItem mResTransferItem = new ResTransferItem(item.getUri(), item.getName(),
                                    item.getSize(), ItemFileUtils.getItemFilePath(cacheDir, item.getId(), item.getName()),
                                    item.getId(), item.getExtend());

                            if (selectedItems.contains(mResTransferItem)) {
                                selectedItems.remove(mResTransferItem);
                            }
                        }

                        item.setSelected(selected);
                        resourceAdapter.notifyDataSetChanged();
                        break;
                    case R.id.file_download_layout:

                        LogUtil.logError("mOnClickCallBack", "check mCurrentDownloadId=" + currentDownloadId );

                        int mProgress = item.getProgress();
                        // Three cases: with the slot free and the file not downloaded, a download
                        // starts; a downloaded file is opened; anything else, such as another
                        // download in flight, shows an in-progress toast. A failed row has
                        // progress -1, so it can be retried once the slot is free.
                        if (currentDownloadId == -1 && 100 != mProgress) {
                            // enqueueDownload creates the path cacheDir/<id> as a directory;
                            // getItemIdFromFile later reads the id back from the downloaded file's
                            // parent folder name.
                            File file = new File(cacheDir, String.valueOf(item.getId()));
                            currentDownloadId = enqueueDownload(item.getUri(), file.getAbsolutePath(),item.getName());
                            LogUtil.logError("OnClickCallBack", "mCurrentDownloadId=" + currentDownloadId);
                            // Progress 0 and the new id mark the row as in flight, so
                            // pollDownloadStatus scans it.
                            item.setProgress(0);
                            item.setDownloadId(currentDownloadId);
                            resourceAdapter.notifyDataSetChanged();
                            // Starts the poll loop 500 ms from now.
                            handler2.sendEmptyMessageDelayed(1001, 500L);
                        } else if(100 == mProgress){
                            openDownloadedFile(item);
                        }else{
                            showToast(R.string.resource_file_in_downloading);
                        }
                        break;
                }
            }
        }
    };

    /**
     * For example, 4 selected items give 6 - 4 = 2; the result is negative when the caller passed
     * in more than six.
     */
    private int getRemainingCount() {
        int count = 0;
        if (selectedItems != null && !selectedItems.isEmpty()) {
            count = selectedItems.size();
        }
        return MAX_SELECT_COUNT - count;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            switch (parent.getId()) {
                case R.id.resource_type_list:
                    ResourceTypeAdapter.ResourceType item = AppUtils.getItem(typeItems, pos);
                    if(item != null) {
                        // Selection is by reference: the tapped entry is set and every other entry
                        // is cleared.
                        for(ResourceTypeAdapter.ResourceType type : typeItems) {
                            type.setSelected(type == item);
                        }

                        // Old rows are cleared at once so the previous category's rows do not stay
                        // on screen while page 1 of the new category loads.
                        if (resourceAdapter != null && resourceItems != null && !resourceItems.isEmpty()) {
                            resourceItems.clear();
                            resourceAdapter.notifyDataSetChanged();
                        }

                        loadResources(1);

                        typeAdapter.notifyDataSetChanged();
                    }

                    break;
                case R.id.resource_listview:
                    JsonResourceList.ResourceItem mItem = AppUtils.getItem(resourceItems, pos);
                    if(mItem != null) {
                        // Tapping a row body opens the file only if it is already in the cache;
                        // otherwise nothing happens.
                        openDownloadedFile(mItem);
                    }
                    break;
            }
        }
    };

    /**
     * Opens the cached file with the item's extend value as the MIME type, and does nothing when
     * the file is not present.
     */
    private void openDownloadedFile(JsonResourceList.ResourceItem mItem) {
        File file = new File(ItemFileUtils.getItemFilePath(cacheDir, mItem.getId(), mItem.getName()));
        if (file != null && file.exists()) {
            String mime = mItem.getExtend();
            if (TextUtils.isEmpty(mime)) {
                MimeUtils.getExtension(mItem.getName());
            }
            AppUtils.openFile(this, file, mime);
        }
    }

    /**
     * Handles the two title texts by id: the left one goes back and the right one confirms.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
            case R.id.title_right_text:
                finishWithSelection();
                break;
        }
    }

    /**
     * Both branches finish with RESULT_OK and the list serialized under KEY_STR_DATA, so an empty
     * selection returns "[]". The launch intent is reused, so its other extras go back to the
     * caller as well.
     */
    private void finishWithSelection() {
        if (selectedItems != null && !selectedItems.isEmpty()) {
            Intent intent = getIntent();
            intent.putExtra("KEY_STR_DATA", new Gson().toJson(selectedItems));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = getIntent();
            selectedItems.clear();
            intent.putExtra("KEY_STR_DATA", new Gson().toJson(selectedItems));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Reacts only to completion broadcasts whose id equals the tracked download; completions for
     * any other id are ignored.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downLoadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downLoadID == currentDownloadId) {
                    onDownloadComplete(downLoadID);
                }
            }
        }
    };

    /**
     * Resolves the finished download's local file through DownloadManager and StorageUtils.
     * Success passes an existing file on, failure marks the tracked row, and any other status
     * leaves the work to the poll.
     */
    private void onDownloadComplete(long downloadId) {
        DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = mgr.query(query);
        if (cursor.moveToFirst()) {
            int statusInt = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (statusInt) {
                case DownloadManager.STATUS_SUCCESSFUL: {
                    Uri uri = mgr.getUriForDownloadedFile(downloadId);
                    if (uri != null) {
                        String path = StorageUtils.getPathFromUri(this, uri);
                        File file = new File(path);
                        if (file != null && file.exists()) {
                            onDownloadedFile(downloadId, file);
                        }
                    }
                    break;
                }
                case DownloadManager.STATUS_FAILED:
                    onDownloadFailed();
                    break;
            }
        }
        cursor.close();
    }

    /**
     * Linear search of the loaded rows; returns null when the item is not on a loaded page, for
     * example after the category changed.
     */
    private JsonResourceList.ResourceItem findItemById(long id) {
        if (resourceItems != null && !resourceItems.isEmpty()) {
            for (JsonResourceList.ResourceItem item : resourceItems) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when there is no parent or its name is not an int.
     */
    private int getItemIdFromFile(File file) {
        // The parent directory is named after the item id
        int result = 0;
        File parent = file.getParentFile();
        if (parent != null) {
            try {
                result = Integer.parseInt(parent.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps the file back to its row through the parent folder name. When no loaded row matches,
     * nothing changes here, and the next poll frees the slot.
     */
    private void onDownloadedFile(long downloadId, File file) {
        JsonResourceList.ResourceItem mResourceItem = findItemById(getItemIdFromFile(file));
        if (mResourceItem != null) {
            if (file.getName().endsWith(".download")){
                //处理.download下载的文件名为正常文件名
                String path = file.getAbsolutePath();
                // For example, .../42/notes.pdf.download is renamed to .../42/notes.pdf.
                int endPos = path.lastIndexOf(".download");
                if (endPos != -1){
                    String newPath = path.substring(0, endPos);
                    file.renameTo(new File(newPath));
                }
            }
            mResourceItem.setProgress(100);
            mResourceItem.setDownloadId(-1);
            currentDownloadId = -1;
            resourceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Progress -1 marks the failure and allows a later retry tap; any file at the item's cache
     * path is deleted. The slot is left for the caller to free.
     */
    private void markItemFailed(JsonResourceList.ResourceItem mResourceItem) {
        mResourceItem.setProgress(-1);
        mResourceItem.setDownloadId(-1);
        File file = new File(ItemFileUtils.getItemFilePath(cacheDir, mResourceItem.getId(), mResourceItem.getName()));
        if (file.exists()) {
            StorageUtils.deleteFileSafely(file);
        }
        showToast(R.string.str_file_download_fail);
    }

    /**
     * Finds the row by currentDownloadId, so it has to run before the slot is cleared below.
     */
    private void onDownloadFailed() {
        for (JsonResourceList.ResourceItem item : resourceItems) {
            if (currentDownloadId == item.getDownloadId()) {
                markItemFailed(item);
                break;
            }
        }
        currentDownloadId = -1;
        resourceAdapter.notifyDataSetChanged();
    }

    /**
     * Creates localFile as a directory if it does not exist, then passes the URL, that path, the
     * display name and the receiver to DownloadHelper; the returned id becomes currentDownloadId.
     */
    private long enqueueDownload(String url, String localFile, String fileName) {
        File file = new File(localFile);
        if(!file.exists()) {
            file.mkdirs();
        }
        LogUtil.logError("downloadFile", "url:" + url);
        return DownloadHelper.enqueueDownload(this, downloadReceiver, url, localFile,fileName);
    }

    /**
     * Changes and returns the same list: rows already in the cache get progress 100, and each
     * row's selected flag is recomputed from selectedItems, so selections carry across pages and
     * category changes.
     */
    private List<JsonResourceList.ResourceItem> applyLocalState(List<JsonResourceList.ResourceItem> items) {
        if (items != null && !items.isEmpty()) {
            for (JsonResourceList.ResourceItem item : items) {
                if (ItemFileUtils.isItemDownloaded(cacheDir, item)) {
                    item.setProgress(100);
                    item.setDownloadId(-1);
                }

                ResTransferItem mResTransferItem = new ResTransferItem(item.getUri(), item.getName(),
                        item.getSize(), ItemFileUtils.getItemFilePath(cacheDir, item.getId(), item.getName()),
                        item.getId(), item.getExtend());

                if (selectedItems.contains(mResTransferItem)) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
        }
        return items;
    }

    /**
     * Wraps each type string as an unselected chip and then selects the first, so
     * getSelectedTypeId has a value for the first list request; empty input gives an empty list.
     */
    private ArrayList<ResourceTypeAdapter.ResourceType> buildTypeItems(List<String> typeList) {
        ArrayList<ResourceTypeAdapter.ResourceType> items = new ArrayList<>();

        for (String typeItem : typeList) {
            ResourceTypeAdapter.ResourceType mResType = new ResourceTypeAdapter.ResourceType();
            mResType.setText(typeItem);
            mResType.setSelected(false);
            items.add(mResType);
        }

        if (!items.isEmpty()) {
            items.get(0).setSelected(true);
        }
        return items;
    }

    /**
     * When parsing returns null, the original string is sent unchanged, without the paper and
     * lesson types.
     */
    private String appendTypeParams(String filterData) {
        String data = filterData;
        JsonResTypeParam mResTypeParam = JsonResTypeParam.parse(data);
        if (mResTypeParam != null) {
            mResTypeParam.setTaskpaper_type(taskPaperType);
            mResTypeParam.setLesson_type(lessonType);
            String json = new Gson().toJson(mResTypeParam);
            data = json;
        }
        return data;
    }

    /**
     * Appends to typeItems without clearing it, and is called only from initOthers. A failed check
     * or an empty type list ends the chain, and no resources are loaded.
     */
    private void loadResourceTypes() {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildParamsJsonParams(getSession(), appendTypeParams(filterData));
        String url = ApiRequests.URL_GET_TEACHER_ASSIGNMENT_RESOURCE_TYPES;
        httpClient.post(url, params, new ResponseCallback() {

            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                setProgressVisible(false);

                JsonResourceType mJsonResourceType = JsonResourceType.parse(response);
                if (AssignmentJsonUtil.checkResponse(ResourceListActivity.this, mJsonResourceType)) {
                    if (mJsonResourceType.getTypeList() != null && !mJsonResourceType.getTypeList().isEmpty()) {
                        typeItems.addAll(buildTypeItems(mJsonResourceType.getTypeList()));
                        typeAdapter.notifyDataSetChanged();

                        // 加载资源分类列表后，加载第一页资源
                        loadResources(1);
                    }
                }
            }
        });
    }

    /**
     * Returns the text of the first selected chip, or "" when none is selected.
     */
    private String getSelectedTypeId() {
        if(typeItems != null && !typeItems.isEmpty()) {
            for(ResourceTypeAdapter.ResourceType type : typeItems) {
                if(type.isSelected()) {
                    return type.getText();
                }
            }
        }
        return "";
    }

    /**
     * Builds the list request JSON from filterData by adding the paper type, the lesson type,
     * units when present and the selected category as res_type.
     */
    private String appendListParams(String filterData) {
        String data = filterData;
        JsonResListParam mResTypeParam = JsonResListParam.parse(data);
        if (mResTypeParam != null) {
            mResTypeParam.setTaskpaper_type(taskPaperType);

            if (TextUtils.isEmpty(lessonType)) {
                // Writing the default back into the field keeps it for later pages and categories.
                lessonType = getString(R.string.resource_default_lesson_type);
            }
            mResTypeParam.setLesson_type(lessonType);

            if (units != null && !units.isEmpty()) {
                mResTypeParam.setUnits(units);
            }

            mResTypeParam.setRes_type(getSelectedTypeId());

            String json = new Gson().toJson(mResTypeParam);
            data = json;
        }
        return data;
    }

    /**
     * Posts a request for pageIndex with a page size of 10; page 1 replaces the rows and later
     * pages append to them. refreshFinish reports page 1 and loadmoreFinish reports other pages,
     * so the spinner for the gesture that started the request is the one that stops.
     */
    private void loadResources(final int pageIndex) {
        // The empty view stays hidden during loading and appears again only when page 1 returns no
        // rows.
        ViewUtils.setVisible(this, R.id.resource_empty_view, false);
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildPagedParamsJson(getSession(), appendListParams(filterData), pageIndex, 10);
        String url = ApiRequests.URL_GET_TEACHER_ASSIGNMENT_RESOURCE_LIST;
        httpClient.post(url, params, new ResponseCallback() {

            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
                if (1 == pageIndex) {
                    refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                } else {
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                setProgressVisible(false);

                JsonResourceList mJsonResourceList = JsonResourceList.parse(response);
                if (AssignmentJsonUtil.checkResponse(ResourceListActivity.this, mJsonResourceList)) {
                    if (mJsonResourceList.getResourceList() != null && mJsonResourceList.getResourceList().getItems() != null
                            && !mJsonResourceList.getResourceList().getItems().isEmpty()) {
                        // Page 1 replaces any rows still present; later pages go after them.
                        if (pageIndex == 1) {
                            if (!resourceItems.isEmpty()) {
                                resourceItems.clear();
                            }
                        }
                        List<JsonResourceList.ResourceItem> items = applyLocalState(mJsonResourceList.getResourceList().getItems());
                        resourceItems.addAll(items);
                        resourceAdapter.notifyDataSetChanged();

                        // Updated only on a non-empty page, so an empty later page leaves the
                        // previous paging in place.
                        paging = mJsonResourceList.getResourceList().getPaging();
                    } else {
                        if (pageIndex == 1) {
                            if (!resourceItems.isEmpty()) {
                                resourceItems.clear();
                            }

                            // 显示分类下’暂无资源‘！
                            ViewUtils.setVisible(ResourceListActivity.this, R.id.resource_empty_view, true);
                        }

                        // 刷新列表，如果有之前数据，则刷新之；如果之前数据为空，刷新为空界面！
                        resourceAdapter.notifyDataSetChanged();
                    }

                    if (1 == pageIndex) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                    } else {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    }
                } else {
                    if (1 == pageIndex) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    } else {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    }
                }
            }
        });
    }

    /**
     * Starts the screen for a result. The selection is added only when non-empty, which matches
     * the empty-string check in initOthers; null units come back as null from
     * getIntegerArrayListExtra, and then no units are sent.
     */
    public static void launch(BaseActivity activity, int requestCode, String params, ArrayList<ResTransferItem> selectedItems,String filterData, String scopeData,ArrayList<Integer> units,String taskType,String lessonType) {
        Intent intent = new Intent(activity, ResourceListActivity.class);
        intent.putExtra("KEY_PARAMS_JSON", params);
        if (selectedItems != null && !selectedItems.isEmpty()) {
            intent.putExtra("KEY_STR_DATA", new Gson().toJson(selectedItems));
        }
        intent.putExtra("KEY_FILTER_DATA", filterData);
        intent.putExtra("KEY_SCOPE_DATA", scopeData);
        intent.putExtra("KEY_TASK_PAPER_TYPE", taskType);
        intent.putExtra("KEY_LESSON_TYPE", lessonType);
        intent.putIntegerArrayListExtra("KEY_UNITS",units);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A pull down reloads page 1 of the selected category; a pull up loads the next page.
     */
    private class PullRefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout refreshView) {
            // The header is closed immediately; loadResources later calls refreshFinish again with
            // the real result for page 1.
            refreshView.refreshFinish(PullToRefreshLayout.SUCCEED);


            if (resourceAdapter != null && resourceItems != null && !resourceItems.isEmpty()) {
                resourceItems.clear();
                resourceAdapter.notifyDataSetChanged();
            }

            // 隐藏空视图
            ViewUtils.setVisible(ResourceListActivity.this, R.id.resource_empty_view, false);

            loadResources(1);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout refreshView) {
            // For example, page_index 2 of total_pages 3 requests page 3. Null paging, before any
            // page arrived, gets loadmoreFinish(2) instead.
            if (paging != null && paging.getPage_index() < paging.getTotal_pages()) {
                loadResources(paging.getPage_index() + 1);
            } else {
                refreshView.loadmoreFinish(2);
            }
        }
    }
}
