/*
 * Finds a subtitle file beside a video, builds an SMI or SRT parser for it, and shows its captions
 * timed against playback. Two inner CaptionViewer objects each keep an index into one language's
 * caption times. Each posts a Runnable on a Handler that swaps the text when the next time
 * arrives; play seeks them and stop clears them. A sync offset, changed in half-second steps from
 * an on-screen overlay, is added to every video position. getCaptionFile must run before
 * setCaptionFile, since the search picks the caption type; setCaptionSettings and play follow.
 */
package com.motorola.videoplayer.caption;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.videoplayer.CustomVideoView;
import com.motorola.videoplayer.MovieView;
import com.motorola.videoplayer.R;

import java.io.File;
import java.util.StringTokenizer;

public class CaptionPlayer {
	
	private static final String TAG = "CaptionPlayer";	
	private static final int CAPTION_TYPE_SMI = 1;
	private static final int CAPTION_TYPE_SRT = 2;

	private CaptionViewer mCaptionViewer = null;
	private CaptionViewer mSubCaptionViewer = null;
	private MovieView mActivity = null;
	private CustomVideoView mVideoView = null;
	private CaptionParser mParser = null;
	private LayoutInflater mInflater = null;
	private View mSyncController = null;
	/**
	 * True only when "all" is chosen, the parser has both "kor" and "eng", and the file is SMI.
	 * The second viewer is then seeked, cleared and shown alongside the first.
	 */
	private boolean mShowAllLanguage = false;	
	private boolean mShowCaption = false;
	/**
	 * Offset in seconds, multiplied by 1000 and added to video positions in milliseconds, so 1.5
	 * shifts lookups 1500 ms later.
	 */
	private float mSyncValue = 0;
	private int mFontSize = 0;
	/**
	 * Set as a side effect of searchSubtitleFile; it stays SMI when no search has run.
	 */
	private int mCaptionType = CAPTION_TYPE_SMI;
	
    /**
     * Hides the sync overlay; displaySyncController reposts it so the overlay vanishes 3 s after
     * the last press.
     */
    private Handler  mDisplaySyncControllerHandler = new Handler();
    private Runnable mDisplaySyncControllerRunnable = new Runnable() {
        public void run() {
        	mSyncController.setVisibility(View.GONE);
        }
    };
        
    
    public CaptionPlayer(MovieView activity, CustomVideoView videoView) {
    	initVariables();
    	
    	// Both must be set before buildCaptionPlayerLayout, which reads mActivity and mVideoView.
    	mActivity = activity;
    	mVideoView = videoView;
        
        buildCaptionPlayerLayout();
        
        // The main viewer starts on "kor" and may switch language later; the second one stays on
        // "eng".
        mCaptionViewer = new CaptionViewer("kor");
        mSubCaptionViewer = new CaptionViewer("eng");
	}
    
    private void initVariables() {
    	mCaptionViewer = null;
    	mSubCaptionViewer = null;
    	mActivity = null;
    	mVideoView = null;
    	mParser = null;
    	mInflater = null;
    	mSyncController = null;
    	mShowAllLanguage = false;
    	mShowCaption = false;
    	mSyncValue = 0;
    	mFontSize = 0;    	
    }
    	
    /**
     * The parser reads the whole file in its constructor, so a read failure surfaces here as a
     * RuntimeException. mCaptionType must already match the file's extension.
     */
    public void setCaptionFile(File file) {   	    	
        if(mCaptionType == CAPTION_TYPE_SMI)
        	mParser = new SamiParser(file);
        else if(mCaptionType == CAPTION_TYPE_SRT)
        	mParser = new SrtParser(file);
        Log.i(TAG, "setCaptionFile():" + file.getAbsolutePath());
    }
    
    /**
     * Without a parser, pending captions are cancelled and the new settings are dropped. Nothing
     * is shown here; the settings take effect on the next play or seek.
     */
    public void setCaptionSettings(boolean show, int fontSize, String lang) {
    	// Cancels both viewers' pending captions before the settings change.
    	mCaptionViewer.initCaptionViewer();
    	mSubCaptionViewer.initCaptionViewer();
    	
    	if(mParser != null) {
        	mShowCaption = show;
        	mFontSize = fontSize;
        	
        	if(lang == null) lang = "kor";
        	
        	if(lang.equalsIgnoreCase("all") && mParser.isExist("kor") && mParser.isExist("eng") && 
        			mCaptionType == CAPTION_TYPE_SMI)
        		mShowAllLanguage = true;
        	else 
        		mShowAllLanguage = false;
        	
            Log.i(TAG, "CaptionPlayer():lang:" + lang + ",size:" + fontSize);
        
            if(!mShowAllLanguage) {
            	if(mParser.isExist("kor") && mParser.isExist("eng")) {
            		mCaptionViewer.setLanguage(lang);
            	}
            	else {
            		// When only one of "kor" and "eng" exists, the present one replaces the
            		// requested lang. With neither, the main viewer keeps its language.
            		if(mParser.isExist("kor"))
            			mCaptionViewer.setLanguage("kor");
            		if(mParser.isExist("eng"))
            			mCaptionViewer.setLanguage("eng");
            	}
            }
            else {
            	// Two lines show "kor" first, whatever language was chosen before.
            	mCaptionViewer.setLanguage("kor");
            }
    	}
    }
    
    public boolean hasCaptionFile() {
    	if(mParser!=null) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * Searches depth-first in listFiles order, testing a subdirectory before the entry itself as a
     * file, and returns the first match. A match is a file whose name starts with name and whose
     * extension is smi, sami or srt in any case. For name "movie", both "movie.smi" and
     * "movie_en.srt" match. A start that can't be listed gives null.
     */
    private File searchSubtitleFile(String searchStartDir, String name) {
        File searchFileDir = new File(searchStartDir);
        File[] searchFile = searchFileDir.listFiles();
        File searchedSubtitleFile = null;
        
        if(searchFile != null) {
        	for(int i=0; i<searchFile.length; i++) {
	        	if (searchFile[i].isDirectory()) {
	        		searchedSubtitleFile = searchSubtitleFile(searchFile[i].toString(), name);
	        		if(searchedSubtitleFile != null)
	        			return searchedSubtitleFile;
	        	}
	        	
	        	if (searchFile[i].isFile()) {	
	        		String filename = searchFile[i].toString().substring(searchFile[i].toString().lastIndexOf('/')+1);
	        		if (filename.startsWith(name)) {
	       	        	String ext = searchFile[i].toString().substring(searchFile[i].toString().lastIndexOf('.')+1);
	       	        	if (ext.equalsIgnoreCase("smi") || ext.equalsIgnoreCase("sami")) {
	       	                Log.i(TAG, "searchSubtitleFile():" + searchFile[i].toString());
	       	                searchedSubtitleFile = searchFile[i];
	       	                mCaptionType = CAPTION_TYPE_SMI;
	       	                return searchedSubtitleFile;
	       	        	} 
	       	        	else if (ext.equalsIgnoreCase("srt")) {
	       	                Log.i(TAG, "searchSubtitleFile():" + searchFile[i].toString());
	       	                searchedSubtitleFile = searchFile[i];
	       	                mCaptionType = CAPTION_TYPE_SRT;	       	        		
	       	                return searchedSubtitleFile;
	       	        	}
	        		}
	        	}
        	}
        }
        
        return searchedSubtitleFile;
    }
    
	/**
	 * Uses only the first row: the directory of its DATA path, and its DISPLAY_NAME without the
	 * last extension. For "/sdcard/video/movie.mp4" named "movie.mp4", it searches "/sdcard/video"
	 * for names starting with "movie". A failed column lookup leaves the strings empty, so the
	 * result is null.
	 */
	public File getCaptionFile(Cursor cursor) {
        String mediaPath = "";
        String mediaName = "";
        String directory = "";
        String name = "";
     
        if(cursor != null) {
	        if (cursor.moveToFirst()) {     
	        	try {
		        	mediaPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		        	mediaName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
	        	} catch ( Exception e ) {
	        	    e.printStackTrace();
	        	}
	        	
	        	if(mediaPath != null && mediaPath.length()!=0) 
	        		directory = mediaPath.substring(0, mediaPath.lastIndexOf('/'));
	        	// A name without an extension is taken whole.
	        	if(mediaName != null && mediaName.length()!=0) 
	        		name = mediaName.lastIndexOf('.') < 0 ? mediaName : mediaName.substring(0, mediaName.lastIndexOf('.'));
	        }
	        // The cursor is closed here whenever it is not null, even when it has no rows.
	        cursor.close();
	        Log.i(TAG, "getCaptionFile():dir:" + directory);
	        
        	if(directory.length()!=0 && name.length()!=0) {
	        	// Search the media's directory tree for a subtitle file
	        	return searchSubtitleFile(directory, name);
        	} 
        }
        
        return null;
	}

	/**
	 * Only paths containing "/sdcard/" are searched; any other path gives null. For
	 * "/sdcard/v/clip.avi" the directory is "/sdcard/v" and the name is "clip".
	 */
	public File getCaptionFile(String uriPath) {
        String directory = "";
        String name = "";
     
		if(uriPath != null && uriPath.length()!= 0 && uriPath.contains("/sdcard/")) {
		    Log.i(TAG, "getCaptionFile():uriPath " + uriPath);
		    directory = uriPath.substring(0, uriPath.lastIndexOf('/'));
            name = uriPath.substring(directory.length() + 1);
            name = name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
            Log.i(TAG, "getCaptionFile():directory " + directory);
            Log.i(TAG, "getCaptionFile():name " + name);
	        
        	if(directory.length()!=0 && name.length()!=0) {
	        	// Search the media's directory tree for a subtitle file
	        	return searchSubtitleFile(directory, name);
        	} 
		}
        
        return null;
	}
	
	/**
	 * The overlay is added centred in the activity's root_layout, which must be a RelativeLayout.
	 */
	private void buildCaptionPlayerLayout() {   
		 RelativeLayout rootLayout = (RelativeLayout) mActivity.findViewById(R.id.root_layout);
		 RelativeLayout.LayoutParams rootlayoutParam = new RelativeLayout.LayoutParams(
				 RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		 
		 rootlayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		 rootlayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		 rootLayout.addView(getCaptionSyncController(), rootlayoutParam);
	 }

	 private View getCaptionSyncController() {
		 mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 mSyncController = mInflater.inflate(R.layout.caption_sync, null);
		 // The overlay starts hidden and reads "0.0", matching mSyncValue's initial value.
		 mSyncController.setVisibility(View.GONE);
		 final TextView syncText = (TextView) mSyncController.findViewById(R.id.sync_text);
		 syncText.setText("0.0 " + mVideoView.getResources().getString(R.string.sec));
		 final ImageButton syncDecBtn = (ImageButton) mSyncController.findViewById(R.id.sync_dec_btn);
		 syncDecBtn.setOnTouchListener(new View.OnTouchListener() {
			 @Override
			 public boolean onTouch(View view, MotionEvent event) {
				 // Sets the pressed background on down and restores it on up. Returning false lets
				 // the click listener still fire.
				 if(event.getAction() == MotionEvent.ACTION_DOWN) {
					 syncDecBtn.setBackgroundResource(R.drawable.btn_subtitlesync_left_pressed);
				 }
				 if(event.getAction() == MotionEvent.ACTION_UP) {
					 syncDecBtn.setBackgroundResource(R.drawable.btn_subtitlesync_left);
				 }
				   return false;
			 }
		 });
		 syncDecBtn.setOnClickListener(new View.OnClickListener() {
			 @Override 
			 public void onClick(View v) {
				 // Each press moves captions half a second earlier; after two presses lookups use
				 // video time minus 1000 ms. Viewers are re-seeked because the pending Runnable's
				 // delay was computed with the old offset.
				 mSyncValue -= 0.5f;
				 syncText.setText(mSyncValue + " " + mVideoView.getResources().getString(R.string.sec));
				 displaySyncController();
				 if(mParser != null) {
					 mCaptionViewer.seekTo(mCaptionViewer.getCurrentPosition());
					 if(mSubCaptionViewer != null && mShowAllLanguage)
						 mSubCaptionViewer.seekTo(mSubCaptionViewer.getCurrentPosition());
				 }
			 } 
		 });
		 final ImageButton syncIncBtn = (ImageButton) mSyncController.findViewById(R.id.sync_inc_btn);
		 syncIncBtn.setOnTouchListener(new View.OnTouchListener() {
			 @Override
			 public boolean onTouch(View view, MotionEvent event) {
				 // Same pressed-state swap as the decrease button.
				 if(event.getAction() == MotionEvent.ACTION_DOWN) {
					 syncIncBtn.setBackgroundResource(R.drawable.btn_subtitlesync_right_pressed);
				 }
				 if(event.getAction() == MotionEvent.ACTION_UP) {
					 syncIncBtn.setBackgroundResource(R.drawable.btn_subtitlesync_right);
				 }
				 return false;
			 }
		 });
		 syncIncBtn.setOnClickListener(new View.OnClickListener() {
			 @Override 
			 public void onClick(View v) {
				 // Mirrors the decrease button, adding 0.5 s per press.
				 mSyncValue += 0.5f;
				 syncText.setText(mSyncValue + " " + mVideoView.getResources().getString(R.string.sec));
				 displaySyncController();
				 
				 if(mParser != null) {
					 mCaptionViewer.seekTo(mCaptionViewer.getCurrentPosition());
					 if(mSubCaptionViewer != null && mShowAllLanguage)
						 mSubCaptionViewer.seekTo(mSubCaptionViewer.getCurrentPosition());
				 }
			 } 
		 });

		 return mSyncController;
	}

	public void displaySyncController() {
		mSyncController.setVisibility(View.VISIBLE);
		// Removing before posting keeps a single pending hide, so repeated presses extend the
		// 3-second window instead of stacking timers.
		mDisplaySyncControllerHandler.removeCallbacks(mDisplaySyncControllerRunnable);
		mDisplaySyncControllerHandler.postDelayed(mDisplaySyncControllerRunnable, 3000);
	}

	public void hideSyncController() {
		mSyncController.setVisibility(View.GONE);
		mDisplaySyncControllerHandler.removeCallbacks(mDisplaySyncControllerRunnable);
	}

	public void play(long startTime) {
		if(mShowCaption && mParser != null) {
			// startTime is in video milliseconds; with mSyncValue 1.5, a start of 10000 seeks
			// captions to 11500.
			startTime += (long)(mSyncValue * 1000);
			mCaptionViewer.seekTo(startTime);
			
			if(mSubCaptionViewer != null && mShowAllLanguage) {
				mSubCaptionViewer.seekTo(startTime);
			}
		}
		
		Log.i(TAG, "play()" + mParser);
	}
	
	public void stop() {
		if(mParser != null) {
			// Cancels pending captions and blanks the views.
			mCaptionViewer.clear();
			if(mSubCaptionViewer != null && mShowAllLanguage)
				mSubCaptionViewer.clear();
			
		    mDisplaySyncControllerHandler.removeCallbacks(mDisplaySyncControllerRunnable);
		    mSyncController.setVisibility(View.GONE);
	    }
		
		Log.i(TAG, "stop()" + mParser);
	}
	
	public boolean isCaptionLoaded() {
		// True when a parser exists but the main viewer still has both its index and time below
		// zero, as before its first seek.
		if(!mCaptionViewer.isCaptionViewing() && mParser != null) {
			return true;
		}

		return false;
	}

	/**
	 * Shows one language's captions. mCurPosition indexes the parser's caption times and mSyncTime
	 * holds the time whose text is shown next. The Runnable shows that text, advances to the next
	 * time and reposts itself for it.
	 */
	private class CaptionViewer {
		private int    mCurPosition = -1;
		private long   mSyncTime    = -1;
		private String mLang        = "";
		private Handler  mDisplayCaptionHandler = null;
	    private Runnable mDisplayCaptionRunnable = null;
		
	    private CaptionViewer(String lang) {
	    	mLang = lang;
	    	mDisplayCaptionHandler = new Handler();
	        mDisplayCaptionRunnable = new Runnable() {
	        	public void run() {
	        		showCaption(getCaptionText());
	        		long tmpSyncTime = mSyncTime;
	        		mSyncTime = getNextCaptionTime();
	        		
	        		// getNextCaptionTime() returns -1 past the last caption, which then stays shown;
	        		// a file ends with a blank caption at its last time.
	        		if(mSyncTime > 0) {
	        			// While the video plays, the delay comes from the live position plus
	        			// offset, so timing follows the player. At position 0 or below it falls
	        			// back to the gap between captions; for example, 5000 - 3000 gives 2000
	        			// ms.
	        			if(mVideoView.getCurrentPosition() > 0) {
	        				mDisplayCaptionHandler.postDelayed(this, mSyncTime - getCurrentPosition());
	        			}
	        			else {
	        				mDisplayCaptionHandler.postDelayed(this, mSyncTime - tmpSyncTime);
	        			}
	        		}
					
	        	}
	        };
	    }
	    
	    /**
	     * Only cancels the pending Runnable; mCurPosition and mSyncTime keep their values.
	     */
	    private void initCaptionViewer() {
	    	mDisplayCaptionHandler.removeCallbacks(mDisplayCaptionRunnable);
	    }
	    
	    private void setLanguage(String lang) {
	    	mLang = lang;
	    }
	    
	    private boolean isCaptionViewing() {
	        if(mCurPosition < 0 && mSyncTime < 0)
	        	return false;
	        else
	        	return true;
	    }
	    
	    private long getNextCaptionTime() {
	    	// The index advances even past the end: with 3 times, index 2 moves to 3 and -1 is
	    	// returned.
	    	mCurPosition++;
	    	long syncTime = -1;
	    	if(mCurPosition < mParser.getCaptionTimeSize(mLang))
	    		syncTime = mParser.getCaptionTime(mCurPosition, mLang);
	    	return syncTime;
	    }

	    private long getCurrentPosition() {
	    	return (mVideoView.getCurrentPosition() + (long)(mSyncValue * 1000));
	    }
	    
	    private void seekTo(long startTime) {
			mDisplayCaptionHandler.removeCallbacks(mDisplayCaptionRunnable);
			Log.i(TAG, "seekTo:startTime(" + mLang + "):" + startTime);
	    	
	    	// A result of -1 leaves nothing shown or scheduled. A caption starting at or after
	    	// startTime is only scheduled. With times 1000, 4000 and 9000, startTime 5000 and
	    	// index 1, 4000's text shows now, the index moves to 2, and 9000 is posted 4000 ms
	    	// ahead.
	    	mCurPosition = mParser.getCaptionTimePosition(startTime, mLang);
	    	Log.i(TAG, "seekTo:startTime(" + mLang + "):" + mCurPosition);
	    	if (mCurPosition != -1) {
		    	mSyncTime = mParser.getCaptionTime(mCurPosition, mLang);
		    	// Walks forward past captions that start before startTime, so the latest one
		    	// already begun is shown now and the next one is scheduled.
		    	if(mSyncTime < startTime) {
			    	long nextSyncTime = getNextCaptionTime();
			    	while(nextSyncTime != -1 && nextSyncTime < startTime) {
			    		mSyncTime =  nextSyncTime;
			    		nextSyncTime = getNextCaptionTime();
			    	}
			    	showCaption(getCaptionText());
			    	mSyncTime = nextSyncTime;
		    	}
		    	
	    		// Past the last caption, which stays shown, nothing is scheduled.
	    		if (mSyncTime != -1)
	    			mDisplayCaptionHandler.postDelayed( mDisplayCaptionRunnable, (mSyncTime - startTime) );
	    	}
	    }
	    
	    private void clear() {
			// Keeps the index, so playback resumes only through a later seekTo.
			mDisplayCaptionHandler.removeCallbacks(mDisplayCaptionRunnable);
			showCaption("");			
	    }
	    
		private String getCaptionText() {
			// Text is looked up by time, not by index.
			String caption = mParser.getCaptionText(mSyncTime, mLang);
			if(caption != null)
				caption = caption.replaceAll("&nbsp;", " ").replaceAll("&nbsp", " ");
			else
				caption = "";
			
			return caption;
		}
		
		private void addCaptionText(LinearLayout captionView, String str) {
			// Each line gets a freshly inflated view, with mFontSize as its text size.
			View captionText = mInflater.inflate(R.layout.caption_text, null);
			((TextView) captionText.findViewById(R.id.caption_text)).setTextSize(mFontSize);
			((TextView) captionText.findViewById(R.id.caption_text)).setText(str);
			captionView.addView(captionText);
		}
	    
		private void showCaption(String caption) {
        	// In two-language mode the "kor" viewer fills caption_view and the other fills
        	// sub_caption_view; otherwise the main viewer fills sub_caption_view.
        	if(mShowCaption && mParser != null && mCurPosition != -1) {
        		LinearLayout captionView;
        		if(mShowAllLanguage) {
	        		if(mLang.equalsIgnoreCase("kor")) {
	    				captionView = (LinearLayout) mActivity.findViewById(R.id.caption_view);
	        		}
	        		else {
	        			captionView = (LinearLayout) mActivity.findViewById(R.id.sub_caption_view);
	        		}
        		}
        		else {
        			captionView = (LinearLayout) mActivity.findViewById(R.id.sub_caption_view);
        		}

				captionView.removeAllViews();
				// Each non-empty line becomes one TextView. A caption with no tokens adds one
				// empty view, which blanks the display.
				StringTokenizer stk = new StringTokenizer(caption, "\n"); 

	        	if(stk.hasMoreTokens()) {
		        	while(stk.hasMoreTokens()) {
		        		addCaptionText(captionView, stk.nextToken().trim());
		        	}
	        	}
	        	else {
	        		addCaptionText(captionView, caption.trim());
	        	}
        	}
		}
	    
	}
	
}
