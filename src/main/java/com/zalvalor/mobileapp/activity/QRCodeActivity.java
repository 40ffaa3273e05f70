/*
 * Scans barcodes from the camera preview using the ZBar scanner. The camera is opened in onResume
 * and released in onPause, and its preview callback forwards each frame to a background looper
 * thread. That thread wraps the frame as a greyscale image of the cached preview size and scans
 * it; on a hit it sets m_succ, posts MSG_RESULT to the UI handler and quits its own looper. The UI
 * handler stops the preview, vibrates, and sends each decoded symbol through filterMsg. An
 * AutoLogin command opens ChooseAccountDialog; any other symbol opens QRCodePromptDialog with the
 * first symbol's text. The dialog callbacks then run the login task or copy the text to the
 * clipboard, and finish the activity.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.widget.FrameLayout;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.utils.UrlUtility;
import com.zalvalor.mobileapp.Dialog.ChooseAccountDialog;
import com.zalvalor.mobileapp.Dialog.QRCodePromptDialog;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.others.CameraPreview;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCodeActivity extends Activity implements QRCodePromptDialog.NoticeDialogListener {
	static {
		// Loads the native iconv library once, when the class is initialized and before any
		// scanner is built.
		System.loadLibrary("iconv");
	}

	private Camera              mCamera;
	private CameraPreview       mPreview = null;
	private Handler             autoFocusHandler;	
	private MediaPlayer         mediaPlayer;
	private boolean             playBeep = true;
	private static final float  BEEP_VOLUME = 0.10f;
	private static final long   VIBRATE_DURATION = 200L;
	/**
	 * Gates the auto-focus loop; it is cleared whenever the preview stops or the camera is
	 * released.
	 */
	private boolean 			previewing = true;
	private FrameLayout         m_preview_frame;
	/**
	 * Created on DetectThread, so it is null until that thread has started running.
	 */
	private Handler             m_thread_handler;
	/**
	 * Guarded by lock and used by DetectTask so that only one scan runs at a time.
	 */
	private boolean				processing = false;
	/**
	 * Holds the rebuilt AutoLogin command from filterMsg, which onDialogPositiveClick sends to the
	 * login task.
	 */
	private String              scan_result = null;
	private Lock                lock = new ReentrantLock();
	
	// define msg for thread communication
	private final int MSG_DETECT = 0;
	private final int MSG_RESULT = 1;
	
	public static final String QRCode = "QRCode";
	public static final String QRCode_Readme = "readme";

	/**
	 * Read from the camera on the first frame and reused for every later frame.
	 */
	private Camera.Size m_size = null;
	/**
	 * Written on the detect thread and read in the preview callback to stop forwarding frames
	 * after a hit.
	 */
	private boolean m_succ = false;
	
	ImageScanner scanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_barcode);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		autoFocusHandler = new Handler();		
		
		// barcode detect thread launch
	    DetectThread thd = new DetectThread();
	    thd.start();
		
		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// With symbol type 0, the setting applies to all symbologies; a density of 3 makes ZBar
		// scan every third row and column.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		
        m_preview_frame = (FrameLayout)findViewById(R.id.cameraPreview );
		
        // no beep unless the ringer mode is normal
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		// create camera instance
		mCamera = getCameraInstance();

		// Null when Camera.open failed, in which case no preview is set up.
		if (mCamera != null) {
			if ( mPreview != null)
				{
				// Removes the preview from an earlier resume so that the frame holds only one
				// preview view.
				m_preview_frame.removeView(mPreview);
				mPreview = null;				
				}
			// create instance of CameraPreview class to create preview screen
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);

			// displays current image in camera
			m_preview_frame.addView(mPreview);

	        // The callback is registered again here because releaseCamera cleared it.
	        mCamera.setPreviewCallback(previewCb);
	        mCamera.startPreview();
	        previewing = true;			
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// The camera is released on every pause and opened again in onResume.
		releaseCamera();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// ends the detect thread when no code was decoded
		if (m_thread_handler != null)
			m_thread_handler.getLooper().quit();
	}

	/** Get camera instance */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open throws if the camera is unavailable; the exception is swallowed so the
			// caller receives null.
			c = Camera.open();
		} catch (Exception e) {}
		return c;
	}

	/** Release camera resources */
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
	        // Clearing the callback before release keeps frames from arriving for a released
	        // camera.
	        mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/** Preview callback */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (!m_succ)
			{
				if ( m_size == null )
				{
					//first time, we check the previewsize of the camera
			    	Camera.Parameters parameters = camera.getParameters();
			    	m_size = parameters.getPreviewSize();    			
				}
				// notify the thread with the grabbed preview data
				m_thread_handler.obtainMessage(MSG_DETECT, data).sendToTarget();				
			}
		}
	};

	/** Auto focus callback */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Schedules the next focus one second after each focus pass, which keeps a repeating
			// focus loop going.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		@Override
		public void run() {
			// The loop ends once previewing is false or the camera has been released.
			if (previewing && mCamera != null)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	class DetectThread extends Thread
	{
		@Override
		public void run()	
		{
	        // A looper must be prepared on this thread before the Handler is created, so that the
	        // handler binds to this thread's queue.
	        Looper.prepare();
	        
	        // create handler here
	        m_thread_handler = new Handler(){
	        	@Override
	        	public void handleMessage(Message msg)
	        	{
	        		switch(msg.what)
	        		{
	        		case MSG_DETECT:
	        			byte[] data = (byte[])msg.obj;
	    				
	        			// load data to barcode
	    				Image barcode = new Image(m_size.width, m_size.height, "Y800");
	    				barcode.setData(data);
						
	    				int result = scanner.scanImage(barcode);
	    				// Any nonzero return counts as a hit, and the decoded symbols stay in
	    				// scanner for the UI thread to read.
	    				if ( result != 0 )
	    				{
	    					m_succ = true;
	    					m_ui_handler.obtainMessage(MSG_RESULT).sendToTarget();
	    					// Quitting makes Looper.loop return and ends the thread, so frames
	    					// still queued are never scanned.
	    					this.getLooper().quit();
	    				}	    				
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	        };
	        Looper.loop();
		}
	}
	
	/**
	 * Runs one scan off the UI thread; the processing flag makes overlapping tasks return at once.
	 */
	class DetectTask extends AsyncTask<Image, Void, String> {

		@Override
		protected String doInBackground(Image... barcode) {

			lock.lock();
			try {
				// An empty string marks a skipped task, and onPostExecute ignores it.
				if (processing) return "";
				processing = true;
			} finally {
				lock.unlock();
			}

			int result = scanner.scanImage(barcode[0]);
			return String.valueOf(result);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != "") {
				int res = Integer.valueOf(result);
				if (res != 0) {
					previewing = false;
			        mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					SymbolSet syms = scanner.getResults();
					playBeepSoundAndVibrate();
					for (Symbol sym : syms) {
						String data = sym.getData();
						if (!filterMsg(data))
						{
			                // Create an instance of prompt dialog
			                DialogFragment newFragment = new QRCodePromptDialog();
			                Bundle argu = new Bundle();
			                argu.putString("data", data);
			                newFragment.setArguments(argu);
			                newFragment.show(getFragmentManager(), "QRCodePromptDialog");
						}
						// Only the first symbol is handled, so at most one dialog is shown.
						break;
					}
				}
				else {
					//ready for next task
					lock.lock();
					try {
						// Cleared only when nothing was found; after a hit it stays set, so no
						// further task scans.
						processing = false;
					} finally {
						lock.unlock();
					}
				}
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Prepares the raw beep at BEEP_VOLUME (10%) only when beeping is allowed and no player exists
	 * yet; if preparation fails, mediaPlayer is left null.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// play on the music stream
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds the beep after each play so that it starts from the beginning next time.
			mediaPlayer.seekTo(0);
		}
	};
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String message) {
        // For the account chooser, the chosen message and the stored command go to the login task;
        // for the prompt, the text is copied. Either way the activity finishes.
        if (dialog instanceof ChooseAccountDialog) {
        	if(scan_result != null){
        		JBossInterface.AutoLoginTask task = new JBossInterface.AutoLoginTask(this);
        		task.execute(new String[] {scan_result, message});
        	}
        } 
        else if (dialog instanceof QRCodePromptDialog) {
        	ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        	cmb.setText(message);
        }
        finish();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		finish();
	}

	@Override
	public void onDialogInfoResponse(String info) {
		SimpleToast.show(this, info);
    	finish();
	}
	
	private boolean filterMsg(String msg) {
		
		boolean ret = false;
		// The last occurrence is used; for example, "x?command=AutoLogin&platform=3" yields
		// AutoLoginCommond + "command=AutoLogin&platform=3".
		int pos = msg.lastIndexOf("command=AutoLogin");
		if(pos != - 1){
			try
			{
				scan_result = JBossInterface.AutoLoginCommond + msg.substring(pos, msg.length());
				int plat_id = getPlatformID(scan_result);
				
				
		        // Create an instance of chooseaccount dialog
		        DialogFragment newFragment = new ChooseAccountDialog(plat_id);
		        newFragment.show(getFragmentManager(), "ChooseAccountDialog");
				// Returning true tells the caller that the chooser is already shown, so no prompt
				// is needed. On no match or on any exception the method returns false.
				ret = true;
			}
			catch (Exception ex)
			{			    
			}		
		}
		return ret;
	}
	
	/**
	 * Parses the command as a URL and returns the first "platform" query value as an int; for
	 * example, platform=7 gives 7. Any failure in parsing or lookup is caught and gives -1.
	 */
	private int getPlatformID(String command){
		
		int result = -1;
		try	{
			URL url = new URL(command);
			Map<String, List<String>> params = UrlUtility.splitQuery(url);
			List<String> platform = params.get("platform");
			String plat = platform.get(0);
			result = Integer.valueOf(plat);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// ui thread handler
	private Handler m_ui_handler = new Handler()
	{		
		@Override
		public void handleMessage(Message msg)
		{
    		switch (msg.what)
    		{

	  			case MSG_RESULT:
	  				previewing = false;
	  				// The camera is null from onPause, which releases it, until onResume.
	  				if (mCamera != null) {
	  		        	mCamera.setPreviewCallback(null);
	  					mCamera.stopPreview();
	  				}
	  				SymbolSet syms = scanner.getResults();
	  				playBeepSoundAndVibrate();
	  				// Keeps the first symbol's text so the prompt can show it when no symbol is a
	  				// command.
	  				String first_data = "";
	  				boolean is_command = false;
	  				for (Symbol sym : syms) {
				        String data = sym.getData();
		  				if (first_data == "")
		  				{
		  					first_data = data;
		  				}
				        if (filterMsg(data))
				        {
				         	// filterMsg has already shown the account chooser, so the prompt below
				         	// is skipped.
				         	is_command = true;	
				         	break;
				        }
	  				}
  					if (!is_command)
  					{
    	                // create an instance of prompt dialog
    	                DialogFragment newFragment = new QRCodePromptDialog();
    	                Bundle argu = new Bundle();
    	                argu.putString("data", first_data);
    	                newFragment.setArguments(argu);
    	                newFragment.show(getFragmentManager(), "QRCodePromptDialog");
  					}
	  				break;
        	default:
        		break;
    		}
		}
	};  
}
