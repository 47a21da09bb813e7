/*
 * Builds time-indexed caption tables from SAMI markup, one table for Korean text and one for
 * English, scanning each parse input character by character and reading tags with TagParser. A
 * SYNC start value opens a new block after storing the text gathered since the previous one, a P
 * class picks which language buffer receives text, BR adds a newline, and a tag that isHtmlTag
 * rejects hides text until the next SYNC. Parser state such as an open comment, the pending sync
 * time and the current language carries across parse calls, and parseEnd stores the last block.
 * The result lists and maps are static, so all instances share them; initialize empties them and
 * creates the text buffers, so it must run before parse.
 */
package com.motorola.videoplayer.caption;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SamiParser extends CaptionParser {
	
    private static final String TAG_SYNC = "sync";
    private static final String TAG_P = "p";
    private static final String ATTR_START = "start";
    private static final String ATTR_CLASS = "class";
    
    private static final String LANG_VALUE_KOR = "krcc"; 
    
    private static final String KOR = "kor";
    private static final String ENG = "eng";
    
    /**
     * Sync times per language in the order they were stored, read by the position and time
     * lookups.
     */
    private static ArrayList<Long> mKorTimeEntry = null;
    private static ArrayList<Long> mEngTimeEntry = null;
    
    /**
     * Caption text per language keyed by sync time; every time in the matching list is also a key
     * here, because insertSyncTime only runs after a put.
     */
    private static HashMap<Long, String > mKorCaptionEntry = null;
    private static HashMap<Long, String > mEngCaptionEntry = null;
    
    /**
     * Text gathered since the last SYNC, one buffer per language; addSyncTime empties it once
     * stored.
     */
    private StringBuffer mKorCaption = null;
    private StringBuffer mEngCaption = null;
    
    /**
     * Set whenever a comment opens, so the next parse call starts by skipping comment text.
     */
    private boolean mCommentTag = false;
    /**
     * True while mSyncTime holds a start value whose text has not been stored yet.
     */
    private boolean mHasSyncTime = false;
    /**
     * While set, plain text is dropped; only a SYNC tag clears it.
     */
    private boolean mSkip = false;
    
    /**
     * Class value of the latest P tag; it keeps applying across SYNC tags until another P tag
     * changes it.
     */
    private String mCurLang = "";
    
    private long mSyncTime = 0L;

    static {
        
        mKorTimeEntry = new ArrayList<Long>();
        mEngTimeEntry = new ArrayList<Long>();
        mKorCaptionEntry = new HashMap<Long, String>();
        mEngCaptionEntry = new HashMap<Long, String>();
        
    }

    public SamiParser(File file) {
        // Passes the file and "MS949" to the superclass constructor.
        super(file, "MS949");
    }

    @Override
    protected void initialize() {
        
        // The buffers exist only after this runs, so addCaptionText and addSyncTime depend on it.
        mKorCaption = new StringBuffer();
        mEngCaption = new StringBuffer();
        
        if (mKorTimeEntry != null && mKorTimeEntry.size() != 0) {
            mKorTimeEntry.clear();
        }
        
        if (mEngTimeEntry != null && mEngTimeEntry.size() != 0) {
            mEngTimeEntry.clear();
        }
        
        if (mKorCaptionEntry != null && !mKorCaptionEntry.isEmpty()) {
            mKorCaptionEntry.clear();
        }
        
        if (mEngCaptionEntry != null && !mEngCaptionEntry.isEmpty()) {
            mEngCaptionEntry.clear();
        }
    }
    
    /**
     * Appends only when the list is empty or the time is not below the last one, so the list never
     * decreases. With [1000, 3000], a 2000 is not listed even though its text was already stored,
     * and a second 3000 is appended again.
     */
    private void insertSyncTime(ArrayList<Long> timeEntry, long syncTime) {
        if (timeEntry.size() == 0 || timeEntry.get(timeEntry.size()-1) <= syncTime) {
            timeEntry.add(syncTime);
        }
    }

    /**
     * Called when the next SYNC start arrives, or at the end of the file, so the text gathered
     * since the previous SYNC is stored under that earlier time. An empty buffer stores nothing
     * and adds no time. A repeated time replaces the old text.
     */
    private void addSyncTime(long syncTime, String lang) {
        if (lang.equalsIgnoreCase(LANG_VALUE_KOR)) {
            if (mKorCaption.length() != 0) {
                if (mKorCaptionEntry.containsKey(syncTime)) {
                    mKorCaptionEntry.remove(syncTime);
                }
                
                mKorCaptionEntry.put(syncTime, mKorCaption.toString().trim());
                mKorCaption.delete(0, mKorCaption.length());
                
                insertSyncTime(mKorTimeEntry, syncTime);
            }
        } else {
            if (mEngCaption.length() != 0) {
                if (mEngCaptionEntry.containsKey(syncTime)) {
                    mEngCaptionEntry.remove(syncTime);
                }
                
                mEngCaptionEntry.put(syncTime, mEngCaption.toString().trim());
                mEngCaption.delete(0, mEngCaption.length());
                
                insertSyncTime(mEngTimeEntry, syncTime);
            }
        }
    }

    private void addCaptionText(char c) {
        // A null language becomes empty, which routes the character to the English buffer.
        if (mCurLang == null) {
            mCurLang = "";
        }
        
        if (mCurLang.equalsIgnoreCase(LANG_VALUE_KOR)) {
            mKorCaption.append(c);
        } else {
            mEngCaption.append(c);
        }
    }

    @Override
    protected void parse(final String input) {

        int i = 0;
        char[] buffer = input.toCharArray();
        
        // A comment opened in an earlier call sends this input through skipCommentTag from index
        // 0.
        if (mCommentTag) {
            mCommentTag = false;
            i = skipCommentTag(buffer, 0);
        }

        for (; i < buffer.length; i++) {
            if (buffer[i] == '<') {
                // A '<' that is the last character is neither parsed as a tag nor kept as text.
                if (i < buffer.length - 1) {
                    if (buffer[i + 1] == '!') {
                        mCommentTag = true;
                        i = skipCommentTag(buffer, i + 1);
                    } else {
                        TagParser parsingTag = new TagParser();
                        // Continues from the index TagParser returns; the loop's increment then
                        // steps past it.
                        i = parsingTag.parse(buffer, i);
                        
                        String tagName = parsingTag.getTagName();
                        HashMap<String, String> attrs;
                        
                        if (tagName.equalsIgnoreCase(TAG_SYNC)) {
                            // Each SYNC turns text back on, even one without a start value.
                            mSkip = false;
                            attrs = parsingTag.getAttrs();
                            
                            if (attrs != null) {
                                if (attrs.containsKey(ATTR_START)) {
                                    // The text gathered so far belongs to the previous SYNC, so it
                                    // is stored before mSyncTime is overwritten.
                                    if (mHasSyncTime && mCurLang != null) {
                                        mHasSyncTime = false;
                                        addSyncTime(mSyncTime, mCurLang);
                                    }
                                    
                                    try {
                                        // The value must be a plain integer; "1000ms" fails here.
                                        mSyncTime = Long.parseLong(attrs.get(ATTR_START));
                                        mHasSyncTime = true;
                                    } catch (NumberFormatException e) {
                                        // its text is dropped until the next SYNC
                                        mSkip = true;
                                        e.printStackTrace();
                                    }
                                }
                            }
                            
                        } else if (tagName.equalsIgnoreCase(TAG_P)) {
                            attrs = parsingTag.getAttrs();
                            
                            if (attrs != null) {
                                if (attrs.containsKey(ATTR_CLASS)) {
                                    // A P class equal to "krcc", ignoring case, sends later text
                                    // to the Korean buffer; any other class sends it to English.
                                    mCurLang = attrs.get(ATTR_CLASS);
                                    if (mCurLang == null) {
                                        mCurLang = "";
                                    }
                                }
                            }
                            
                            
                        } else if (tagName.equalsIgnoreCase("br")) {
                            addCaptionText('\n');
                        } else if (!isHtmlTag(tagName)) {
                            // Hides the text that follows until the next SYNC.
                            mSkip = true;
                        }
                            
                    }
                }
            } else {
                if (!mSkip) {
                    addCaptionText(buffer[i]);
                }
            }
        }
    }
    
    @Override
    protected void parseEnd() {
        // Stores the block after the last SYNC, which no later SYNC would flush.
        if (mHasSyncTime && mCurLang != null) {
            addSyncTime(mSyncTime, mCurLang);
        }
    }
    
    /**
     * Maps "kor" and "eng", ignoring case, to their lists; any other name gives null, which the
     * callers turn into 0 or -1.
     */
    private ArrayList<Long> getTimeEntry(String lang) {
        
        if (lang.equalsIgnoreCase(KOR)) {
            return mKorTimeEntry; 
        } else if (lang.equalsIgnoreCase(ENG)) {
            return mEngTimeEntry;
        } 
        
        return null;
    }

    @Override
    public int getCaptionTimeSize(String lang) {
        ArrayList<Long> timeEntry = getTimeEntry(lang);
        
        // Any language other than "kor" or "eng" gives 0.
        if (getTimeEntry(lang) != null) {
            if (lang.equalsIgnoreCase(KOR)) {
                return timeEntry.size();
            } else if (lang.equalsIgnoreCase(ENG)) {
                return timeEntry.size();
            } 
        }
        
        return 0;
    }

    /**
     * Returns 0 when curTime is before the first entry. Otherwise it returns the first i with t[i]
     * <= curTime <= t[i+1], or the last entry after it. For [1000, 3000, 5000], 3000 gives 0, 4000
     * gives 1 and 6000 gives 2. An empty list gives -1.
     */
    @Override
    public int getCaptionTimePosition(long curTime, String lang) {
        ArrayList<Long> timeEntryArrayList = getTimeEntry(lang);
        
        if (timeEntryArrayList == null || timeEntryArrayList.size() == 0) {
            return -1;
        }
        
        if (curTime < timeEntryArrayList.get(0)) {
            return 0;
        }
        
        for (int i = 0; i < timeEntryArrayList.size(); i++) {
            if ( i != timeEntryArrayList.size()-1) {
                if (timeEntryArrayList.get(i) <= curTime
                        && curTime <= timeEntryArrayList.get(i+1)) {
                    return i;
                }
            }
        }

        return timeEntryArrayList.size() - 1;
    }
    
    @Override
    public long getCaptionTime(int position, String lang) {
        ArrayList<Long> timeEntryArrayList = getTimeEntry(lang);
        
        // An unknown language, an empty list or a position outside 0 to size-1 gives -1.
        if (timeEntryArrayList != null && timeEntryArrayList.size() != 0) {
            if (position > -1 && position < timeEntryArrayList.size()) {
                return timeEntryArrayList.get(position);
            }
        }
        
        return -1;
    }
    
    @Override
    public String getCaptionText(long syncTime,String lang) {
        // Keys are exact sync times, so a time from getCaptionTime finds its text while a time
        // between entries gives null.
        if (lang.equalsIgnoreCase(KOR)) {
            if (mKorCaptionEntry.containsKey(syncTime)) {
                return mKorCaptionEntry.get(syncTime);
            }
        } else if (lang.equalsIgnoreCase(ENG)) {
            if (mEngCaptionEntry.containsKey(syncTime)) {
                return mEngCaptionEntry.get(syncTime);
            }
        }

        // no text at this time, or the language is neither "kor" nor "eng"
        return null;
    }

    @Override
    public boolean isExist(String lang) {
        // True when any text was stored for the language; other names give false.
        if (lang.equalsIgnoreCase(KOR)) {
            return mKorCaptionEntry.size() != 0;
        } else if (lang.equalsIgnoreCase(ENG)) {
            return mEngCaptionEntry.size() != 0;
        }

        return false;
    }
}
