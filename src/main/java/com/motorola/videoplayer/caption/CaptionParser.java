/*
 * Reads a caption file line by line in the given charset and feeds each trimmed line to the
 * subclass, then lets it finish. Subclasses answer queries for caption times, indexes and text per
 * language. The order is fixed: initialize first, parse for every line, then parseEnd once after
 * the last line.
 */
package com.motorola.videoplayer.caption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public abstract class CaptionParser {
   
	public static final String HTML_TAG[] = 
	{
	    "b",
	    "basefont",
	    "bdo",
	    "big",
	    "blockquote",
	    "caption",
	    "center",
	    "col",
	    "colgroup",
	    "dd",
	    "div",
	    "dl",
	    "dt",
	    "font",
	    "h1",
	    "h2", 
	    "h3",
	    "h4", 
	    "h5", 
	    "h6",
	    "hr",
	    "i",
	    "img",
	    "li",
	    "ol",
	    "pre",
	    "q",
	    "s",
	    "small",
	    "span",
	    "strike",
	    "sub",
	    "sup",
	    "table",
	    "tbody",
	    "td",
	    "tfoot",
	    "th",
	    "thead",
	    "tr",
	    "tt",
	    "u",
	    "ul"
	};

	public static final String TAG_BR = "br";
	   
	/**
	 * initialize runs from this constructor, before a subclass's own field initializers. Any
	 * subclass field given an initializer would be reset after parsing, so parser state belongs in
	 * initialize.
	 */
	public CaptionParser(File file, String encodeType) {
		initialize();
		
		try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file.getPath()), encodeType));
            String line;
            try {
            	while ((line = br.readLine()) != null) {
            		line= line.trim();
            		parse(line);
            	}
            	parseEnd();
            }
            finally {
                br.close();
            }
        } 
        catch (Exception ex) {
    		// Any failure reaches the caller unchecked, including a bad charset name or an
    		// exception thrown by parse.
    		throw new RuntimeException(ex);
        }
	}
	
	protected abstract void initialize();
	
	protected abstract void parse(String line);
	
	/**
	 * Called once after the last line, to store what only a following line would have stored.
	 */
	protected abstract void parseEnd();
	
    public abstract boolean isExist(String lang);
	
    public abstract String getCaptionText(long startTime, String lang);
	
    public abstract int getCaptionTimeSize(String lang);
	
    public abstract long getCaptionTime(int position, String lang);
	
    public abstract int getCaptionTimePosition(long startTime, String lang);
    
    /**
     * Returns the index just past the first '>' at or after i, or source.length if there is none.
     * For "<!-- x -->a" starting at 0 it returns 10.
     */
    protected int skipCommentTag(char[] source, int i) {
    	for(; i<source.length; i++) {
         	if(source[i] == '>') {
         		i++;
         		break;
         	}
        }
    	
    	return i;
    }
    
    /**
     * The match ignores case. Null gives false, and so does "br", which is kept apart in TAG_BR.
     */
    protected boolean isHtmlTag(String value) {
    	if(value != null) {
    		for(int i=0; i<HTML_TAG.length; i++) {
    			if(value.equalsIgnoreCase(HTML_TAG[i]))
    				return true;
    		}
    	}
		return false;
	}
    
}
