/*
 * Splash screen that starts the base data, water level and currency downloads, stores each result
 * under its own JSONStore key and then opens MainActivity. Each download sets its own flag when
 * done, or the flag is set at once when offline. A runnable checks the three flags once a second.
 * onCreate also puts the application context in the static ctx, which SQLiteMapTileProvider reads
 * to build its file path.
 */
package de.dalralia.rivercruise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import de.dalralia.rivercruise.model.JSONDownloadTask;
import de.dalralia.rivercruise.model.JSONDownloadTask.DownloadProgressCallback;
import de.dalralia.rivercruise.model.JSONStore;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
    /**
     * Static, so it is shared by every instance; onPause removes the runnable from it.
     */
    private static Handler handler = new Handler();
    
    private boolean waterlevelDownloadFinished;
	private boolean basisdataDownloadFinished;
	private boolean currencyDownloadFinished;
	public static Context ctx;
    
    @Override
    protected void onResume() {
        super.onResume();
        // The first check runs one second after resume, so the splash shows for at least that
        // long.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling while the screen is hidden, so MainActivity is not started from the
        // background; onResume starts it again.
        handler.removeCallbacks(runnable);
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
        	// Reschedules itself every 1000 ms until all three flags are true.
        	if (!currencyDownloadFinished || !waterlevelDownloadFinished || !basisdataDownloadFinished) {
        		handler.postDelayed(this, 1000);
        	} else { 
	            Intent i = new Intent(getApplicationContext(), MainActivity.class); 
	            startActivity(i); 
	            // Finishing takes the splash off the back stack, so back from MainActivity does
	            // not return to it.
	            finish();
        	}
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Set before the downloads start; SQLiteMapTileProvider.DB_PATH reads it when that class
        // loads.
        ctx = getApplicationContext();
        
		// download base data
		if (MainActivity.isNetworkAvailable(getApplicationContext())) {
			new JSONDownloadTask(new DownloadProgressCallback() {
				@Override
				public void onPreExecute() {

				}
				public void onPostExecute(JSONObject result) {
					JSONStore.save(getApplicationContext(), "basisdaten", result);
					basisdataDownloadFinished = true;
				}
			}).execute(JSONDownloadTask.BASISDATEN);
		} else {
			basisdataDownloadFinished = true;
		}
		
		// download water levels
		if (MainActivity.isNetworkAvailable(getApplicationContext())) {
			new JSONDownloadTask(new DownloadProgressCallback() {
				@Override
				public void onPreExecute() {

				}
				public void onPostExecute(JSONObject result) {
					JSONStore.save(getApplicationContext(), "waterlevels", result);
					waterlevelDownloadFinished = true;
				}
			}).execute(JSONDownloadTask.WATERLEVELS);
		} else {
			waterlevelDownloadFinished = true;
		}
		
		// download currency rates
		if (MainActivity.isNetworkAvailable(getApplicationContext())) {
			new JSONDownloadTask(new DownloadProgressCallback() {
				@Override
				public void onPreExecute() {

				}
				public void onPostExecute(JSONObject result) {
					JSONStore.save(getApplicationContext(), "currencies", result);
					currencyDownloadFinished = true;
				}
			}).execute(JSONDownloadTask.CURRENCIES);
		} else {
			currencyDownloadFinished = true;
		}
	}

}
