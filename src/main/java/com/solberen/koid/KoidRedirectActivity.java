/*
 * Takes the data URI from an incoming intent, hands its query string to one callback stored in a
 * static field, and then returns to the app's launcher activity before finishing itself. The
 * callback is shared across the process and must be set through setManagedCallback before the
 * intent arrives, or the query is only logged. An intent without data skips the callback and still
 * returns. The return intent uses FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.solberen.koid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

public class KoidRedirectActivity extends Activity {
	private static KoidCallback managedCallback = null;
	private static String TAG = "KoidRedirectActivity";
	
	/**
	 * Only one callback is kept, so a later call replaces the earlier one.
	 */
	public static void setManagedCallback(KoidCallback cb) {
		if ( managedCallback != null ) {
			Log.v(TAG,"Managed callback was already set, and it will be overwritten.");
		}
		managedCallback = cb;
	}
	
	private static void invokeManagedCallback(String params) {
		if ( managedCallback != null ) {
			managedCallback.onAuthReply(params);
		} else {
			Log.v(TAG,"Managed callback was not set. Query string not passed to managed code.");
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.v(TAG,"onCreate");

        Intent intent = getIntent();
        Uri data = intent.getData();
        if ( data != null )
	    {
        	Log.v(TAG,"Data uri received");
        	String queryString = data.getQuery();
        	if ( queryString != null ) {
                Log.v(TAG,"Data uri with query");
            } else {
                // A URI without a query still reaches the callback, as an empty string.
                queryString = "";                	
                Log.v(TAG,"Data uri without query");
        	}
            invokeManagedCallback(queryString);
	    }

        Log.v(TAG,"Returning to main activity");
        // The launcher activity named in the package's launch intent is used.
        Class<?> mainActivityClass = getMainActivityClass();
        Intent returnIntent = new Intent(this, mainActivityClass);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
        finish();
    }

    private Class<?> getMainActivityClass() {
        String packageName = getPackageName();
	    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
	    Class<?> mainActivityClass;
	    String mainActivityClassName = null;
	    // Any exception here, such as from a missing launch intent or component, is caught, and
	    // the method returns null.
	    try {
	        mainActivityClassName = intent.getComponent().getClassName();
	        mainActivityClass = Class.forName(mainActivityClassName);
	    } catch (Exception e) {
	        mainActivityClass = null;
	        Log.e(TAG, "Unable to find Main Activity Class");
	    }
	    return mainActivityClass;
	}
}
