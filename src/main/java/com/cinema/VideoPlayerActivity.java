/*
 * Plays a trailer by first downloading the URL from the "com.cinema.trailer_url" extra into a
 * fixed cache file, then playing that file with MediaPlayer on a SurfaceView under a
 * MediaController. LoadVideo downloads the file in the background, and onResume and LoadVideo's
 * onPostExecute each call playVideo only when the download has ended and the screen is resumed.
 * playVideo prepares the player asynchronously, and playback starts from whichever of onPrepared
 * and onVideoSizeChanged fires second. onPause, onStop and onDestroy release the player and reset
 * the flags, and onDestroy also deletes the cached file. The MediaPlayerControl methods pass the
 * controller's calls on to the current player.
 */
package com.cinema;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.cinema.helper.Alert;
import com.utils.Debuggable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.zenlaro.R;

public class VideoPlayerActivity extends Activity implements 	
	        SurfaceHolder.Callback, 
	        MediaPlayer.OnBufferingUpdateListener,
	        MediaPlayer.OnCompletionListener, 
	        MediaPlayer.OnPreparedListener, 
	        MediaPlayer.OnVideoSizeChangedListener,
	        MediaPlayer.OnErrorListener,
	  		MediaController.MediaPlayerControl

{
	
    /**
     * This is null when no player exists; playVideo sets it and releaseMediaPlayer clears it.
     */
    private MediaPlayer media_player_;
    private SurfaceHolder holder;
	private String url_;
	
	// do NOT play video unless video width and height are known
	//
	private boolean mIsVideoSizeKnown = false;
	/**
	 * onPrepared sets this, and doCleanUp resets it together with mIsVideoSizeKnown.
	 */
	private boolean mIsVideoReadyToBePlayed = false;
	private SurfaceView mPreview;
	/**
	 * These dimensions come from onVideoSizeChanged and are applied to the surface in
	 * startVideoPlayback.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	
	/**
	 * A new controller is made on each playVideo; onTouchEvent shows it.
	 */
	private MediaController media_controller_;
	// The download has ended, and the screen is between onResume and onPause: the player is
	// made only while both hold, and made again on resume.
	private boolean loaded_ = false;
	private boolean resumed_ = false;
  
    private class LoadVideo extends AsyncTask<String, Void, Void>
    {
     
		@Override
		protected void onPostExecute(Void result) 
		{  
		      // Runs on the UI thread after the download, whether it succeeded or not. A screen
		      // that has been left gets its player when it resumes.
		      loaded_ = true;
		      if (resumed_)
		    	  playVideo();
		}
				
 		@Override
		protected Void doInBackground(String... strings) 
		{ 
		 	File cached_file;
		 	
		 	try
		 	{
		        // A missing extra leaves url_ null, so this throws; the exception is caught below,
		        // and onPostExecute still runs.
		        URL url = new URL(strings[0]);
		        URLConnection connection = url.openConnection();
		        connection.connect();

		        // download the file
		        InputStream input = connection.getInputStream();

		        if (input != null)
		        { 
		        	// playVideo reads the same file name and onDestroy deletes it; each download
		        	// overwrites the file.
		        	cached_file = new File(getCacheDir(), "cached.mp4");
		        	
		            FileOutputStream outStream = new FileOutputStream(cached_file);
		            // The data is copied in 32768-byte chunks until read returns -1 at end of
		            // stream, or 0.
		            byte buf[] = new byte[32768];
		            int totalBytesRead = 0, incrementalBytesRead = 0;
		            do {
		                int numread = input.read(buf);
		                if (numread <= 0)
		                    break;
		                outStream.write(buf, 0, numread);
		                totalBytesRead += numread;
		                incrementalBytesRead += numread;
		            } while (true);

		            outStream.close();
		            input.close();
		        }
		        
		 	}
	        catch (Exception e) 
			{
	        	// Failures are logged only in debuggable builds; otherwise they show up only when
	        	// playVideo cannot open or play the file.
	        	if (Debuggable.is())
	        		Log.v("cinema", ">>> VideoPlayerActivity: "+e.toString()); 
			}
			
	        return null;
		 }
    }

	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.video_player);

        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
        	url_ = extras.getString("com.cinema.trailer_url");
        }
                
        mPreview = (SurfaceView)findViewById(R.id.surface);
        holder   = mPreview.getHolder();
        
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
         
        // The download starts at creation, but playback waits on the loaded_ and resumed_ flags.
        new LoadVideo().execute(url_);      
    }
    
    private void playVideo() 
    {
         // The flags are reset so that state left from an earlier player cannot make
         // startVideoPlayback run before this player reports its own size and readiness.
         doCleanUp();
         
        try 
        {
      	  	if (Debuggable.is())
        		Log.v("cinema", ">>> playVideo()");
            media_player_ = new MediaPlayer();
            media_player_.setOnErrorListener(this);
            
            File cached_file = new File(getCacheDir(), "cached.mp4");
            FileInputStream fis = new FileInputStream(cached_file);
            media_player_.setDataSource(fis.getFD());
            // The player keeps its own copy of the descriptor.
            fis.close();
            
            media_player_.setDisplay(holder);
            media_player_.setOnBufferingUpdateListener(this);
            media_player_.setOnCompletionListener(this);
            media_player_.setOnPreparedListener(this);
            media_player_.setOnVideoSizeChangedListener(this);
            media_player_.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; onPrepared and onVideoSizeChanged later decide when
            // playback starts.
            media_player_.prepareAsync();
            
            // The controller is created here so that onPrepared can attach it to this activity.
            media_controller_ = new MediaController(this);
            
        } 
        catch (Exception e) 
        {
        	if (Debuggable.is())
        		Log.v("cinema", ">>> playVideo(): "+e.toString()); 
        	Alert.showDialog(this, "Не удалось загрузить", true);
        }
    }

    public void onBufferingUpdate(MediaPlayer arg0, int percent) 
    {
    }

    public void onCompletion(MediaPlayer arg0) 
    {
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
    {
        // A zero dimension is ignored, so playback keeps waiting for a valid size.
        if (width == 0 || height == 0) 
        {
            Log.e("cinema", ">>> invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        
        // Whichever callback arrives second starts playback. For example, if onPrepared comes
        // first it sets ready but size is still false, so nothing starts; the later size callback
        // then sees both flags true and starts.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
        {
            startVideoPlayback();
        }
    }

    public void onPrepared(MediaPlayer mediaplayer) 
    {
         media_controller_.setMediaPlayer(this);
         media_controller_.setAnchorView(findViewById(R.id.surface));
        
        // The UI work is posted to this thread's looper, so the controller is enabled and the
        // progress layout is hidden after this callback returns.
        Handler handler = new Handler();
        handler.post(new Runnable() 
        {
            public void run() {
            	media_controller_.setEnabled(true);
        		LinearLayout progress_layout = (LinearLayout)findViewById(R.id.progress_layout);
        		   if (progress_layout != null)
        			   progress_layout.setVisibility(View.GONE);           	
            }
        });
        
        mIsVideoReadyToBePlayed = true;        
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
        {
            startVideoPlayback();
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) 
    {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) 
    {
    }


    public void surfaceCreated(SurfaceHolder holder) 
    {
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
        // This repeats onPause's release; the second call does nothing because releaseMediaPlayer
        // has already set the field to null.
        releaseMediaPlayer();
        doCleanUp();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        resumed_ = true;
        // The player released in onPause is made again.
        if (loaded_ && media_player_ == null)
        	playVideo();
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        // The flag is cleared first, so a download that finishes while the screen is paused only
        // sets loaded_.
        resumed_ = false;
        releaseMediaPlayer();
        doCleanUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
        doCleanUp();
        
        // cleanup cached trailer
        File cached_file = new File(getCacheDir(), "cached.mp4");
        // The downloaded trailer is removed, so a new screen downloads it again.
        cached_file.delete();
    }

    private void releaseMediaPlayer() 
    {
        if (media_player_ != null) 
        {
        	media_player_.release();
        	// Setting the field to null lets onResume see that the player is gone and make it
        	// again.
        	media_player_ = null;
        }
    }

    private void doCleanUp() 
    {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    private void startVideoPlayback() 
    {
        // The surface buffer is sized to the width and height the video reported.
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        media_player_.start();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	if (media_controller_ != null)
    	{
    		media_controller_.show();
    	}
        
        // Returning false leaves the touch event unconsumed.
        return false;
    }

	@Override
	public void start() {
		 // Each control call goes to the player that playVideo assigned before the controller was
		 // attached in onPrepared.
		 media_player_.start(); 
	}

	@Override
	public void pause() {
		media_player_.pause();
	}

	@Override
	public int getDuration() {
		return media_player_.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return media_player_.getCurrentPosition();
	}

	@Override
	public void seekTo(int i) {
		media_player_.seekTo(i);
		
	}

	@Override
	public boolean isPlaying() {
		return media_player_.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// This is always 0 because the file is read from local storage and buffering updates are
		// ignored.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}
	
	@Override
	public int getAudioSessionId() {
		// This returns 0 when no player exists.
		return media_player_ != null ? media_player_.getAudioSessionId() : 0;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Alert.showDialog(this, "Не удалось загрузить", true);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}
}
