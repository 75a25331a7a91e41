package com.dalrolia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.dalrolia.AppDimens;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Static helpers that decode, crop, scale and rotate Bitmaps from resources, Uris, Drawables and
 * WebViews. Most loaders return null on failure instead of throwing.
 */
public class BitmapHelper {

	/**
	 * Default implementation of bitmap decode options
	 * 
	 */
	private static final BitmapFactory.Options decodeOptions= new BitmapFactory.Options ();
    static{
	    //Turn on dithering for nicer looking bitmaps
    	//Use 16 bit color
    	decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    	// These shared options are passed only to the MediaStore thumbnail calls. RGB_565 uses 2
    	// bytes per pixel instead of 4, and dithering hides the colour banding this causes.
    	decodeOptions.inDither=true;
    }
    
    /**
     * Convert any Drawable to Bitmap
     * 
	 * @param drawable Drawable to be converted to Bitmap
	 */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that already holds a Bitmap returns that Bitmap as is, and nothing new
        // is drawn.
        if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
	        if(bitmapDrawable.getBitmap() != null) {
	            return bitmapDrawable.getBitmap();
	        }
        }
        Bitmap bmp = null;
        // A drawable with no intrinsic size, which reports 0 or -1, still gets a 1x1 bitmap so
        // that Canvas and setBounds get a valid size.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
        	bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bmp);
        // The bounds must match the canvas, or the drawable draws at its old bounds and may leave
        // the bitmap blank or clipped.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

	/**
	 * Helper method to get the sample size required to load bitmap to memory
	 * 
	 * @param options Bitmap options to be evaluated
	 * @param reqWidth Requested width to be loaded to memory
	 * @param reqHeight Requested height to be loaded to memory
	 * @return sampling size of the bitmap to be loaded
	 */
	public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Returns the largest power of two that keeps both decoded sides at or above the request.
		// Example: 4000x3000 with a 500x500 request gives halves 2000x1500, then 2 and then 4, and
		// it stops because 1500/4=375 is not above 500. The decode is 1000x750.
		int sampleSize= 1;
		int width= options.outWidth;
		int height= options.outHeight;
		
		Logger.log("Requested Height: "+ reqHeight + " Image Height: "+ height+ " Requested Width: "+
				reqWidth + " Image Width: "+ width);
		
		// Calculate the largest sampleSize value that is a power of 2 and keeps both height and width larger than
		// the requested height and width.
		if( height > reqHeight || width > reqWidth ) {
			Logger.log(" Sample is calculating");
			int halfHeight= height / 2;
			int halfWidth= width / 2;
			
			// Both halves must stay above the request, so the smaller side limits the size. The
			// result stays 1 when the image already fits.
			while( (halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth ) {
				sampleSize*= 2;
			}
		} else
			Logger.log("Sample No calculating");
		
		Logger.log("Sample Size "+ sampleSize);
		
		return sampleSize;
	}
	
	/**
	 * Centre-crops to a square whose side is the shorter edge. Example: 400x300 gives x offset
	 * 200-150=50 and a 300x300 crop. 300x400 gives y offset 50.
	 */
	public static Bitmap cropToSquare(Bitmap bm) {
		Bitmap cbm= null;
	    
    	if(bm.getWidth() >= bm.getHeight()){
	
	      cbm = Bitmap.createBitmap( 
	         bm, 
	         bm.getWidth()/2 - bm.getHeight()/2,
	         0,
	         bm.getHeight(), 
	         bm.getHeight() 
	         );
	
	  }else{
	
	      cbm = Bitmap.createBitmap(
	         bm,
	         0, 
	         bm.getHeight()/2 - bm.getWidth()/2,
	         bm.getWidth(),
	         bm.getWidth() 
	         );
	  }
    	
	  return cbm;
	}
	
	/**
	 * Special method to decode any resource to bitmap with memory efficient way
	 * 
	 * @param res Resource
	 * @param resId Resource Id
	 * @param reqWidth Requested width of the Bitmap
	 * @param reqHeight Requested height of the Bitmap
	 * @return sampled bitmap based on the requested width and height
	 */
	public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
	
	    // This is a two-pass decode. The first pass reads only outWidth and outHeight, so no
	    // pixels are allocated before the sample size is known.
	    BitmapFactory.Options options= new BitmapFactory.Options();
	
	    // First decode with inJustDecodeBounds= true to check dimensions
	    options.inJustDecodeBounds= true;
	    // Calculate inSampleSize
	    BitmapFactory.decodeResource(res, resId, options);
	    options.inSampleSize= calculateSampleSize(options, reqWidth, reqHeight);
	    
	    // A full-size decode keeps ARGB_8888 without dithering. A subsampled one drops to RGB_565
	    // with dithering, which halves the memory again on top of the sampling.
	    options.inPreferredConfig= options.inSampleSize <= 1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
	    options.inDither= options.inSampleSize <=1 ? false: true;
	
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds= false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}
	
	/**
	 * Returns the image size without decoding pixels. The Rect stays 0,0,0,0 when the Uri cannot
	 * be opened.
	 */
	public static Rect getImageBounds(ContentResolver cr, Uri imageUri) {
		Rect bounds = new Rect(0,0,0,0);
	    BitmapFactory.Options options= new BitmapFactory.Options();
	    options.inJustDecodeBounds= true;
	    
	   	Logger.log("decode Sample From Uri "+ imageUri.toString());
	    AssetFileDescriptor afd;
		try {
			afd = cr.openAssetFileDescriptor(imageUri,"r");
			BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
			afd.close();
		   	
		    bounds.set(0, 0, options.outWidth, options.outHeight);
		} catch (IOException e) {
			e.printStackTrace();
		}
    
	    return bounds;
	}
		
	/**
	 * Special method to decode the image Uri to bitmap with memory efficient way
	 * 
	 * @param cr Content Resolver
	 * @param imageUri Image URI
	 * @param reqWidth Requested width of the Bitmap
	 * @param reqHeight Requested height of the Bitmap
	 * @return sampled bitmap based on the requested width and height
	 * @throws IOException
	 */
	public static Bitmap decodeSampledUri(ContentResolver cr, Uri imageUri, int reqWidth, int reqHeight) throws IOException {
	    // This uses the same two-pass decode as decodeSampledResource, but the second pass goes
	    // through rotateByExif. A failed open throws FileNotFoundException to the caller.
	    BitmapFactory.Options options= new BitmapFactory.Options();
	    options.inJustDecodeBounds= true;
	    
	   	Logger.log("decode Sample From Uri "+ imageUri.toString());
	    AssetFileDescriptor afd = cr.openAssetFileDescriptor(imageUri,"r");
	    BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
	   	
	    // Calculate inSampleSize
	    options.inSampleSize= calculateSampleSize(options, reqWidth, reqHeight);
	    
	    options.inPreferredConfig= options.inSampleSize <= 1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
	    options.inDither= options.inSampleSize <=1 ? false: true;
	    
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds= false;
	    
	    Bitmap bitmap= BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
	    afd.close();
	    // Rotate according to EXIF
	    return rotateByExif(cr, imageUri, bitmap);
	}
	
	/**
	 * Special method to capture WebView Icon by drawing it into the Bitmap
	 * 
	 * @param context Application Context
	 * @param webView WebView
	 * @return Bitmap
	 */
	public static Bitmap captureWebView(Context context, WebView webView) {
		
		// A WebView that is not laid out yet reports 0, so 256 is used instead to keep
		// createBitmap valid.
		int width = (webView.getWidth() > 0) ? webView.getWidth() : 256;		  
		int height = (webView.getHeight() > 0) ? webView.getHeight() : 256;
		
		// Side of the square cropped from the top left corner
		int size= (width > height) ? height : width;

		 // The whole view is drawn first, then the top-left square is cut out. Example: 1080x1920
		 // gives a 1080x1080 square.
		 Bitmap bm=Bitmap.createBitmap(width, height,
		         Bitmap.Config.RGB_565);

		  Canvas bigcanvas = new Canvas(bm);
		  webView.draw(bigcanvas);
		  	  
		  int smallSize= context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		  
		  // The square is scaled to the platform launcher icon size without filtering.
		  Bitmap smallbm= Bitmap.createScaledBitmap(Bitmap.createBitmap(bm, 0, 0, size, size), smallSize,
				smallSize, false);
		  
		  return smallbm;
	}
	
	/**
	 * Generic method of loading image from any Uri
	 * 
	 * @param context Application Context
	 * @param uri URI of the image
	 * @param reqWidth Requested width of the Bitmap (Max) required
	 * @param reqHeight Requested height of the Bitmap(Max) required
	 * @param defaultMimeType default Mime Type in case no Mime information exists
	 * @return Bitmap of the Image
	 */
	public static Bitmap loadImage(Context context, Uri uri, int reqWidth, int reqHeight, String defaultMimeType) {
		try {
			// This dispatches on scheme. Content Uris that are neither MediaStore images nor
			// videos are resolved to a file path and loaded again as file Uris. If that fails, the
			// method falls through to null.
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				if(uriString.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
					return decodeSampledUri(context.getContentResolver(),uri,reqWidth,reqHeight);				    	
				} else if(uriString.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
					// The last path segment must be the numeric MediaStore id. The video branch
					// ignores reqWidth and reqHeight and returns the MINI_KIND thumbnail.
					long videoId= Long.valueOf(uri.getLastPathSegment());
					
					return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId,MediaStore.Video.Thumbnails.MINI_KIND,decodeOptions);
				    	
				} else {
					String pathStr= UriUtils.getPath(context, uri);
					
					if( pathStr != null ) {						
						java.io.File file= new java.io.File(pathStr);
	
						if(file.exists()) {
							return loadImage(context, Uri.fromFile( file ), reqWidth, reqHeight, defaultMimeType);
						}
					}
				}
			} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				String mt;
				
				java.io.File file = new java.io.File(new URI(uri.toString()));
				
				mt= UriUtils.getMimeType(Uri.fromFile( file ));
				
				// defaultMimeType is used only when no type can be found for the file. Matching is
				// by substring, so any type containing "image" or "video" is accepted.
				if(mt == null && defaultMimeType != null) 
					mt= defaultMimeType;
				
				if(file.exists() && mt != null) {
					if( mt.contains("image") )
						return decodeSampledUri(context.getContentResolver(),uri,reqWidth,reqHeight);
					else if( mt.contains("video"))
						return ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
				}

				return null;
			} else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) ) {
				String mt;
				
				mt= UriUtils.getMimeType(uri);
				
				if(mt == null && defaultMimeType != null) 
					mt= defaultMimeType;
				
				// The remote image is decoded at full size, with no sampling and no use of
				// reqWidth or reqHeight.
				if(mt != null && mt.contains("image") ) {			
					InputStream is = null;
					 Bitmap bm = null;
					 
					 try {
					     URL url = new URL(uri.toString());
					     is = url.openStream ();
					     
					     bm = BitmapFactory.decodeStream(is);
					     
					    is.close();
					    
					    return bm;
					 }
					    catch (IOException e)
					    { 
					    	e.printStackTrace ();
					
							if(is != null) is.close();
							return bm;
					    }
					 
				} else {
					return null;
				}
			    
			} else {
				return null;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
    
    /**
     * Get Image rotation of the URI from its MediaStore orientation column
     * 
     * @param cr Content Resolver
     * @param imageUri Uri of the Image
     * @return Its rotation in degrees (0, 90, 180 or 270)
     */
    private static int getExifOrientation(ContentResolver cr,Uri imageUri) {
		int rotation= 0;
		// Only MediaStore image Uris are queried. Any other Uri, or a row count other than 1,
		// gives 0, which means no rotation.
		if(imageUri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
			Cursor cursor= cr.query(imageUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);
		
			if(cursor.getCount() != 1) {
			}
			else{
				cursor.moveToFirst();
				// The ORIENTATION column holds degrees (0, 90, 180 or 270), so the value can be
				// passed straight to Matrix.postRotate.
				rotation= cursor.getInt(0);
			}
			cursor.close();
		}
		return rotation;
    }
	
    /**
     * Rotate the URI by EXIF value
     * 
     * @param cr Content Resolver
     * @param contentUri Image Uri
     * @param bitmap Bitmap fo the image
     * @return the rotated Bitmap, or the given one if no rotation is needed
     */
    private static Bitmap rotateByExif(ContentResolver cr, Uri contentUri, Bitmap bitmap) {
		int exifRotate= getExifOrientation(cr, contentUri);
		
		// A null bitmap or a zero rotation returns the input unchanged. Otherwise a new rotated
		// Bitmap is created with filtering on.
		if(exifRotate != 0 && bitmap != null) {
		    // Getting width & height of the given image.
		    int w = bitmap.getWidth();
		    int h = bitmap.getHeight();
		
		    // Setting pre rotate
		    Matrix mtx = new Matrix();
		    mtx.postRotate(exifRotate);
		
		    // Rotating Bitmap
		    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
		}
		return bitmap;
    }
    
	/**
	 * Get thumbnail bitmap of the image based on the provided URI/Image Uri (if it exist)
	 * 
	 * @param context Application context
	 * @param uri URI of the image
	 * @param defaultMimeType default Mime Type for unknown image value
	 * @return Bitmap of the Thumbnail
	 */
	public static Bitmap loadThumbnail(Context context, Uri uri, String defaultMimeType) {
		try {
			ContentResolver cr= context.getContentResolver();
			
			// A null Uri returns null before any dispatch.
			if(uri == null)
				return null;
			
		    Bitmap bitmap= null;
		    int thumbSize= context.getResources().getDimensionPixelSize(AppDimens.thumbnail_heigh_width);
		    
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			    Logger.log("THUMB: Using content way to decode "+ uri);

			    if(uriString.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
				    // The last path segment must be the numeric id. Any parse failure is caught by
				    // the Throwable handler below and gives null.
				    long photoId= Long.valueOf( uri.getLastPathSegment() );
				    
				    MediaStore.Images.Thumbnails.cancelThumbnailRequest(cr, photoId);
				    
				    bitmap= MediaStore.Images.Thumbnails.getThumbnail(cr, photoId, MediaStore.Images.Thumbnails.MINI_KIND, decodeOptions);
				    
				    // The rotation lookup uses a Uri rebuilt from the id under
				    // EXTERNAL_CONTENT_URI, so that the MediaStore check in getExifOrientation
				    // matches. Rotation runs before the crop so that the square is taken from the
				    // upright image.
				    if(bitmap != null)
				    	bitmap= rotateByExif(cr,
					    		Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoId)),
					    		bitmap);
				    
				    if(bitmap != null)
				    	bitmap= cropToSquare(bitmap);
				    
			    	return bitmap;
			    	
			    } else if(uriString.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
				    long videoId= Long.valueOf( uri.getLastPathSegment() );
				    
				    MediaStore.Video.Thumbnails.cancelThumbnailRequest(cr, videoId);
				    
				    bitmap= MediaStore.Video.Thumbnails.getThumbnail(cr, videoId, MediaStore.Video.Thumbnails.MINI_KIND, decodeOptions);
				    
				    // Video thumbnails are cropped to a square but never rotated.
				    if(bitmap != null)
				    	bitmap= cropToSquare(bitmap);
				    
			    	return bitmap;
			    	
			    } else if(uriString.contains(ContactsContract.Contacts.CONTENT_URI.toString())) {
			    	try {
						InputStream photoDataStream= ContactsContract.Contacts.openContactPhotoInputStream(cr,uri);
				    	
						if(photoDataStream != null)
							bitmap= BitmapFactory.decodeStream(photoDataStream);
						photoDataStream.close();
			    	} catch (IOException e) {
			    		e.printStackTrace();
			    	}
					
					return bitmap;
			    	
			    } else {
			    	String pathStr= UriUtils.getPath(context, uri);
					if( pathStr != null )
					{						
						java.io.File file = new java.io.File(pathStr);
	
						if(file.exists()) {
							return loadThumbnail(context, Uri.fromFile( file ), defaultMimeType);
						}
					}
			    }
			} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			    Logger.log("THUMB: Using file way to decode "+ uri);

			    java.io.File file = new java.io.File(new URI(uri.toString()));

				String mt= UriUtils.getMimeType(Uri.fromFile( file ));
				
				if(mt == null && defaultMimeType != null)
					mt= defaultMimeType;
				if( file.exists() && mt != null) {
					Logger.log("THUMB: Mime found");
					if( mt.contains("image") ) {
						// The file is decoded at full size first. extractThumbnail then
						// centre-crops and scales it to a thumbSize square.
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbSize,thumbSize);
						
						return bitmap;
					} else if( mt.contains("video")) {
						bitmap= cropToSquare(ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),MediaStore.Video.Thumbnails.MINI_KIND));
						
						return bitmap;
					}
				}
			} else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) ) {
				String mt;
				
				mt= UriUtils.getMimeType(uri);
				
				if(mt == null && defaultMimeType != null) 
					mt= defaultMimeType;
				
				// Remote images are returned at full size, not cropped or scaled to thumbSize.
				if(mt != null && mt.contains("image") ) {			
					InputStream is = null;
					 Bitmap bm = null;
					 
					 try {
					     URL url = new URL(uri.toString());
					     is = url.openStream ();
					     
					     bm = BitmapFactory.decodeStream(is);
					     
					    is.close();
					    
					    return bm;
					 }
					    catch (IOException e)
					    { 
					    	e.printStackTrace ();
					
							if(is != null) is.close();
							return bm;
					    }
					 
				}
			} else {
				return null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
