/*
 * Handles an uncaught throwable by logging its text and stack frames, clearing the media manager's
 * image directory, and then passing the same thread and throwable on to the handler that was the
 * default when this class loaded.
 */
package jp.privatra.kb.client;

import android.app.Activity;

import jp.privatra.kb.client.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client.util.Log;

class KaisakuUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    final static String TAG = "KaisakuUncaughtExceptionHandler";

    private static final String NEW_LINE = "\r\n";

    /**
     * Captured once when the class is initialized, so every instance forwards to the default
     * handler that existed at that moment.
     */
    private static Thread.UncaughtExceptionHandler savedUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    private Activity activity = null;

    public KaisakuUncaughtExceptionHandler(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	// Failures in logging or cleanup are caught here so that the saved handler below still
    	// receives the original throwable.
    	try {
    		outputErrorLog(ex);
            MediaManagerUtil.cleanupImageDirectory();
        } catch(Exception e1) {
            Log.e(TAG, "KUEH0002", e1.toString());
        }

        //デフォルトの例外ハンドラ
        savedUncaughtExceptionHandler.uncaughtException(thread,ex);        
    }
    
    public void outputErrorLog(Throwable ex) {
    	String msg = ex.toString() + NEW_LINE;
    	StackTraceElement[] ary = ex.getStackTrace();
    	for (int i = 0; i < ary.length; i++) {
    		msg += "    at " + ary[i].getClassName() + "#" + ary[i].getMethodName() + "(" + ary[i].getLineNumber() + ")" + NEW_LINE;
    	}
    	Log.e(TAG, "KUEH0001", msg);
    }
}
