/*
 * Keeps floating overlay views on screen, with their layout and pixel position chosen by the
 * device model from AppConfig and by the current orientation. onStartCommand registers a receiver
 * for two custom actions and then draws the overlays: one action redraws them and the other
 * removes them. A thread started in onCreate polls the orientation every half second and, when it
 * flips, posts showOverlays to the main looper so the rebuild runs there. The three view fields
 * and extraOverlays are the shared state: showOverlays adds a view mostly where its field is null,
 * and removeOverlays detaches the views and nulls the fields.
 */
package br.com.velnevo.android.tvmovel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Serviço de Visuzalização de Overlays para detecção de Ocr.
 */

public class SUG_LayerService extends Service{
	/**
	 * Fetched on the first showOverlays call; removeOverlays uses it, and any view field is set
	 * only after this has been assigned.
	 */
	private WindowManager windowManager;
	/**
	 * Each view field is null when no view fills that slot; showOverlays tests it to avoid adding
	 * the same slot twice, and removeOverlays sets it back to null after detaching.
	 */
	private View overlayMain;
	private View overlaySecondary;
	private View overlayThird;
	private BroadcastReceiver screenReceiver;
	private List<View> extraOverlays = new ArrayList<View>();
	
	/**
	 * Bound to the main looper so the polling thread can hand the rebuild back to the thread that
	 * adds and removes the overlay windows.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Last orientation seen by the polling thread, starting as false (portrait), so a service
	 * started in landscape first draws the portrait layout and is rebuilt on the first poll that
	 * reads landscape.
	 */
	private boolean isLandscape = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("sugteleviewer_br", "SUG_LayerService onBind");
		// Returning null means binding yields no interface, so the service only runs through start
		// commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// polls the screen orientation and rebuilds the overlays when it changes
		Thread threadOrientation = new Thread(new Runnable(){
			@Override
			public void run() {			
				// The loop has no exit condition, so it runs until the process ends, which
				// onDestroy brings about.
				while(true){
					try{
						// With this sleep an orientation change is noticed within about 500 ms.
						Thread.sleep(500);
					}catch(Exception e){
						Log.i("sugteleviewer_br", "SUG_EventHandlerService compareTo", e);
					}
					boolean isLandscapeTemp;
					// Any value other than ORIENTATION_LANDSCAPE, including undefined, counts as
					// not landscape.
					int orientation = getResources().getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					     isLandscapeTemp = true;
					else
						isLandscapeTemp = false;
					
					// Only a change triggers a rebuild, so a steady orientation costs one
					// configuration read per tick and no window work.
					if(isLandscapeTemp != isLandscape){
						// Set before the post so the rebuild inflates the layout for the new
						// orientation.
						isLandscape = isLandscapeTemp;
					
						Runnable backTask = new Runnable() {
							@Override
							public void run() {
								showOverlays();
							}
						};
						// Posted rather than called here because the views must be added and
						// removed on the main thread that created them, not on this polling
						// thread.
						mainHandler.post(backTask);
					}
				}
			}
		});
		threadOrientation.start();
	}
		
	@Override
	public void onDestroy() {
		Log.i("sugteleviewer_br", "SUG_LayerService onDestroy");
		super.onDestroy();
		// removeOverlays catches its own exceptions, so the unregister step below still runs if a
		// view removal fails.
		removeOverlays();
		// screenReceiver is only set in onStartCommand, so a service destroyed without ever being
		// started has nothing to unregister.
		if(screenReceiver != null)
			unregisterReceiver(screenReceiver);
		
		// Ending the process is what stops the orientation polling thread.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.gc();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The filter is built on each start, but only the first start registers a receiver because
		// screenReceiver stays non-null after that; later starts only call showOverlays again.
		IntentFilter filter = new IntentFilter();
		filter.addAction("br.com.velnevo.android.tvmovel.ACTION_SCREEN_TV");
		filter.addAction("br.com.velnevo.android.tvmovel.ACTION_SCREEN_OTHER");
		if(screenReceiver == null){
			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, filter);
		}
		
		// Slots that are already filled are left alone, except in the model cases that first
		// remove and then rebuild.
		showOverlays();
		
		// START_STICKY asks the system to recreate the service after it is killed and call this
		// method again, possibly with a null intent, which this method never reads.
		return START_STICKY;
	}
	
	/**
	 * Each call returns a new params object, so the three slots can be moved independently; each
	 * starts at the top-left origin with wrap-content size.
	 */
	private WindowManager.LayoutParams createLayoutParams(){
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 0;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// TYPE_SYSTEM_ALERT draws above other apps and needs the system alert window permission.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Touches outside the view pass through to the windows below, and the overlay never takes
        // key focus.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;             
        // A transparent format lets the uncovered pixels show what lies behind.
        params.format = PixelFormat.TRANSPARENT;
        
        return params;
	}

	/**
	 * Adds the overlays for the current device model in one switch, where x and y are pixel
	 * offsets from the top-left corner set by the gravity. Most cases add a slot only if its field
	 * is null, so a second call leaves one view per slot. The cases that depend on orientation
	 * call removeOverlays first and then inflate the layout for isLandscape. The default case adds
	 * nothing.
	 */
	void showOverlays(){
		
		final LayoutInflater inflater = LayoutInflater.from(this);
		final WindowManager.LayoutParams params1 = createLayoutParams();
		final WindowManager.LayoutParams params2 = createLayoutParams();
		final WindowManager.LayoutParams params3 = createLayoutParams();	
		
		
		if(windowManager == null)
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		switch (AppConfig.getInstance().getDeviceModel()) {
		case Samsung_Galaxy_Young_Plus:
		case Samsung_Galaxy_Young_Duos_TV:
			// The null check stops a second call, from a broadcast or an orientation change, from
			// adding a duplicate window.
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_gts6313t, null);
				windowManager.addView(overlayMain, params1);	
			}
		break;
		case Samsung_Galaxy_S2_Duos_TV:
			params1.x = 92;
			params1.y = 0;
			params2.x = 250;
			params2.y = 390;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_gts7273t, null);
				windowManager.addView(overlayMain, params1);	
			}
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_gts7273t_2, null);
				windowManager.addView(overlaySecondary, params2);	
			}
			
		break;
		case Samsung_Galaxy_Gran_Neo_Duos:
			// This case recreates its view on every call: the old view is removed first because
			// the add below is unconditional, and that is how a rotation swaps the portrait layout
			// for the landscape one.
			if(overlayMain != null)
				removeOverlays();
			
			if(!isLandscape){
				params1.x = 140;
				params1.y = 305;
				overlayMain = inflater.inflate(R.layout.overlay_gti9063t_v, null);		
			}
			else{
				params1.x = 255;
				params1.y = 385;
				overlayMain = inflater.inflate(R.layout.overlay_gti9063t_h, null);		
			}
			
			windowManager.addView(overlayMain, params1);
		break;
		case Samsung_Galaxy_Gran_2_Duos:
			// Keyed on overlaySecondary, the only slot this case uses; removal nulls it, so the
			// inner null checks pass and the layout for the current orientation is added.
			if(overlaySecondary != null)
				removeOverlays();
			
			if(!isLandscape){
				params2.x = 230;
				params2.y = 515;
				if(overlaySecondary == null){
					overlaySecondary = inflater.inflate(R.layout.overlay_sm_g7102t_2, null);
					windowManager.addView(overlaySecondary, params2);	
				}
			}
			else{
				params2.x = 450;
				params2.y = 600;
				if(overlaySecondary == null){
					overlaySecondary = inflater.inflate(R.layout.overlay_sm_g7102t, null); 
					windowManager.addView(overlaySecondary, params2);	
				}				
			}
		break;
		case Samsung_Galaxy_Tab_3:
			if(overlaySecondary != null)
				removeOverlays();
			
			// Both orientations inflate the same layout; only x differs, 170 in portrait and 380
			// in landscape, with y fixed at 950.
			if(!isLandscape){
				params2.x = 170;
				params2.y = 950;
				if(overlaySecondary == null){
					overlaySecondary = inflater.inflate(R.layout.overlay_sm_t211m_2, null);
					windowManager.addView(overlaySecondary, params2);	
				}
			}
			else{
				params2.x = 380;
				params2.y = 950;
				if(overlaySecondary == null){
					overlaySecondary = inflater.inflate(R.layout.overlay_sm_t211m_2, null);
					windowManager.addView(overlaySecondary, params2);	
				}				
			}
		break;
		case Samsung_Galaxy_Win_2 :
			params2.x = 280;
			params2.y = 600;
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_sm_g7102t, null);
				windowManager.addView(overlaySecondary, params2);	
			}
		break;
		// Devices Motorola
		case Motorola_RAZR_D1:
			// Two copies of one layout share the column x 409 and sit 116 px apart vertically (83
			// and 199).
			params1.x = 409;
			params1.y = 83;
			params2.x = 409;
			params2.y = 199;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_xt918, null);
				windowManager.addView(overlayMain, params1);	
			}
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_xt918, null);
				windowManager.addView(overlaySecondary, params2);
			}
		break;
		case Motorola_Moto_E:
		case Motorola_Moto_E_2nd_Generation_Tv:
			params1.x = 765;
			params1.y = 325;
			params2.x = 765;
			params2.y = 145;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_xt1052, null);
				windowManager.addView(overlayMain, params1);	
			}
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_xt1052, null);
				windowManager.addView(overlaySecondary, params2);
			}
		break;
		case Motorola_Moto_G_2nd_Generation_TV:
			params1.x = 1026;
			params1.y = 415;
			params2.x = 1026;
			params2.y = 172;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_xt1069, null);
				windowManager.addView(overlayMain, params1);	
			}
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_xt1069, null);
				windowManager.addView(overlaySecondary, params2);
			}
		break;
		case Motorola_Moto_G_3nd_Generation_TV:
			params1.x = 20;
			params1.y = 425;
			params2.x = 20;
			params2.y = 90;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_xt1069, null);
				windowManager.addView(overlayMain, params1);	
			}
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_xt1069, null);
				windowManager.addView(overlaySecondary, params2);
			}
		// Devices LG
		break;
		case LG_Optimus_L4_Tri :
			params1.x = 0;
			params1.y = 0;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_lge470f, null);
				windowManager.addView(overlayMain, params1);	
			}
		break;
		case LG_L40:
		case LG_L35:
		case LG_Prime_Plus_HD:
		case LG_Volt:
			// Keyed on overlaySecondary, but removeOverlays clears all three slots, so a rotation
			// to landscape drops the third view and re-adds only the pair.
			if(overlaySecondary != null)
				removeOverlays();
			
			if(!isLandscape){
				params1.x = 15;
				params1.y = 500;
				params2.x = 650;
				params2.y = 500;
				params3.x = 10;
				params3.y = 90;
				// The third view gets a fixed 700 by 405 size instead of wrap-content; placed at y
				// 90, its bottom edge is at y 495, just above the pair at y 500.
				params3.width = 700;
				params3.height = 405;
				if(overlaySecondary == null){
					// All three views are assigned together and only when overlaySecondary is
					// null, which the removal above ensures after a rotation.
					overlayMain = inflater.inflate(R.layout.overlay_lg_h502, null);
					overlaySecondary = inflater.inflate(R.layout.overlay_lg_h502, null);
					overlayThird = inflater.inflate(R.layout.overlay_generic, null);
					windowManager.addView(overlayMain, params1);	
					windowManager.addView(overlaySecondary, params2);	
					windowManager.addView(overlayThird, params3);	
				}				
			}
			else{
				params1.x = 15;
				params1.y = 450;
				params2.x = 580;
				params2.y = 450;
				if(overlaySecondary == null){
					overlayMain = inflater.inflate(R.layout.overlay_lg_h502, null);
					overlaySecondary = inflater.inflate(R.layout.overlay_lg_h502, null);
					windowManager.addView(overlayMain, params1);	
					windowManager.addView(overlaySecondary, params2);	
				}				
			}
		break;
		// Devices Sony
		case Sony_Xperia_E1:
			params1.x = 645;
			params1.y = 78;
			params2.x = 645;
			params2.y = 168;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_d2114, null);
				windowManager.addView(overlayMain, params1);	
			}
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_d2114, null);
				windowManager.addView(overlaySecondary, params2);
			}
		break;
		case Sony_Xperia_Z1:
			params1.x = 1620;
			params1.y = 920;
			params2.x = 1315;
			params2.y = 920;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_c6943, null);
				windowManager.addView(overlayMain, params1);	
			}
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_c6943, null);
				windowManager.addView(overlaySecondary, params2);
			}
		// Devices Multilaser	
		break;
		case Multilaser_NB046: 
			params1.x = 100;
			params1.y = 400;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_nb046, null);
				windowManager.addView(overlayMain, params1);	
			}
		// Devices CCE
		break;
		case CCE_Motion_Plus_TV:
			params1.x = 0;
			params1.y = 60;
			params2.x = 0;
			params2.y = 390;
			// The third view reuses the second layout on the same row (y 390), 712 px to the right
			// of the second.
			params3.x = 712;
			params3.y = 390;
			
			if(overlayMain == null){
				overlayMain = inflater.inflate(R.layout.overlay_sc452tv, null);
				windowManager.addView(overlayMain, params1);
			}
			if(overlaySecondary == null){
				overlaySecondary = inflater.inflate(R.layout.overlay_sc452tv_2, null);
				windowManager.addView(overlaySecondary, params2);
			}
			if(overlayThird == null){
				overlayThird = inflater.inflate(R.layout.overlay_sc452tv_2, null);
				windowManager.addView(overlayThird, params3);
			}
		break;
		
		// A model with no case here gets no overlay.
		default:
		break;
		}
	}
	
	/**
	 * Detaches every attached view and nulls its field so that showOverlays will create it again.
	 * One try wraps every step, so if a removeView throws, the later slots are skipped and keep
	 * their views; the exception is only logged.
	 */
	void removeOverlays(){
		try{
			if(overlayMain != null){
				windowManager.removeView(overlayMain);
				overlayMain = null;
			}
			
			if(overlaySecondary != null){
				windowManager.removeView(overlaySecondary);
				overlaySecondary = null;
			}
			
			if(overlayThird != null){
				windowManager.removeView(overlayThird);
				overlayThird = null;
			}
			
			if(extraOverlays.size() > 0){
				for(View v : extraOverlays)		
					windowManager.removeView(v);
				extraOverlays = new ArrayList<View>();
			}
		}catch(Exception e){
			Log.e("sugteleviewer_br", "Exception = " + e  );
		}
	}

	/**
	 * Registered at runtime in onStartCommand, so it runs on the main thread and can change the
	 * overlay windows directly. The filter admits only the two actions, one of which shows the
	 * overlays while the other removes them.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String strAction = intent.getAction();
				Log.w("sugteleviewer_br", "SUG_LayerService:Receive broadcast = " + strAction );
				if(strAction.equals("br.com.velnevo.android.tvmovel.ACTION_SCREEN_TV")){		
					showOverlays();
				}
				else if(strAction.equals("br.com.velnevo.android.tvmovel.ACTION_SCREEN_OTHER")){
					removeOverlays();
				}
			}catch(Exception e){
				Log.e("AAA", e.getMessage());
			}
			
		}
		
	}	
}
