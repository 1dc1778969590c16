/*
 * Central file-system helper rooted at a Talverio folder on primary external storage. It deletes
 * files by first renaming them to a timestamped name. It stores paper beans as Gson JSON encrypted
 * by DesCipher in a file named by an integer id, and reads them back with the same key. It also
 * saves bitmaps as PNG, reads whole text files as UTF-8, classifies files by MIME type, and
 * resolves content, document and file Uris to filesystem paths, falling back to mount tables when
 * a document lives on a removable volume.
 */
package com.talverio.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talverio.bean.BeanPaper;
import com.talverio.util.codec.DesCipher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * 文件存储工具类，定义读写的根路径
 */
public class StorageUtils {

	/**
	 * Built from the external storage directory when the class loads; the folders are not created
	 * here, so callers use ensureDir.
	 */
	public  static  final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/Talverio";
	public  static  final String IMAGE_DIR = ROOT_DIR + "/Image";
	public  static  final String DATA_DIR = ROOT_DIR + "/Data";
	public  static  final String DOWNLOAD_DIR = ROOT_DIR + "/Download";
	public  static  final String CONFIG_DIR = ROOT_DIR + "/Config";
	public  static  final String CACHE_DIR = ROOT_DIR + "/Cache";
	public  static  final String CRASH_DIR = ROOT_DIR + "/Crash";
	public  static  final String RESOURCE_DIR = ROOT_DIR + "/Resource";

	/**
	 * Does nothing when the path already exists, even as a regular file; otherwise mkdirs creates
	 * any missing parents, and its result is not reported.
	 */
	public  static void ensureDir(File dir) {
		if (!dir.exists())
			dir.mkdirs();
	}


	public static void deleteFileSafely(File f) {
		if(f != null && f.exists() && f.isFile()){
			// The file is first moved to its own path with the current milliseconds appended, so
			// paper/42 becomes paper/42 followed by those digits; the original name is released
			// before the delete runs.
			File newFileName = new File(f.getAbsolutePath() + System.currentTimeMillis());
			f.renameTo(newFileName);
			newFileName.delete();
		}
	}
	/**
	 * Removes everything below dir depth-first but keeps dir itself. It returns true whenever the
	 * listing succeeded, even if some deletes failed, and false for null or a non-directory.
	 */
	public static boolean deleteDirContents(File dir) {

		boolean isDeleteOk = false;
		if (dir != null) {
			File[] files = dir.listFiles();
			if (null != files) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirContents(file);
					}
					file.delete();
				}
				isDeleteOk = true;
			}
		}

		return isDeleteOk;
	}

	public static void deleteFileOrDir(File f) {	
		if(f != null && f.exists()){
			// Renames first, as deleteFileSafely does, then empties the renamed folder so the
			// final delete can remove it; unlike deleteFileSafely, it also accepts directories.
			File tempDuQuOldImage = new File(f.getAbsolutePath()+ System.currentTimeMillis());
			f.renameTo(tempDuQuOldImage);
			if(tempDuQuOldImage.isDirectory()){
				deleteDirContents(tempDuQuOldImage);
			}
			tempDuQuOldImage.delete();
		}
	}

	public static void saveEncryptedPaper(File paramFile, BeanPaper paramBeanPaper, int paramInt) {
		if (paramBeanPaper != null) {
			String str = String.valueOf(paramInt);
			if (!TextUtils.isEmpty(str)) {
				// The id's decimal text is the file name, so paper 42 is stored at paramFile/42,
				// and any previous copy is deleted before writing.
				File localFile = new File(paramFile, str);
				if (localFile.exists()) {
					deleteFileSafely(localFile);
				}
				try {
					FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
					if (localFileOutputStream != null) {
						// The bean's Gson JSON is encrypted with DesCipher and written as bytes in
						// the platform default charset. The read side decodes UTF-8 and decrypts
						// with the same key string, so both sides must stay in step. Failures are
						// printed and not reported to the caller.
						localFileOutputStream.write(DesCipher.encrypt(new Gson().toJson(paramBeanPaper), "12345678").getBytes());
						localFileOutputStream.flush();
						localFileOutputStream.close();
					}
				} catch (FileNotFoundException localFileNotFoundException) {
					localFileNotFoundException.printStackTrace();
				} catch (IOException localIOException) {
					localIOException.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 从文件中读取数据
	 */
	public static String readEncryptedString(File paramFile, int paramInt) {
		// Reads the file written by saveEncryptedPaper for the same id; a missing file or any read
		// or decrypt failure yields an empty string.
		String str1 = String.valueOf(paramInt);
		if (TextUtils.isEmpty(str1)) {
			return null;
		}
		return readEncryptedFile(new File(paramFile, str1));
	}

	/**
	 * 删除文件
	 */
	public static boolean removeItem(File paramFile, int paramInt) {
		// Returns true when an entry named by the id existed, after handing it to
		// deleteFileSafely, which removes only regular files.
		String str = String.valueOf(paramInt);
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		File localFile = new File(paramFile, str);
		if (localFile.exists()) {
			StorageUtils.deleteFileSafely(localFile);
			return true;
		}
		return false;
	}

	/**
	 * 从加密的文件读取数据并解密
	 */
	private static String readEncryptedFile(File paramFile){
		String str1 = "";
		if (paramFile.exists()) {
			try {
				FileInputStream localFileInputStream = new FileInputStream(paramFile);
				if (localFileInputStream != null) {
					// available() is taken as the whole file length and a single read fills the
					// buffer. A short read leaves j below i, so only the bytes actually read are
					// decoded.
					int i = localFileInputStream.available();
					byte[] arrayOfByte = new byte[i];
					int j = localFileInputStream.read(arrayOfByte, 0, i);
					if (j <= i) {
						str1 = DesCipher.decrypt(EncodingUtils.getString(arrayOfByte, 0, j, "UTF-8"), "12345678");
					}
					localFileInputStream.close();
				}
			} catch (FileNotFoundException localFileNotFoundException) {
				localFileNotFoundException.printStackTrace();
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return str1;
	}

    /**
     * 将bitmap保存为PNG文件
     * @param paramBitmap bitmap对象
     * @param paramString 用来存储的文件完整路径
     */
    public static boolean saveBitmap(Bitmap paramBitmap, String paramString)
    {
      if (paramBitmap == null) {
        return false;
      }

      File localFile = new File(paramString);
      if (localFile.exists()) {
        deleteFileSafely(localFile);
      }
      try
      {
        FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
        if (localFileOutputStream != null)
        {
          // PNG is lossless, so the quality value 90 has no effect. True is returned only after
          // flush and close succeed; a null bitmap or an I/O error gives false.
          paramBitmap.compress(Bitmap.CompressFormat.PNG, 90, localFileOutputStream);
          localFileOutputStream.flush();
          localFileOutputStream.close();
          return true;
        }
      } catch (FileNotFoundException localFileNotFoundException) {
        localFileNotFoundException.printStackTrace();
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
      return false;
    }

    /**
     * 读取文件
     * @param f 文件
     */
    public static String readFileText(File f)
    {
      // Returns an empty string for a missing file or a read error; a null f throws
      // NullPointerException.
      String str = "";
     if (f.exists())
      try {
        FileInputStream fileInputStream = new FileInputStream(f);
        if (fileInputStream != null)
        {
          int i = fileInputStream.available();
          byte[] arrayOfByte = new byte[i];
          int j = fileInputStream.read(arrayOfByte, 0, i);
          if (j <= i) {
            str = EncodingUtils.getString(arrayOfByte, 0, j, "UTF-8");
          }
          fileInputStream.close();
        }
      } catch (FileNotFoundException localFileNotFoundException) {
        localFileNotFoundException.printStackTrace();
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
      }

      return str;
    }

    /**
     * 通过 mount 命令查找外置SD卡的挂载路径，找不到时返回空串
     */
    public static String getExtSdCardPath()
    {
    	BufferedReader reader = null;
    	String result = null;
      try
      {
        // Runs the mount command and scans its output line by line, skipping lines that mention
        // secure or asec.
        reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("mount").getInputStream()));
        result = new String();
        LogUtil.logError("", "mount getExtSDCardPath:");
        String s;
        while ((s = reader.readLine()) != null)
        {
         LogUtil.logError("", s);
          if ((s.contains("secure")) || (s.contains("asec"))) {
			continue;
		}
          // The first remaining line that contains fat (so vfat too) and not usb wins, and its
          // second space-separated field is the mount point; "/dev/block/x /storage/sdcard1 vfat
          // rw" gives /storage/sdcard1.
          if ((s.contains("fat")) && !s.contains("usb")){
        	  String[] paths = s.split(" ");
            if ((paths != null) && (paths.length > 1)) {
		        return result.concat(paths[1]);
          }
       }
        }
        // Reaching the end without a match returns the empty string; null comes back only when the
        // command or the read fails.
        return result;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException ioex) {
        ioex.printStackTrace();
      }

     return null;
    }

	/**
	 * Maps MIME type prefixes to codes: image 1, audio 2, video 3, and 4 for anything else or an
	 * unknown type.
	 */
	public static int getFileType(File paramFile) {
		  String str = MimeUtils.getMimeTypeOfFile(paramFile);
		  if (!TextUtils.isEmpty(str))
		  {
		    if (str.startsWith("image"))
		      return 1;
		    if (str.startsWith("audio"))
		      return 2;
		    if (str.startsWith("video"))
		      return 3;
		  }
		  return 4;
		}

	public static boolean isExistingFile(File paramFile, String paramString) {
	    return (paramFile.exists()) && (paramFile.isFile());
	}
	
	private static boolean isExternalStorageDoc(Uri paramUri) {  
        return "com.android.externalstorage.documents".equals(paramUri.getAuthority());  
    }  
  
    private static boolean isDownloadsDoc(Uri paramUri) {  
       return "com.android.providers.downloads.documents".equals(paramUri.getAuthority());  
   }
    
    private static boolean isMediaDoc(Uri paramUri) {  
        return "com.android.providers.media.documents".equals(paramUri.getAuthority());  
    }  
  
    private static boolean isGooglePhotosUri(Uri paramUri) {  
        return "com.google.android.apps.photos.content".equals(paramUri.getAuthority());  
    } 
    
    /**
     * Lists the mount points of filesystems whose device field in /proc/mounts contains fuse,
     * splitting each line on runs of whitespace. It returns null when the file cannot be read and
     * skips lines with fewer than two fields.
     */
    private static List<String> getFuseMountPaths() throws IOException {  
        File localFile = new File("/proc/mounts");  
          
        if(!localFile.canRead())  
         {  
           return null;  
           }  
         
        List<String> localList = new ArrayList<String>();  
         
          
        BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(localFile)));  
         
           
        String str = null;  
        while ((str = localBufferedReader.readLine()) != null){  
            String[] arrayOfString = str.split("\\s+");  
              
            if (arrayOfString.length < 2)  
                continue;  
              
             if(arrayOfString[0].contains("fuse")){  
                 localList.add(arrayOfString[1]);    
           }  
        }  
        
        return localList;  
         
    }  
  
    @TargetApi(19)
    public static String getPathFromUri(Context paramContext, Uri paramUri)  
     {  
        // Document Uris are handled first, and only on API 19 or later; any branch that finds no
        // path falls through to the scheme checks at the end.
        if ((Build.VERSION.SDK_INT >= 19) && (DocumentsContract.isDocumentUri(paramContext, paramUri)))   
         {  
             if(StorageUtils.isExternalStorageDoc(paramUri))   
              {  
                 String  str = DocumentsContract.getDocumentId(paramUri);  
                 // Document ids here look like volume:relative/path; primary:DCIM/a.jpg resolves
                 // to the external storage directory plus /DCIM/a.jpg, without checking that the
                 // file exists.
                 String[] arrayOfString1 = str.split(":");  
                 if(arrayOfString1 != null && arrayOfString1.length >= 2) { 
                 String type = arrayOfString1[0];  
                 if ("primary".equalsIgnoreCase(type))  
                     return Environment.getExternalStorageDirectory() + "/" + arrayOfString1[1];   
                    else  
                      {  
                            // For another volume, the SD card path found from the mount output is
                            // used when that folder exists, again without checking the file
                            // itself.
                            String path = getExtSdCardPath();
                            if(!TextUtils.isEmpty(path)) {
                            	File file = new File(path);
                            	if(file != null && file.exists()) {
                            		return path + "/" + arrayOfString1[1];
                            	}
                            }
        
                            List<String> localList = null;  
                            try{  
                                localList = StorageUtils.getFuseMountPaths();  
                                }  
                           catch (IOException e) {   
                                e.printStackTrace();  
                            }  
                            // Otherwise each fuse mount other than primary storage is tried, and
                            // the first one that holds the relative path as an existing file is
                            // returned.
                            String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            if(localList != null && !localList.isEmpty()) {
                            	for (String sdPath : localList) {
									if(defaultPath.equals(sdPath)) {
										continue;
									}
                            		File file = new File(sdPath);
                            		if(file != null && file.exists()) {
                            			File targetFile = new File(sdPath + "/" + arrayOfString1[1]);
                            			if(targetFile != null && targetFile.exists()) {
                            				return targetFile.getAbsolutePath();
                            			}
                            		}
								}
                            }
                            
                    }  
                 }
                              
              }  
             else   
              {  
                if(StorageUtils.isDownloadsDoc(paramUri))   
                 {  
                    String id = DocumentsContract.getDocumentId(paramUri);  
                    try {
                        // The document id is used as a numeric row id in the public downloads
                        // table; a non-numeric id is caught, and the Uri drops through to the
                        // content-scheme lookup below.
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());  
                        return getDataColumn(paramContext, contentUri, null, null);  
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                   }  
                 else   
                  {  
                      if(StorageUtils.isMediaDoc(paramUri))   
                        {  
                            String id = DocumentsContract.getDocumentId(paramUri);  
                            String[] arrayOfString2 = id.split(":");  
                            // Ids look like image:123: the type picks the MediaStore table and the
                            // number becomes the _id argument. An unrecognised type leaves
                            // contentUri null for the query, and an id without a colon throws
                            // ArrayIndexOutOfBoundsException.
                            String type = arrayOfString2[0];   
                            Uri contentUri = null;  
                             if ("image".equals(type))   
                                 contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;   
                              else if ("video".equals(type))   
                                 contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;   
                                else if ("audio".equals(type))  
                                 contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;   
                                
                            String where = "_id=?";                           
                               String sectionArgs[] = new String[] {arrayOfString2[1]};  
                                 
                                 return getDataColumn(paramContext, contentUri, where, sectionArgs);
                           }  
                   
                  }   
              }  
           }    
        
        // Google Photos content Uris return their last path segment as is, other content Uris are
        // queried for the _data column, file Uris give their path, and every other scheme gives an
        // empty string.
        if ("content".equalsIgnoreCase(paramUri.getScheme())) {
        	if (StorageUtils.isGooglePhotosUri(paramUri))   
                return paramUri.getLastPathSegment();   
          else   
               return getDataColumn(paramContext, paramUri, null, null); 
         } else if ("file".equalsIgnoreCase(paramUri.getScheme())) {
        	return paramUri.getPath();
        } else {
				return "";
        }
     }
    
    private static String getDataColumn(Context paramContext, Uri paramUri, String paramString, String[] paramArrayOfString){  
    	  Cursor cursor = null;  
    	  String columnName = "_data";  
    	  String[] projection = { columnName };  
    	  String s1 = null;  
    	  try  
    	  {  
    	    // Asks the resolver for the _data column of the first matching row. No row, a missing
    	    // column or any exception gives null, and the finally block closes the cursor on every
    	    // path, including the early return.
    	    cursor = paramContext.getContentResolver().query(paramUri, projection, paramString, paramArrayOfString, null);  
    	    if ((cursor != null) && (cursor.moveToFirst()))  
    	    {  
    	      int columnIndex = cursor.getColumnIndexOrThrow(columnName);  
    	      s1 = cursor.getString(columnIndex);  
    	      return s1;  
    	    }  
    	  } catch (Exception ex){ 	    
    		 ex.printStackTrace();  
    	  }finally{
    	    if (cursor != null) {
    	     cursor.close();  
    	    }  	  
    	  }
    	  return null;  
     }  
}
