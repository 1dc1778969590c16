/*
 * Queues a file download with the system DownloadManager and registers the caller's receiver for
 * the download-complete broadcast. Both methods build the same request: roaming is not allowed, a
 * notification is visible while the download runs, it appears in the Downloads UI, and the title
 * comes from a string resource. They differ only in the destination file name. The returned id
 * lets the receiver match a broadcast to this download. Each call registers the receiver again,
 * and the caller owns those registrations.
 */
package com.talverio.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import com.talverio.R;

import java.io.File;

public class DownloadHelper {
	public static long enqueueTempDownload(Activity activity, BroadcastReceiver receiver, String fileUrl, String dirPath, String fileName) {    
        // The temporary name adds ".download", so "a.pdf" is saved as "a.pdf.download" in dirPath.
        // The same name is shown as the description.
        String downloadFileName = fileName + ".download";
		DownloadManager.Request request = new DownloadManager.Request(    
                Uri.parse(fileUrl));    
        //漫游时不允许下载    
        request.setAllowedOverRoaming(false);    
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);    
        //设置文件的显示类型和路径    
        request.setTitle(activity.getString(R.string.str_file_download_title));    
        request.setDescription(downloadFileName);
        request.setVisibleInDownloadsUi(true);
        
        request.setDestinationUri(Uri.fromFile(new File(dirPath, downloadFileName)));  
        DownloadManager downloadmanager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);  
        final long downloadId = downloadmanager.enqueue(request);  
        // The receiver is registered after enqueue returns. Only the completion action is
        // filtered.
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
       
        return downloadId;    
    }

    public static long enqueueDownload(Activity activity, BroadcastReceiver receiver, String fileUrl, String filePath, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(fileUrl));
        //漫游时不允许下载
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        //设置文件的显示类型和路径
        request.setTitle(activity.getString(R.string.str_file_download_title));
        request.setDescription(fileName);
        request.setVisibleInDownloadsUi(true);

        // The destination is filePath/fileName exactly as given, with no temporary suffix.
        request.setDestinationUri(Uri.fromFile(new File(filePath, fileName)));
        DownloadManager downloadmanager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = downloadmanager.enqueue(request);
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        return downloadId;
    }
}
