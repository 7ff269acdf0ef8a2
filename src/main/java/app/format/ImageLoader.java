/*
 * Shows remote images in ImageViews, loading them off the UI thread. displayImage serves a memory
 * hit at once. Otherwise queuePhoto replaces any pending request for that view on a stack and
 * starts the single worker on first use. The worker waits on the stack's monitor, pops the newest
 * request, gets the bitmap from the disk file or the network through getBitmap, caches it, and
 * posts it to the UI thread only if the view's tag still equals the url. The stack and the bitmap
 * map are each locked on themselves, and callers must set each view's tag to its url.
 */
package app.format;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.auth.AppSession;

import common.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads images on one background thread, caching files on disk under the url hash and bitmaps in
 * memory. The in-memory map keeps the most recently used entries and is guarded by its own lock.
 */
public class ImageLoader {
    /**
     * Started lazily by queuePhoto. Thread.start throws IllegalThreadStateException on a second
     * call, so startThread must not run once the worker has started.
     */
    private final PhotosLoaderThread photosLoaderThread;
    private final PhotoQueue photosQueue;
    private final Context context;
    /**
     * A larger side above this many pixels raises the sample size beyond the default.
     */
    private final int maxImageSize = 4096;
    /**
     * Even small images decode at half width and height, because the sample size never drops below
     * this.
     */
    private final int defaultSampleSize = 2;    
    private final int maxCacheSize = 50;
    /**
     * Access order (third argument true) makes get move an entry to the end, so removeEldestEntry
     * evicts the least recently used bitmap once a 51st is added.
     */
    private final HashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > maxCacheSize;
        }
    };
    private File cacheDir = null;
    
    // Constructor
    public ImageLoader(Context context){
    	photosQueue = new PhotoQueue();
        this.context = context;
        photosLoaderThread = new PhotosLoaderThread();
        photosLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);    
        
        createCacheDirectory();
    }
    
    private void createCacheDirectory() {
    	try {
	        // A mounted external storage gets a fixed subfolder; otherwise the app cache dir is
	        // used. Failures are only logged, so cacheDir may stay null.
	        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
	        	cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "DownloadImages/MarketApp");
	        else
	        	cacheDir = context.getCacheDir();
	        
	        cacheDir.mkdirs();
    	}
    	catch(Exception ee) {
    		AppSession.logError("Imageloader:CreateDirectory", ee);
    	}
    }
    
    /**
     * Returns null when the file is absent or cannot be decoded. The exception is logged, so each
     * disk-cache miss in getBitmap is logged as well.
     */
    private Bitmap decodeFile(File f) {	
	    BitmapFactory.Options o2 = null;
	    Bitmap bitmap = null;
	    
		try {
		    try {		    	
	    	    // Decode image size
	    	    BitmapFactory.Options o = new BitmapFactory.Options();
	    	    o.inJustDecodeBounds = true;
	    	    // The bounds-only pass reads dimensions without allocating pixels, so inSampleSize
	    	    // can be chosen first. Each stream is closed after its pass.
	    	    try (FileInputStream in = new FileInputStream(f)) {
	    	        BitmapFactory.decodeStream(in,null,o);
	    	    }
	
	    	    // Find the correct scale value. It should be the power of 2.
	    	    int scale = defaultSampleSize;
	    	    // Example: 10000 x 6000 gives log(4096/10000)/log(0.5) ≈ 1.29, rounded up to 2, so
	    	    // scale = 2^2 = 4 and the bitmap decodes near 2500 x 1500. A failed bounds pass
	    	    // leaves sizes of -1 and keeps scale 2.
	    	    if (o.outHeight > maxImageSize || o.outWidth > maxImageSize) {
	    	        scale = (int)(Math.pow( 
	    	           defaultSampleSize, (int)Math.ceil( Math.log(maxImageSize / 
	    	              (double)Math.max(o.outHeight, o.outWidth)) /Math.log(0.5F) ) ));
	    	    }
	
	    	    // Decode with inSampleSize
	    	    o2 = new BitmapFactory.Options();
	    	    o2.inSampleSize = scale;
	    	    try (FileInputStream in = new FileInputStream(f)) {
	    	        bitmap = BitmapFactory.decodeStream(in, null, o2);
	    	    }
		    }
		    catch (Exception ex) {
		    	AppSession.logError("Imageloader:decodeFile", ex);
		    }
		}
		finally {
		    // Runs after every decode attempt, whether it succeeded or not.
		    System.gc();		    
		}
		
		return bitmap;
	}
    
    private class PhotosLoaderThread extends Thread {
    	boolean running = false;
    	
        public void run() {
            try {
            	running = true;

                while (running) {
                    // thread waits until there are images in the
                    // queue to be retrieved
                    if(photosQueue.photosToLoad.size() == 0) {
                        synchronized (photosQueue.photosToLoad) {
                            photosQueue.photosToLoad.wait();
                        }
                    }
                    // Checked again because waking does not guarantee that an item is queued.
                    if(photosQueue.photosToLoad.size() != 0) {
                    	PhotoToLoad photoToLoad;
                        synchronized (photosQueue.photosToLoad) {
                            // Stack order means the most recently queued request loads first.
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        // Network and decoding run outside both locks, so queuePhoto is not
                        // blocked in the meantime.
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        if (bmp != null) {
                            synchronized (bitmapCache) {
                                bitmapCache.put(photoToLoad.url, bmp);
                            }
                        }
                        // The view may have been given another url since this request was queued,
                        // so only a matching tag gets the image; the tag must be set, or
                        // getTag().equals fails.
                        if(photoToLoad.imageView.getTag()
                                .equals(photoToLoad.url)) {
                        	BitmapDisplayer bmpDisplayer = 
                            	new BitmapDisplayer(bmp, photoToLoad.imageView);
                            // Views may only be touched on the UI thread. A null bmp is still
                            // posted, and the displayer then leaves the view as it is.
                            AppSession.getActivity(context).runOnUiThread(bmpDisplayer);
                        }
                    }
                    // An interrupt during wait raises InterruptedException instead, which is
                    // logged and also ends the loop.
                    if (Thread.interrupted())
                    	running = false;
                }
            } catch (InterruptedException e) {
            	AppSession.logError("PhotosLoader", e);
            }
        }
    }
    
    /**
     * Files are named by the url's hashCode, so the same url always maps to the same file. A hit
     * is decoded from disk. Otherwise a non-empty url is downloaded into that file and decoded
     * from it, so the size limits apply on both paths. Any failure returns null.
     */
    public Bitmap getBitmap(String url) {
    	try {
	        String filename = String.valueOf(url.hashCode());
	        File f = new File(cacheDir, filename);
	        
	        // is file exist
	        Bitmap b = decodeFile(f);
	        if (b != null)
	            return b;
	
	        // from web
	        try {
	            Bitmap bitmap = null;
	            if (url.equals("") == false) {
	            	try (InputStream is = new URL(url).openStream()) {
	            	// Recreated before each write in case the directory was removed after
	            	// construction.
	            	createCacheDirectory();
	            	
	            	// Both streams close before decodeFile reopens the file, so it reads the
	            	// complete download.
	            	try (OutputStream os = new FileOutputStream(f)) {
		            StreamUtils.copyStream(is, os);
	            	}
	            	}
		            
		            bitmap = decodeFile(f);
	            }
	            return bitmap;
	        } catch (Exception ex) {
	        	AppSession.logError("getBitmap:Bitmap", ex);
	           return null;
	        }
    	}
    	catch (Exception ex) {
    		AppSession.logError("getBitmap", ex);
    	}
    	
    	return null;
    }

    private static class PhotoQueue {
        private final Stack<PhotoToLoad> photosToLoad = 
        	new Stack<>();
        
        /**
         * Drops earlier pending requests for the same view, so only its latest url loads. Holds
         * the queue lock while scanning.
         */
        private void removePhotoFor(ImageView imageView) {
        	// index only advances when nothing was removed, since remove shifts the later elements
        	// down into the current slot.
        	int index = 0;
        	
            synchronized (photosToLoad) {
            while(index < photosToLoad.size()) {
                if(photosToLoad.get(index).imageView == imageView)
                	photosToLoad.remove(index);
                else
                	++index;
            }
            }
        }
    }
    
    private static class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
        public void run()
        {
            if(bitmap!=null)
                imageView.setImageBitmap(bitmap);
        }
    }
    
    /**
     * url must be non-null, and an empty one is ignored. A cache hit sets the image directly on
     * the calling thread, so call this on the UI thread.
     */
    public void displayImage(String url, ImageView imageView) {
    	if (url.equals("") == false) {
	        Bitmap cached;
	        synchronized (bitmapCache) {
	            cached = bitmapCache.get(url);
	        }
	        if(cached != null)
	            imageView.setImageBitmap(cached);
	        else {
	            queuePhoto(url, imageView);	            
	        }
    	}
    }
        
    private void queuePhoto(String url, ImageView imageView) {
        // Earlier requests for this view are dropped first, so the worker does not load a url the
        // view no longer wants.
        photosQueue.removePhotoFor(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        synchronized(photosQueue.photosToLoad) {
        	photosQueue.photosToLoad.push(p);
        	photosQueue.photosToLoad.notifyAll();
        }

        // Starts the worker only if it has never run; a terminated thread is not restarted.
        if (photosLoaderThread.getState() == Thread.State.NEW)
        	startThread();
    }
    
    private static class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }
    
    public void startThread() {
    	photosLoaderThread.start();
	}
}
