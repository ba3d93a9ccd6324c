/*
 * Shares state across the app: shell command strings that the cleaner tasks write to a root shell,
 * the running CleanerTask (which clears itself here when it ends), and a formatter for kilobyte
 * counts.
 */
package org.belmebex.cachecleaner.ng;

import android.app.Application;

public class CleanerApp extends Application {
	
	public static final String exportPath = "export PATH=\"$PATH:/bin:/sbin:/data/busybox:/data/data/busybox:/data/local/bin:/data/local/sbin:/system/xbin\";\n";
	/**
	 * Prints only du's grand-total line, whose first field the callers parse as kilobytes, or -1
	 * if the pipeline fails.
	 */
	public static final String duCmd = "busybox du -cH $CACHE_PATH/cache/* $CACHE_PATH/databases/webviewCache.db $CACHE_PATH/databases/google_analytics.db | busybox tail -1 || echo -1;\n";
	public static final String rmCacheCmd = "busybox rm -Rf $CACHE_PATH/cache/* $CACHE_PATH/databases/webviewCache.db $CACHE_PATH/databases/google_analytics.db || rm -R $CACHE_PATH/cache/* $CACHE_PATH/databases/webviewCache.db $CACHE_PATH/databases/google_analytics.db || echo -2;\n";
	public static final String rmSuggestionsCmd = "busybox rm -Rf $CACHE_PATH/databases/suggestions.db || rm -R $CACHE_PATH/databases/suggestions.db;\n";		

	public CleanerTask mCleanerTask = null;
	public PackageListActivity.ListerTask mListerTask = null;
	public boolean mListIsFresh = false;

	public String formatSize(Long size) {
		// Input is in kB: 2048 gives "2.0" plus the MB string, while 1024 stays "1024" plus kB.
		if (size > 1024) return String.format("%.1f %s", ((float) size / 1024), getString(R.string.MB));
		else return String.format("%d %s", size, getString(R.string.kB));
	}
	
}
