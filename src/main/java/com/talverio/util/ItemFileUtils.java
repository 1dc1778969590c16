/*
 * Resolves where downloaded item resources live on disk: a folder named by the item id under a
 * root directory, holding one file per resource name. getItemDir creates that folder.
 * getItemFilePath and isItemDownloaded only look, and return an empty string or false unless both
 * the folder and the named regular file exist.
 */
package com.talverio.util;

import android.text.TextUtils;

import com.talverio.bean.JsonResourceList;

import java.io.File;

/**
 * 题目资源文件的路径工具类
 */
public class ItemFileUtils {
	
	/**
	 * 获取（并创建）题目目录，格式是 SDPath/id
	 */
	public static String getItemDir(File sdcardDirPath, int itemId) {
		String path = "" ;
		
		// For id 42 this is root/42; ensureDir creates it and any missing parents before the
		// absolute path is returned.
		File itemDir = new File(sdcardDirPath,String.valueOf(itemId));
		if(itemDir != null ){
			StorageUtils.ensureDir(itemDir);			
			path = itemDir.getAbsolutePath();
		}
		
		return path;
	}
	
	/**
	 * 获取已存在的题目文件路径，格式是 SDPath/id/name，不存在时返回空串
	 */
	public static String getItemFilePath(File sdcardDirPath, int itemId , String fileName) {
		String path = "" ;

		File itemDir = new File(sdcardDirPath,String.valueOf(itemId));
		if(itemDir != null && itemDir.exists() && itemDir.isDirectory() && !TextUtils.isEmpty(fileName)){
			
			File f = new File(itemDir, fileName);
			
			if(f != null && f.exists() && f.isFile()){
				path = f.getAbsolutePath();
			}

		}		
		
		return path;
	}
	/**
	 * 判断是否已经下载
	 */
	public static boolean isItemDownloaded(File sdcardDirPath, JsonResourceList.ResourceItem resourceItem){
		boolean isDownloadOk = false;

		// A null resourceItem throws here; an empty name, a missing folder, or a directory in
		// place of the file all end in false.
		File itemDir = new File(sdcardDirPath,String.valueOf(resourceItem.getId()));
		LogUtil.logError("isFileAlreadyDownload", "itemDir:"+itemDir.getAbsolutePath());
			if(itemDir != null && itemDir.exists() && itemDir.isDirectory()){
				String fName = resourceItem.getName();
				LogUtil.logError("isFileAlreadyDownload", "fName:"+fName);
				if(!TextUtils.isEmpty(fName)){
					
					File f = new File(itemDir, fName);
					
					LogUtil.logError("isFileAlreadyDownload", "f:"+f.getAbsolutePath());
					if(f != null && f.exists() && f.isFile()){
						LogUtil.logError("isFileAlreadyDownload", "true");
                         return true;
					}					
				}						
				
				LogUtil.logError("isFileAlreadyDownload", "safeDeleteFiles");
			}
		
		LogUtil.logError("isFileAlreadyDownload", "false");		
		return isDownloadOk;
	}
	
	public static boolean isNonZero(int c) {
	    return  c != 0;
	}
	
}
