/*
 * Queues file uploads requested through start intents and runs them one at a time on a single
 * background thread. onStartCommand reads the file path, sub-directory and file name extras and
 * adds an item to the static queue. It then starts the worker on first use, or wakes it when the
 * queue had been empty. The worker takes the head item, uploads it synchronously through
 * OssManager, then removes it and reports the path and result code to UploadManager. The queue and
 * the started flag are static, so they are shared across service instances.
 */
package com.talverio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talverio.util.LogUtil;
import com.talverio.util.OssManager;
import com.talverio.util.UploadManager;

import java.util.ArrayList;

public class FileUploadService extends Service {
    private static final String TAG = FileUploadService.class.getSimpleName();

    class UploadWorker implements Runnable {

        @Override
        public void run() {
            while (true) {
                synchronized (uploadList) {
                    if (uploadList.isEmpty()) {
                        try {
                            LogUtil.logError(TAG, "mUploadList wait!!");
                            uploadList.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                long curTime = System.currentTimeMillis();
                // The item stays in the queue while it uploads, so getQueueSize counts it and a
                // new request does not see an empty queue.
                UploadItem item = getItem(0);
                if (item != null) {
                    OssManager ossManager = OssManager.getInstance();
                    ossManager.init(getApplicationContext());
                    String errorCode = ossManager.uploadSync(item.filePath, item.subDir, item.fileName, null);
                    // The item is removed before reporting, whatever the error code, so this loop
                    // does not retry a failed upload.
                    removeItem(item);
                    UploadManager.getInstance().onUploaded(getApplicationContext(), item.filePath, errorCode);
                    LogUtil.logError(TAG, "OSS upload: " + (System.currentTimeMillis() - curTime) + "ms  " + errorCode);
                }
            }
        }
    }

    // 本地待上传队列
    private static ArrayList<UploadItem> uploadList = new ArrayList<>();

    private static boolean workerStarted = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work arrives only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !intent.equals(null)) {
            String filePath = intent.getStringExtra("KEY_STRING_FILE_PATH");
            String subDir = intent.getStringExtra("KEY_STRING_SUB_DIR");
            String fileName = intent.getStringExtra("KEY_STRING_FILE_NAME");

            // A request missing any of the three extras is dropped without a reply.
            if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(subDir) && !TextUtils.isEmpty(fileName)) {
                enqueue(new UploadItem(filePath, subDir, fileName));
                // workerStarted is set here, before the worker thread is started.
                if (!workerStarted) {
                    workerStarted = true;
                    new Thread(new UploadWorker()).start();
                }
                else if (getQueueSize() == 1) {
                    // notify must be called while holding the monitor of uploadList, the same
                    // object the worker waits on.
                    synchronized (uploadList) {
                        uploadList.notify();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Locks the class object, as the other static methods do, not uploadList.
     */
    public synchronized static void enqueue(UploadItem item) {
        uploadList.add(item);
        LogUtil.logError(TAG, "mUploadList size:" + uploadList.size());
    }

    public synchronized static void removeItem(UploadItem item) {
        int i = uploadList.indexOf(item);
        if (i >= 0 && i < uploadList.size()) {
            uploadList.remove(i);
        }
    }

    public synchronized static int getQueueSize() {
        return uploadList.size();
    }

    public synchronized static UploadItem getItem(int index) {
        UploadItem item = null;
        if (index >= 0 && index < uploadList.size()) {
            item = uploadList.get(index);
        }
        return item;
    }

    public static class UploadItem {
        public String filePath;
        public String subDir;
        public String fileName;

        public UploadItem(String filePath, String subDir, String fileName) {
            this.filePath = filePath;
            this.subDir = subDir;
            this.fileName = fileName;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal when their file paths hash alike, so removeItem matches on the
            // path and ignores subDir and fileName.
            return hashCode() == o.hashCode();
        }

        @Override
        public int hashCode() {
            return filePath.hashCode();
        }
    }
}
