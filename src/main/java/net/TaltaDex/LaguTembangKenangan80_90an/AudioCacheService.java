/*
 * Android service that tracks downloaded audio files per URI and coordinates the helper services
 * that download files and save or load the cache. Start intents are routed by action in
 * onStartCommand, and the CacheStore methods all forward to the current cache map. Download, save
 * and load work goes to FileDownloader, AudioCacheSaver and AudioCacheLoader. Their result
 * broadcasts come back through three inner receivers, registered in onCreate and unregistered in
 * onDestroy, which update item state and rebroadcast outcomes under this service's own action
 * names. Switching cache files goes through pendingLoad: the current file is saved first, and the
 * saver receiver starts the load once the save reports back.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method forwards to the cache field and returns a neutral value when that field
 * is null, which is the state left after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {

	
	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM are recognised but trigger no work.
	 */
	public static final String INTENT_ACTION_START = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.START";
	public static final String INTENT_ACTION_SET_ITEM = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.SET_ITEM";
	public static final String INTENT_ACTION_DOWNLOAD = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DOWNLOAD";
	public static final String INTENT_ACTION_DELETE = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.DELETE";
	public static final String INTENT_ACTION_SAVE_CACHE = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.SAVE_CACHE";
	public static final String INTENT_ACTION_LOAD_CACHE = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.action.LOAD_CACHE";
	
	// Broadcast actions
	public static final String BROADCAST_ACTION_DOWNLOADING = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_DOWNLOADED = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ACTION_CANCELLED = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_ERROR = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ACTION_DELETED = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ACTION_SAVED = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.SAVED";
	/**
	 * Sent for every status change reported by the cache listener, with the state's enum name in
	 * EXTRA_STATUS and the URI in EXTRA_FILE.
	 */
	public static final String BROADCAST_ACTION_STATUS_CHANGE = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ACTION_LOADED = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast.LOADED";
	
	// Intent Extras
	public static final String EXTRA_FROM_URI = "net.TaltaDex.LaguTembangKenangan80_90an.extra.FROM_URI";
	/**
	 * These keys are used for incoming intents, for intents sent to the helper services and for
	 * the broadcasts this service sends back out.
	 */
	public static final String EXTRA_TO_PATH = "net.TaltaDex.LaguTembangKenangan80_90an.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "net.TaltaDex.LaguTembangKenangan80_90an.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "net.TaltaDex.LaguTembangKenangan80_90an.extra.AUTOPLAY";
	public static final String EXTRA_FILE = "net.TaltaDex.LaguTembangKenangan80_90an.extra.FILE";
	public static final String EXTRA_FILENAME = "net.TaltaDex.LaguTembangKenangan80_90an.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "net.TaltaDex.LaguTembangKenangan80_90an.extra.AUDIO_CACHE";
	public static final String EXTRA_STATUS = "net.TaltaDex.LaguTembangKenangan80_90an.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "net.TaltaDex.LaguTembangKenangan80_90an.extra.ERROR_MESSAGE";

	
	// Default cache file name
	private static final String DEFAULT_CACHE_FILENAME = "net.TaltaDex.LaguTembangKenangan80_90an_cache.dat";
	// Default file MIME type
	private static final String DEFAULT_ACCEPT_HEADER = "audio/*";
	
	
	/**
	 * Set when a save or load is handed off, and cleared when the matching receiver hears back or
	 * the receiver is torn down.
	 */
	private boolean saverBusy; // Is AudioCacheSaver running?
	private boolean loaderBusy; // Is AudioCacheLoader running?
	/**
	 * Set only when the loader reports LOADED for the pending file; empty means nothing is loaded
	 * yet, which makes switchCacheFile load directly instead of saving first, and onDestroy saves
	 * under this name.
	 */
	private String loadedFileName = ""; // Name of currently loaded cache file
	/**
	 * Receivers drop loader results whose filename differs from this, and loadCache will not start
	 * a second load of the same name while it is set.
	 */
	private String pendingLoadFile; // Name of cache file to be loaded
	/**
	 * Same role as pendingLoadFile, for saves: results for other names are ignored and repeat
	 * saves of this name are refused.
	 */
	private String pendingSaveFile; // Name of cache file to be saved
	/**
	 * A load deferred until the current save finishes; the saver receiver starts it on SAVED,
	 * CANCELLED or ERROR alike.
	 */
	private String pendingLoad = ""; // Name of cache file to be retrieved when the saver has finished
	

	// Objects
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private CacheListener listener;
	/**
	 * Starts as a fresh map, is replaced whole by the map a load returns, and is set to null in
	 * onDestroy.
	 */
	private CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler(); 
	
	
	
	/**
	 * Kept apart from the cache so it survives the cache being replaced on load, because both
	 * cache listeners forward to this field.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	

	/**
	 * This and the following delegates answer false, empty strings, CacheItem.empty() or NONE when
	 * no cache exists, and setters then do nothing.
	 */
	@Override
	public final boolean hasItem(String uri) {
		if(cache != null) {
			return cache.hasItem(uri);
		}
		return false;
	}
	
	
	@Override
	public final CacheItem getItem(String uri) {
		if(cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}
	

	@Override
	public final void setStatus(String uri, CacheItem.CacheState status) {
		if(cache != null) {
			cache.setStatus(uri, status);
		}
	}
	

	@Override
	public final CacheItem.CacheState getStatus(String uri) {
		if(cache != null) {
			return cache.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}
	

	
	@Override
	public final void setProgress(String uri, int progress) {
		if(cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	
	
	@Override
	public final void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
		if(cache != null) {
			cache.setProgressStatus(uri, progress, status);
		}
	}

	
	@Override
	public final void setLocalPath(String uri, String path) {
		if(cache != null) {
			cache.setLocalPath(uri, path);
		}
	}
	
	
	@Override
	public final void setCompleted(String uri, boolean completed) {
		if(cache != null) {
			cache.setCompleted(uri, completed);
		}
	}

	
	@Override
	public final String getFilePath(String uri) {
		if(cache != null) {
			return cache.getFilePath(uri);
		}
		return "";
	}


	@Override
	public final String getFileName(String uri) {
		if(cache != null) {
			return cache.getFileName(uri);
		}
		return "";
	}


	@Override
	public final boolean isDownloaded(String uri) {
		if(cache != null) {
			return cache.isDownloaded(uri);
		}
		return false;
	}


	@Override
	public final String getCacheDirectory() {
		if(cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}


	@Override
	public final String generateFileName(String uri) {
		if(cache != null) {
			return cache.generateFileName(uri);
		}
		return "";
	}
	
	
	
	/**
	 * Returns START_NOT_STICKY, so if the process is killed the service is not restarted until a
	 * new start intent arrives.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        
        if(action.equals(INTENT_ACTION_START)) {
        	// Do nothing for now
        }
        else if(action.equals(INTENT_ACTION_SAVE_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// For example, a SAVE_CACHE intent without EXTRA_FILENAME saves to
        	// DEFAULT_CACHE_FILENAME.
        	if(filename == null || filename.length() == 0) {
        		filename = DEFAULT_CACHE_FILENAME;
        	}
        	saveCache(filename);
        }
        else if(action.equals(INTENT_ACTION_LOAD_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	if(filename == null || filename.length() == 0) {
        		filename = DEFAULT_CACHE_FILENAME;
        	}
        	loadCache(filename);
        }        
        else if(action.equals(INTENT_ACTION_SET_ITEM)) {
        	// Do nothing for now
        }
        else if(action.equals(INTENT_ACTION_DOWNLOAD)) {
        	// Get URI of the file to download
        	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);        	
        	// Both flags default to false, so a bare DOWNLOAD intent reuses a file already on disk
        	// and does not ask for autoplay.
        	boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        	boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        	requestDownload(fromUri, overwrite, autoPlay);
        }
        else if(action.equals(INTENT_ACTION_DELETE)) {
        	// Get the URI of the file to delete
        	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        	// The boolean result is dropped; callers learn the outcome only from the DELETED or
        	// ERROR broadcasts.
        	deleteCachedFile(fromUri);
        }
        
        return Service.START_NOT_STICKY;
    }
	
	
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder built around this instance, giving them a path to
        // the public methods such as switchCacheFile and requestDownload.
        return new ServiceBinder<AudioCacheService>(this);
    }
    

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
    
    
    
    @Override
    public void onCreate() {

        // Compared by reference, so only the shared EMPTY instance or null is replaced with a new
        // map.
        if(cache == null || cache == AudioCacheMap.EMPTY ) {
        	cache = new AudioCacheMap();	
        }
        
     // Set the cache listener
        cache.setListener(new CacheStore.CacheListener() {
			@Override
			public final void onStatusChanged(String uri, CacheItem.CacheState status) {
				// Each status change is broadcast first, then passed to the outside listener if
				// one is set.
				broadcastStatusChange(uri, status);
				if(listener != null) {
					listener.onStatusChanged(uri, status);	
				}
			}     	
        });
        
       
    	// Create file downloader receiver and intent filter
        if(downloaderReceiver == null) {
        	// The action strings must match exactly what FileDownloader broadcasts, or its results
        	// never reach this service.
        	IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.broadcast.DOWNLOADING");
        	filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);       	
        	downloaderReceiver = new FileDownloaderReceiver();
        	if(downloaderReceiver != null) {
        		registerReceiver(downloaderReceiver, filter);
        	}
        }
        	        	      
        
        // Create receiver that listens for notifications from
        // AudioCacheSaver
        if(saverReceiver == null) {        	
        	IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheSaver.broadcast.SAVED"); 
        	filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheSaver.broadcast.CANCELLED");
        	filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheSaver.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);       	
        	saverReceiver = new AudioCacheSaverReceiver();
        	if(saverReceiver != null) {
        		registerReceiver(saverReceiver, filter);
        		// The busy flags and pending names are reset only when a receiver is newly
        		// registered here.
        		saverBusy = false;
        		pendingSaveFile = "";
        	}
        }
        
        
        // Create receiver that listens for notifications from
        // audio cache loader
        if(loaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheLoader.broadcast.LOADED");
        	filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheLoader.broadcast.CANCELLED");
        	filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheLoader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);  
        	loaderReceiver = new AudioCacheLoaderReceiver();
        	if(loaderReceiver != null) {
        		registerReceiver(loaderReceiver, filter);
        		loaderBusy = false;
        		pendingLoadFile = "";
        	}

        }
        
       
    }
    
    
    
    /**
     * Receivers are unregistered first, then the cache is saved under loadedFileName; if nothing
     * was ever loaded, saveCache stops at its empty-name check. The listener is then detached and
     * the cache dropped.
     */
    @Override
    public void onDestroy() {
    	
    	// Unregister file downloader receiver
    	if(downloaderReceiver != null) {   		
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	
    	
    	// Unregister the saver receiver
    	if(saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saverBusy = false;
    		pendingSaveFile = "";
    	}
    	
    	
    	// Unregister the loader receiver
    	if(loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loaderBusy = false;
    		pendingLoadFile = "";
    	}
    	
    	
    	// Save the audio cache
        saveCache(loadedFileName);  

        
        if(cache != null) {
        	cache.setListener(null);
        }
    
        // From here on the delegate methods return their fallbacks, and requestDownload and
        // deleteCachedFile return false.
        cache = null;
        
    }
    
    
    
	/**
	 * Hands the whole map to AudioCacheSaver as an extra. A request for the name already pending
	 * is ignored: two saves of "a.dat" in a row start the saver once, and a third after SAVED
	 * clears pendingSaveFile starts a new save.
	 */
	private void saveCache(String filename) {
		
		if(filename == null || filename.length() == 0) {
    		return;
    	}
		
    	if(cache != null && !filename.equals(pendingSaveFile) ) {
    		Intent intent = new Intent(this, AudioCacheSaver.class);
    		// The cast requires the current cache to be an AudioCacheMap.
    		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		saverBusy = true;
    		pendingSaveFile = filename;
    		startService(intent);
    	}		
	}
	
	
	
	/**
	 * Sends the state as its enum name, so receivers get a plain string they can turn back into
	 * the enum with valueOf.
	 */
	final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
		
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The URI goes under EXTRA_FILE, not EXTRA_FROM_URI as in the download broadcasts.
    	intent.putExtra(EXTRA_STATUS, status.name()); 
    	intent.putExtra(EXTRA_FILE, uri);
    	sendBroadcast(intent);
    }

	
	
	/**
	 * Same guard as saveCache, keyed on pendingLoadFile; it is not checked against loadedFileName,
	 * so asking for the already-loaded file reads it again.
	 */
	final void loadCache(String filename) {
		if(filename == null || filename.length() == 0) { return; }
		if(cache != null && !filename.equals(pendingLoadFile) ) {
    		Intent intent = new Intent(this, AudioCacheLoader.class);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		loaderBusy = true;
    		pendingLoadFile = filename;
    		startService(intent);	
    		// Reset pending load file if it is the same
    		// as currently being loaded so that we
    		// don't perform duplicate load
    		if(filename.equals(pendingLoad)) {
    			pendingLoad = "";
    		}
    	}	
	}
	

	
    /**
     * Decides whether a save must come first. With "a.dat" loaded, switching to "b.dat" sets
     * pendingLoad to "b.dat" and saves "a.dat"; when SAVED for "a.dat" arrives, the saver receiver
     * loads "b.dat". Switching to "a.dat" only clears any earlier deferred switch. A null filename
     * is not accepted because length() is called directly.
     */
    public final void switchCacheFile(String filename) {
    	if(filename.length() > 0) {
			if(loadedFileName == null || loadedFileName.length() == 0) {
				// First time load
				loadCache(filename);
			}
			else {
				if(!filename.equals(loadedFileName)) {
					// Update the pending load file
					pendingLoad = filename;
					// Save cache. The saver receiver will call 
					// loadCache() when saving has finished
					saveCache(loadedFileName);
				}
				else {
					// Resets pending load
					pendingLoad = "";
				}
			}
		}	
    }
    
    
    /**
     * Generic error with an empty EXTRA_FILE and no message, used when the helper supplied no
     * details.
     */
    final void broadcastError() {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILE, "");
    	AudioCacheService.this.sendBroadcast(intent);
    }
	

	    
	/**
	 * Acts only on results whose filename matches pendingLoadFile; stale results or results from
	 * loads this service did not start leave its state untouched.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheLoader.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(pendingLoadFile) ) {
    				loadedFileName = filename;
    				// The cache is replaced with the map from the broadcast; the new map needs the
    				// listener set below so status changes keep reaching broadcasts and the
    				// outside listener.
    				AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
    				// Clears a deferred switch that targeted the file just loaded, so it is not
    				// loaded a second time.
    				if(filename.equals(pendingLoad)) {
    					pendingLoad = "";
    				}
    				
    				// Set the cache listener
    				cache.setListener(new CacheStore.CacheListener() {
    					@Override
    					public final void onStatusChanged(String uri, CacheItem.CacheState status) {
    						broadcastStatusChange(uri, status);
    						if(listener != null) {
    							listener.onStatusChanged(uri, status);	
    						}
    					}     	
    				});
    				
    				
    				// Outside components learn the load finished only through this broadcast.
    				Intent i = new Intent();
        	    	i.setAction(BROADCAST_ACTION_LOADED);
        	    	i.addCategory(Intent.CATEGORY_DEFAULT);
        	    	i.putExtra(EXTRA_FILENAME, filename);
        	    	AudioCacheService.this.sendBroadcast(i);         	    	
        	    	
        	    	loaderBusy = false;
        	    	pendingLoadFile = "";
    			}
    		}
    		else if("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(pendingLoadFile) ) {
    				// On cancel or error the previous cache and loadedFileName remain in use.
    				broadcastCancelled(filename);
    				loaderBusy = false;
	    	    	pendingLoadFile = "";
    			}
    		}
    		else if("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheLoader.broadcast.ERROR".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(pendingLoadFile) ) {
    				broadcastError();	
    				loaderBusy = false;
    				pendingLoadFile = "";
    			}
    		}
    		
		}
    	
    }
    
   
    
    /**
     * Returns true when the file is already on disk and not being overwritten (status READY plus
     * an ALREADY_IN_CACHE broadcast) or when a download was started. It returns false for a
     * missing cache, a null or empty URI, or when CacheSettings reports the cache unavailable.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoPlay) {	
    	if(cache != null && uri != null && uri.length() > 0) {
    		
        	if(!overwrite && cache.isDownloaded(uri)) {   		// If file is already in the cache  		
        		String filePath = cache.getFilePath(uri); 		// Get file path
        		
        		
        		// A record marked downloaded whose file is gone falls through and is downloaded
        		// again.
        		if(new File(filePath).exists()) {				
        			// If the file exists
        			cache.setStatus(uri, CacheItem.CacheState.READY);
        			Intent intent = new Intent();
        			intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        			intent.addCategory(Intent.CATEGORY_DEFAULT);
        			intent.putExtra(EXTRA_FROM_URI, uri);
        			intent.putExtra(EXTRA_TO_PATH, filePath);
        			intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        			sendBroadcast(intent);
        			return true;
        		}		
        	}
    		
        	if(CacheSettings.isCacheAvailable()) {      
        		// If the cache is available
        		cache.setStatus(uri, CacheItem.CacheState.QUEUED);	
	        	// The result of mkdirs is ignored; when the directory already exists this does
	        	// nothing.
	        	new File(cache.getCacheDirectory()).mkdirs();		// Make sure cache directory exists
	    		String filename = cache.generateFileName(uri);		// Generate the filename
					// The generated name is stored first so that getFilePath in the extras below
					// returns the full target path.
					cache.setLocalPath(uri, filename);				// Set the file local path
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, uri);  		// Set the URI
					intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri)); // Set the file full path 
					intent.putExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.ACCEPT_HEADER", DEFAULT_ACCEPT_HEADER); // Set the accepted MIME type
					intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					// The downloader always gets false here; the caller's overwrite flag only
					// decides whether the on-disk shortcut above is skipped.
					intent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					// text/html is sent to FileDownloader as a MIME type it must not accept.
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent); // Start the file downloader
		    	return true;
        	}
    	}
    	return false;
    }
    
    
   
    
    /**
     * Only items in DOWNLOADING state get a CANCEL request; QUEUED items and every other state are
     * left alone. The downloader's CANCELLED broadcast later sets the status through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
    	if(cache != null && uri != null && uri.length() > 0) {  		
        	// Get the progress status of the CacheItem
        	CacheItem.CacheState status = cache.getStatus(uri);
        	// Queued items are left as they are
        	if(status == CacheItem.CacheState.QUEUED) {
        	}
        	// If the item is being downloaded, immediately cancel 
        	// the download
        	else if(status == CacheItem.CacheState.DOWNLOADING) {
        		Intent intent = new Intent("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.action.CANCEL",
				    		null, 
				    		getApplicationContext(), 
				    		FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				startService(intent);
        	}
    	}
    }
    
    
    
    /**
     * Every branch ignores intents whose URI is missing, empty or unknown to the current cache,
     * for example after a load replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// Handle downloading action
    		if("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.broadcast.DOWNLOADING".equals(action)) {  			
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if(fromUri != null && fromUri.length() > 0) {
    				if(cache.hasItem(fromUri)) { 
    					
    					String filePath = intent.getStringExtra(EXTRA_TO_PATH);	        			
            			cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING); 
       			
	        			Intent i = new Intent();
	        			i.setAction(BROADCAST_ACTION_DOWNLOADING);
	        			i.addCategory(Intent.CATEGORY_DEFAULT);
	        			i.putExtra(EXTRA_FROM_URI, fromUri);
	        			i.putExtra(EXTRA_TO_PATH, filePath);
	        			AudioCacheService.this.sendBroadcast(i); 

    				}
    			}
    		}
    		
    		if("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.broadcast.DOWNLOADED".equals(action)) {			
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if(fromUri != null && fromUri.length() > 0) {
    				if(cache.hasItem(fromUri)) { 
    					
    					// Update CacheItem status
    					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
    					// The completed flag is set before the status change fires the listeners.
    					cache.setCompleted(fromUri, true);
	        			cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	        			// Get autoplay flag
	        			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
	        			
	        			
	        			Intent i = new Intent();
	        			i.setAction(BROADCAST_ACTION_DOWNLOADED);
	        			i.addCategory(Intent.CATEGORY_DEFAULT);
	        			i.putExtra(EXTRA_FROM_URI, fromUri);
	        			i.putExtra(EXTRA_TO_PATH, filePath);
	        			i.putExtra(EXTRA_AUTOPLAY, autoPlay);
	        			AudioCacheService.this.sendBroadcast(i); 
	        			
    				}
    			}
    		}
    		else if("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.broadcast.CANCELLED".equals(action)) {

    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if(fromUri != null && fromUri.length() > 0) {
    				if(cache.hasItem(fromUri)) { 
    					// Only the status changes here; the cache listener emits STATUS_CHANGE,
    					// and no separate CANCELLED broadcast is sent.
    					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
    				}
    			}
    			
    		}
    		else if("net.TaltaDex.LaguTembangKenangan80_90an.FileDownloader.broadcast.ERROR".equals(action)) {
    			// Update the CacheItem status
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if(fromUri != null && fromUri.length() > 0) {
    				if(cache.hasItem(fromUri)) { 
    					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);	
		       			String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
		    			// A detailed ERROR broadcast is sent when the downloader supplied a
		    			// message; otherwise the generic one with an empty file.
		    			if(errorMessage != null && errorMessage.length() > 0) {	
		    				Intent i = new Intent();
		        	    	i.setAction(BROADCAST_ACTION_ERROR);
		        	    	i.addCategory(Intent.CATEGORY_DEFAULT);
		        	    	i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		        	    	i.putExtra(EXTRA_FILE, fromUri);
		        	    	AudioCacheService.this.sendBroadcast(i); 
		    			}
		    			else {
		    				broadcastError();
		    			}
    				}
    			}	
    		}
    	}  	
    }
    

    
   /**
    * Returns true whenever the cache is available and the item is recorded as downloaded, even
    * when the path is empty or the file is missing. The real deletion result arrives later as a
    * DELETED or ERROR broadcast; a file already gone is simply marked not completed and READY.
    */
   public final boolean deleteCachedFile(final String fromUri) {

    	// If cache is null, fromUri is null or fromUri is empty, 
    	// return immediately
    	if(cache == null || fromUri == null || fromUri.length() <= 0) {
    		return false;
    	}
    	
        if(CacheSettings.isCacheAvailable()) {  			// If the cache is available
			if(cache.isDownloaded(fromUri)) {   			// If file is already in the cache   			
				final String filePath = cache.getFilePath(fromUri); 	// Get file path
		
				if(filePath != null && filePath.length() > 0) {
					if(new File(filePath).exists()) {						// Make sure the file exists before we try to delete it
						// Delete the file asynchronously
						new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
	    					@Override
	    					public final void onDeleteFinished(boolean deleted) {
	    						if(deleted) { // File has been deleted
	    							// Update cache status
									cache.setCompleted(fromUri, false);
									// A deleted item goes back to READY with completed cleared, so
									// a later requestDownload fetches it again.
									cache.setStatus(fromUri, CacheItem.CacheState.READY);
									// Broadcast the file has been deleted
									Intent intent = new Intent();
									intent.setAction(BROADCAST_ACTION_DELETED);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra(EXTRA_FROM_URI, fromUri);
									intent.putExtra(EXTRA_TO_PATH, filePath);
									AudioCacheService.this.sendBroadcast(intent);
	    						}
	    						else { // Unable to delete the file
	    							// The message comes from a string resource formatted with the
	    							// file path.
	    							String message = getString(R.string.unable_to_delete_file, filePath);		
		    	    	    		// Broadcast the error message
									Intent intent = new Intent();
									intent.setAction(BROADCAST_ACTION_ERROR);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra(EXTRA_ERROR_MESSAGE, message);
									intent.putExtra(EXTRA_FILE, fromUri);
									AudioCacheService.this.sendBroadcast(intent);
	    						}	
	    					}
						}).execute(filePath); // Delete the file
					}
					else { // File doesn't exists at specified path
						// Update cache status
						cache.setCompleted(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
					}	
				}
				// Reached also when filePath is empty, in which case nothing is deleted and no
				// state changes.
				return true;
			}
		}	
        
        return false;
	}
    

    
    /**
     * Carries the cache filename under EXTRA_FILENAME; used for cancelled loads and saves.
     */
    final void broadcastCancelled(String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_CANCELLED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	AudioCacheService.this.sendBroadcast(intent); 
    }
    
    
    
    /**
     * All three outcomes clear the save state and then run any deferred load, so a switch still
     * proceeds after a failed or cancelled save; only SAVED sends BROADCAST_ACTION_SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		
    		String action = intent.getAction();
    		if("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheSaver.broadcast.SAVED".equals(action)) {
    			
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(pendingSaveFile) ) {
    				Intent i = new Intent();
        	    	i.setAction(BROADCAST_ACTION_SAVED);
        	    	i.addCategory(Intent.CATEGORY_DEFAULT);
        	    	i.putExtra(EXTRA_FILENAME, filename);
        	    	AudioCacheService.this.sendBroadcast(i); 
        	    	saverBusy = false;
        	    	pendingSaveFile = "";
        	    	// If there is a pending load, start loading the cache
        	    	if(pendingLoad != null && pendingLoad.length() > 0) {
        	    		// loadCache clears pendingLoad itself only when it starts a load; this
        	    		// reset also covers the case where it returned early because that file was
        	    		// already loading.
        	    		loadCache(pendingLoad);
        	    		pendingLoad = "";
        	    	}
    			}
    		}    		
    		else if("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(pendingSaveFile) ) {
    				broadcastCancelled(filename);
    				saverBusy = false;
	    	    	pendingSaveFile = "";
	    	    	// If there is a pending load, start loading the cache
    	    		if(pendingLoad != null && pendingLoad.length() > 0) {
    	    			loadCache(pendingLoad);
    	    			pendingLoad = "";
    	    		}
    			}
    		}
    		else if("net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheSaver.broadcast.ERROR".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(pendingSaveFile) ) {
    				broadcastError();	
    				saverBusy = false;
    				pendingSaveFile = "";
    		    	// If there is a pending load, start loading the cache
	    	    	if(pendingLoad != null && pendingLoad.length() > 0) {
	    	    		loadCache(pendingLoad);
	    	    		pendingLoad = "";
	    	    	}
    			}
    		}
    		
		}
    }
    



}
