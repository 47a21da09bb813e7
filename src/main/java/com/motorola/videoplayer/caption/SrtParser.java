/*
 * Turns SRT subtitle blocks into one caption table, treating each parse input as one line and an
 * empty input as the end of a block. A per-block line counter tells the index line, the timing
 * line and the text lines apart; text lines go through the same tag handling as the SAMI parser,
 * with BR as a newline. Each finished block stores its text under its start time, and a "&nbsp;"
 * entry is placed at the previous block's end time when a gap follows it, which clears the old
 * caption. The lists and map are static and shared by all instances, and initialize empties them;
 * the language argument of every lookup is ignored.
 */
package com.motorola.videoplayer.caption;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SrtParser extends CaptionParser {
	
    private static final int SRT_INDEX_NUMBER       = 1;
    private static final int SRT_TIME_INFO          = 2;
    
    /**
     * Start times in the order added, including the blank entries placed at end times; these are
     * the positions the lookups use.
     */
    private static ArrayList<Long> mStartTimeEntry;
    /**
     * One end time per stored block, used only to decide where blank entries go.
     */
    private static ArrayList<Long> mEndTimeEntry;
    
    /**
     * Text keyed by start time; blank entries hold "&nbsp;".
     */
    private static HashMap<Long, String > mCaptionEntry;
    
    private StringBuffer mCaption = null;
    
    private boolean mSkip = false;
    
    /**
     * -1 until a timing line is read for the current block.
     */
    private Long mStartSyncTime = -1L;
    private Long mEndSyncTime = -1L;
    /**
     * Lines seen in the current block; 0 means no block is open.
     */
    private int mIndex = 0;
	
    static {
        mStartTimeEntry = new ArrayList<Long>();
        mEndTimeEntry = new ArrayList<Long>();
        mCaptionEntry = new HashMap<Long, String>();
    }

    public SrtParser(File file) {
        // Passes the file and "MS949" to the superclass constructor.
        super(file, "MS949");
    }

    @Override
    protected void initialize() {
        mCaption = new StringBuffer();
        
        if (mStartTimeEntry != null && mStartTimeEntry.size() != 0) {
            mStartTimeEntry.clear();
        }

        if (mEndTimeEntry != null && mEndTimeEntry.size() != 0) {
        	mEndTimeEntry.clear();
        }
        
        if (mCaptionEntry != null && !mCaptionEntry.isEmpty()) {
        	mCaptionEntry.clear();
        }
    }

    private void addCaptionText(char c) {
        mCaption.append(c);
    }
    
    /**
     * "01:02:03,456" gives 3456 + 2 * 60000 + 1 * 3600000 = 3723456; input without exactly three
     * colon-separated parts gives -1.
     */
    private long getMilliSecTime(String time) {
        String splitTime[] = time.split(":");
        long startTime = -1L, hour=0,min=0,msec=0;
        
        if(splitTime.length == 3) {
        	try {
        		// Removing the comma reads seconds and milliseconds as one number: "10,770" gives
        		// 10770.
        		msec = Long.parseLong(splitTime[2].replace(",", ""));
        		min = Integer.parseInt(splitTime[1]) * 60000L;
        		hour = Integer.parseInt(splitTime[0]) * 3600000L;
	        } catch (NumberFormatException e) {
                e.printStackTrace();
	        }
        	
        	// A field that fails to parse stays 0 along with any field parsed after it, and the
        	// sum is still returned: "00:xx:05,000" gives 5000.
        	startTime = msec+min+hour;
        }

        return startTime;
    }
    
    private void getSyncTime(String input) {
    	String syncTime[] = input.split("-->"); //00:00:10,770 --> 00:00:13,850    
    	
        // A line without exactly one "-->" leaves both times unchanged, which is -1 right after a
        // block reset.
        if (syncTime.length == 2) {
            mStartSyncTime = getMilliSecTime(syncTime[0].trim());
            mEndSyncTime = getMilliSecTime(syncTime[1].trim());
        }
    }

    private void addSyncTime() {
        // A repeated start time replaces the earlier text.
        if (mCaptionEntry.containsKey(mStartSyncTime)) {
        	mCaptionEntry.remove(mStartSyncTime);
        }
        
        /**
         *  앞 자막의 끝 시간이 현재 자막의 시작 시간과 다르면
         *  앞 자막의 끝 시간에 빈 자막을 넣어 앞 자막을 지우고,
         *  시작과 끝이 겹칠시는 건너뜀
         */
        if (mEndTimeEntry.size() != 0) {

        	int index = mEndTimeEntry.size() - 1;
        	long lCompTime= mEndTimeEntry.get(index);
        	
        	// With a previous end of 13850 and a new start of 15000, an "&nbsp;" entry at 13850
        	// goes in ahead of 15000. A start at or before 13850 adds no blank entry.
        	if (lCompTime < mStartSyncTime.longValue()) {

	        	if (mCaptionEntry.containsKey(lCompTime)) {
	        		mCaptionEntry.remove(lCompTime);
	        	}
	        	
	        	mCaptionEntry.put(lCompTime, "&nbsp;");
	        	mStartTimeEntry.add(lCompTime);
        	}
        }
        
        // Stored even when empty, so a block with no text lines still adds a start time.
        mCaptionEntry.put(mStartSyncTime, mCaption.toString().trim());
        mCaption.delete(0, mCaption.length());

        mStartTimeEntry.add(mStartSyncTime);
        mEndTimeEntry.add(mEndSyncTime);
    }

    @Override
    protected void parse(final String input) {
        
        if (input.length() == 0) {
            // A blank line that ends no block, such as a second one, stores nothing.
            if (mIndex != 0) {
                addSyncTime();
            }
            // 모든 값을 initialize시켜 둔다.
            mStartSyncTime = -1L;
            mEndSyncTime = -1L;
            mIndex = 0;
        } else {

            if (mIndex > SRT_TIME_INFO) {
                // 자막 text 가 2줄 이상일 경우 개행해줌
                addCaptionText('\n');
            }
            ++mIndex;

            // The index line itself is read for nothing but its position.
            if (mIndex == SRT_TIME_INFO) {
                getSyncTime(input);
                
            } else if (mIndex != SRT_INDEX_NUMBER) {

                //  숫자가 아닌 자막 text 내용일 경우
                int i = 0;
                char[] buffer = input.toCharArray();
        
                // Each text line starts with text on, so an unknown tag hides text only to the end
                // of its own line.
                mSkip = false;

                for (; i < buffer.length; i++) {
                    if (buffer[i] == '<') {
                        if (i < buffer.length - 1) {
                            if (buffer[i + 1] == '!') {
                                i = skipCommentTag(buffer, i+1);
                            } else {

                                TagParser parsingTag = new TagParser();
                                i = parsingTag.parse(buffer, i);
                                
                                String tagName = parsingTag.getTagName();
                                
                                if (tagName.equalsIgnoreCase("br")) {
                                    addCaptionText('\n');
                                } else if (!isHtmlTag(tagName)) {
                                    mSkip = true;
                                }
                            }
                        }
                    } else  if (!mSkip) {
                        addCaptionText(buffer[i]);
                    }
                    
                }
            }
        }
    }
    
    /**
     * Stores the last block when no blank line follows it, and clears it at its end time.
     */
    @Override
    protected void parseEnd() {
        if (mIndex != 0) {
            parse("");
        }
        
        // The last block gets a blank at its end time: a file whose last block ends at 13850 gets
        // "&nbsp;" at 13850 after its last start.
        if (mEndTimeEntry.size() != 0) {
            long lEndTime = mEndTimeEntry.get(mEndTimeEntry.size() - 1);
            mCaptionEntry.put(lEndTime, "&nbsp;");
            mStartTimeEntry.add(lEndTime);
        }
    }
    
    @Override
    public int getCaptionTimeSize(String lang) {
        
        // Counts blank entries too.
        return mStartTimeEntry.size();
    }

    @Override
    public int getCaptionTimePosition(long curTime, String lang) {

        if (mStartTimeEntry == null || mStartTimeEntry.size() == 0) {
            return -1;
        }
        
        // Before the first start this gives 0. Otherwise it gives the first i with t[i] <= curTime
        // <= t[i+1], so a time on a boundary picks the earlier entry, and a time after the last
        // start gives the last entry.
        if (curTime < mStartTimeEntry.get(0)) {
            return 0;
        }
        
        for (int i = 0; i < mStartTimeEntry.size(); i++) {
            if ( i != mStartTimeEntry.size()-1) {
                if (mStartTimeEntry.get(i) <= curTime
                        && curTime <= mStartTimeEntry.get(i+1)) {
                    return i;
                }
            }
        }

        return mStartTimeEntry.size() - 1;
    }

    @Override
    public long getCaptionTime(int position, String lang) {
        
        // An empty list or a position outside 0 to size-1 gives -1.
        if (mStartTimeEntry != null && mStartTimeEntry.size() != 0) {
            if (position > -1 && position < mStartTimeEntry.size()) {
                return mStartTimeEntry.get(position).longValue();
            }
        }
        
        return -1L;
    }

    @Override
    public String getCaptionText(long syncTime, String lang) {
        // Only an exact start time, blank entries included, finds text; other times give null.
        if (mCaptionEntry.containsKey(syncTime)) {
        	return mCaptionEntry.get(syncTime);
        }
        
        return null;
    }

    @Override
    public boolean isExist(String lang) {
        // True when any start time exists, blank entries included.
        return mStartTimeEntry.size() != 0;
    }
}
