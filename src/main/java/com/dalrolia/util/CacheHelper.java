/*
 * Each save method writes into context.getCacheDir() and returns the written File, while
 * clearCache walks a named cache subfolder recursively and deletes only files, leaving the folders
 * in place.
 */
package com.dalrolia.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies streams or Bitmaps into the app cache directory and deletes cached files. The given
 * InputStream is closed here, whether the copy completes or fails.
 */
public class CacheHelper {
	public static File saveToCache(Context context, InputStream is, String prefix, String filename) throws IOException {
		Logger.log("CACHEHELPER: prefix: "+prefix+" Filename: "+filename);
		// createTempFile puts random characters between prefix and filename, so filename acts as a
		// suffix; a prefix shorter than three characters throws IllegalArgumentException.
		File cf= File.createTempFile(prefix, filename,context.getCacheDir());
		
		Logger.log("CACHEHELPER: Save to Cache Location "+cf.getAbsolutePath());
		FileOutputStream fos= new FileOutputStream(cf);
		try {
			int c;
			byte[] b= new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while((c= is.read(b)) != -1) {
				fos.write(b, 0, c);
			}
		} catch (IOException e) {
			// A failed copy leaves no partial temp file behind.
			cf.delete();
			throw e;
		} finally {
			is.close();
			fos.close();
		}
		
		return cf;
	}
	
	public static File saveToCacheFolder(Context context, InputStream is, String folderName, String filename) throws IOException {
		File cacheDir = new File(context.getCacheDir(), folderName);
		// The mkdir result is ignored: an existing folder is reused, and only one level is
		// created.
		cacheDir.mkdir();
		
		// The name is fixed, unlike the temp file above, so a file of the same name in the folder
		// is overwritten.
		File cf= new File(cacheDir, filename);
		
		Logger.log("CACHEHELPER: Save to Folder "+cf.getAbsolutePath());
		FileOutputStream fos= new FileOutputStream(cf);
		try {
			int c;
			byte[] b= new byte[1024];
			while((c= is.read(b)) != -1) {
				fos.write(b, 0, c);
			}
		} finally {
			is.close();
			fos.close();
		}
		
		return cf;
	}
	
	public static File saveBitmapToCache(Context context, Bitmap bitmap, String prefix, String filename, Bitmap.CompressFormat format) throws IOException {
		String extension;
		// Picks the extension from the format; WEBP and any other value fall back to WEBP with
		// ".webp", e.g. PNG with "icon" gives a name ending "icon.png".
		switch(format) {
		case JPEG:
			extension= ".jpg";
			break;
		case PNG:
			extension= ".png";
			break;
		case WEBP:
		default:
			format= Bitmap.CompressFormat.WEBP;
			extension= ".webp";
			break;
		}
		File cf= File.createTempFile(prefix, filename+extension,context.getCacheDir());
		FileOutputStream fos= new FileOutputStream(cf);

		// Quality 60 applies to the lossy formats; when compress reports failure the method
		// returns null instead of the file.
		if(bitmap.compress(format, 60, fos)) 
			fos.close();
		else {
			fos.close();
			cf= null;
		}
		
		return cf;
	}
	
	public static void clearCache(Context context, String folderName, FileMatcher fm) {
		File cacheDir = new File(context.getCacheDir(), folderName);
		cacheDir.mkdir();
		
		// A null prefix means names are never filtered, so with a null matcher every file under
		// the folder is deleted.
		deleteFiles(cacheDir,null,fm);
	}
	
	/**
	 * The return value reflects only the delete of a single file; for a directory it stays false
	 * whatever happens to its children.
	 */
	private static boolean deleteFiles(File targetLocation, String prefix, FileMatcher fm) {
		      boolean result = false;

		    if (targetLocation != null) {
		            if (targetLocation.isDirectory()) {
		                    String[] children = targetLocation.list();

		                        // Iterate over the array of children and delete all files under this directory
		                        for (int i = 0; i < children.length; i++) {
		                            deleteFiles(new File(targetLocation, children[i]),prefix,fm);
		                        }
		        } else if (targetLocation.isFile()) {
		                    String filename= targetLocation.getName();
		                    
		                    if(filename != null) {
			                    boolean matches= true;
			                    
			                    // Match the name against the prefix
			                    
			                    if(prefix != null) {
			                    	matches= filename.startsWith(prefix);
			                    }
			
			                    // A given matcher decides alone, regardless of the name prefix
			                    if(fm!=null) {
			                    	// The matcher's answer replaces the prefix check.
			                    	matches= fm.accept(targetLocation);
			                    }
			                    
			                    if(matches) {
				        			Logger.log("CACHEHELPER: DELETE File "+ targetLocation.getAbsolutePath());
				        			result = targetLocation.delete();
			                    }
		                    }
		        }
		    }
		    return result;
	}
}
