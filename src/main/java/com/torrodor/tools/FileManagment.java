/*
 * Holds the app's storage folder paths in static fields and creates those folders on external
 * storage. Each Init_file_path overload sets a different subset of the fields, but all share
 * bIsFileManageInit, so only the first call takes effect and later calls of any overload change
 * nothing. Other code then reads the static fields directly. The class also lists a folder's files
 * by modification time and looks up MIME types.
 */
package com.torrodor.tools;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileManagment {

	public static String strRecordVideoPathDir = null;
	public static String strRecordVideoIconDir = null;
	public static String strCaputureImageDir = null;
	
	public static String strPictureDir = null;
	public static String strPictureIconDir = null;
	
	public static String strPanoramaDir = null;
	public static String strGWFileRootDir = null;
	
	public static String strPartyVideoDir = null;
	
	public static String strPartyImageDir = null;
	
	 public static final long LOW_STORAGE_THRESHOLD = 50000000L;
	 public static final long PREPARING = -2L;
	 public static final long UNAVAILABLE = -1L;
	 public static final long UNKNOWN_SIZE = -3L;
	 /**
	  * Guards every overload, so the first call's choices are fixed. Example: calling the
	  * 3-argument overload first leaves the video, icon, capture, panorama and party paths null,
	  * and a later 8-argument call cannot fill them.
	  */
	 public static boolean bIsFileManageInit = false;
	 
	 /**
	  * Uses the default location for every folder.
	  */
	 public static void Init_file_path(Activity activity)
	{
		Init_file_path(activity, null,null, null, null, null, null, null);
	}
	/**
	 * Null or empty arguments fall back to defaults under "TorroDor" on external storage, not
	 * under strRoot, so a custom root does not move the other folders. The activity argument is
	 * not read.
	 */
	public static void Init_file_path(Activity activity,String strRoot,String strVideoPath,String strVideoIconPath,String strImagePath,String strImageIconPath,String strCapturPath,String strPanoramaPath)
	{
		if(bIsFileManageInit ==false)
		{
			// Default paths are built as "<storage>/TorroDor/<name>" from this directory.
			File storage_pathFile = Environment.getExternalStorageDirectory();
			
			if(TextUtils.isEmpty(strRoot))
				strGWFileRootDir = String.format("%s/%s",	storage_pathFile,"TorroDor");
			else
				strGWFileRootDir = strRoot;
				
			// The root is created before the subfolders because createDirectory makes only the
			// last path segment.
			createDirectory(strGWFileRootDir);
		
			if(TextUtils.isEmpty(strVideoPath))
				strRecordVideoPathDir = String.format("%s/%s/%s",	storage_pathFile, "TorroDor", "Video");
			else 
				strRecordVideoPathDir = strVideoPath;
				
			createDirectory(strRecordVideoPathDir);
			
			if(TextUtils.isEmpty(strVideoIconPath))
				strRecordVideoIconDir = String.format("%s/%s/%s", storage_pathFile, "TorroDor", "VideoIcon");
			else
				strRecordVideoIconDir = strVideoIconPath;
			
			createDirectory(strRecordVideoIconDir);
			
			if(TextUtils.isEmpty(strImagePath))
				strPictureDir = String.format("%s/%s/%s", storage_pathFile, "TorroDor", "Image");
			else
				strPictureDir = strImagePath;
			
			createDirectory(strPictureDir);
			
			if(TextUtils.isEmpty(strImageIconPath))
				strPictureIconDir = String.format("%s/%s/%s", storage_pathFile, "TorroDor", "ImageIcon");
			else
				strPictureIconDir = strImageIconPath;
			
			createDirectory(strPictureIconDir);
		
			if(TextUtils.isEmpty(strCapturPath))
				strCaputureImageDir = String.format("%s/%s/%s", storage_pathFile, "TorroDor", "Capture");
			else
				strCaputureImageDir = strCapturPath;
			
			createDirectory(strCaputureImageDir);

			if(TextUtils.isEmpty(strPanoramaPath))
				strPanoramaDir = String.format("%s/%s/%s", storage_pathFile, "TorroDor", "Panorama");
			else
				strPanoramaDir = strPanoramaPath;
			
			createDirectory(strPanoramaDir);
			
			// The party folders always sit under the default root and cannot be overridden; the
			// parent is created before its Video and Image children for the same one-level reason.
			String strPartyPath = String.format("%s/%s/%s", storage_pathFile, "TorroDor",  "Party");
			createDirectory(strPartyPath);
			
			
			strPartyVideoDir = String.format("%s/Video", strPartyPath);
			createDirectory(strPartyVideoDir);
			
			strPartyImageDir = String.format("%s/Image", strPartyPath);
			createDirectory(strPartyImageDir);
			
			bIsFileManageInit = true;
		}
	}
	
	/**
	 * Sets only the root and image folders.
	 */
	public static void Init_file_path(Activity activity,String strRoot,String strImagePath)
	{
		if(bIsFileManageInit ==false)
		{
			File storage_pathFile = Environment.getExternalStorageDirectory();
			
			if(TextUtils.isEmpty(strRoot))
				strGWFileRootDir = String.format("%s/%s",	storage_pathFile,"TorroDor");
			else
				strGWFileRootDir = strRoot;
				
			createDirectory(strGWFileRootDir);
		
			if(TextUtils.isEmpty(strImagePath))
				strPictureDir = String.format("%s/%s/%s", storage_pathFile, "TorroDor", "Image");
			else
				strPictureDir = strImagePath;
			
			createDirectory(strPictureDir);
			
			bIsFileManageInit = true;
		}
	}
	
	/**
	 * Sets the root, video, video icon and image folders; the image icon, capture, panorama and
	 * party fields stay as they were.
	 */
	public static void Init_file_path(Activity activity,String strRoot,String strVideoPath,String strVideoIconPath,String strImagePath)
	{
		if(bIsFileManageInit ==false)
		{
			File storage_pathFile = Environment.getExternalStorageDirectory();
			
			if(TextUtils.isEmpty(strRoot))
				strGWFileRootDir = String.format("%s/%s",	storage_pathFile,"TorroDor");
			else
				strGWFileRootDir = strRoot;
				
			createDirectory(strGWFileRootDir);
		
			if(TextUtils.isEmpty(strVideoPath))
				strRecordVideoPathDir = String.format("%s/%s/%s",	storage_pathFile, "TorroDor", "Video");
			else 
				strRecordVideoPathDir = strVideoPath;
				
			createDirectory(strRecordVideoPathDir);
			
			if(TextUtils.isEmpty(strVideoIconPath))
				strRecordVideoIconDir = String.format("%s/%s/%s", storage_pathFile, "TorroDor", "VideoIcon");
			else
				strRecordVideoIconDir = strVideoIconPath;
			
			createDirectory(strRecordVideoIconDir);
			
			if(TextUtils.isEmpty(strImagePath))
				strPictureDir = String.format("%s/%s/%s", storage_pathFile, "TorroDor", "Image");
			else
				strPictureDir = strImagePath;
			
			createDirectory(strPictureDir);
			
			bIsFileManageInit = true;
		}
	}
	
	private static void createDirectory(String path)
	{
		File folder = new File(path);
		if (folder.exists() == false)
		{
			// mkdir creates one level only, so a custom path whose parent is missing is left
			// uncreated while the field still holds that path.
			folder.mkdir();
		}
	}
	
	/**
	 * Replaces the list's contents with the full paths of f's entries, sorted with
	 * LastModifiedComparator. f must be an existing, readable directory; otherwise listFiles
	 * returns null, the list is cleared, and files.length then throws NullPointerException.
	 */
	public void ListDir(File f, List<String> imgfilelist)
	{
		File[] files = f.listFiles();
		imgfilelist.clear();

		int nSize = files.length;
		
		if(nSize >= 1)
		{
				
			//sort list 
			Arrays.sort(files, new LastModifiedComparator(this));
        }
		
		for(File file : files)
		{
			imgfilelist.add(file.getPath());
		}
	}
	
	/**
	 * Looks up the type from the extension of the given name, e.g. "clip.mp4" gives "video/mp4"; a
	 * name with no extension, or with one that has no registered type, gives null.
	 */
	public static String getMimeType(String url)
	{
	    String extension=MimeTypeMap.getFileExtensionFromUrl(url);
	    String type = null;
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	 
}
