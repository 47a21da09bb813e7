package com.arcsoft.DivxLib;

/**
 * Plain holder filled by DivxLib; every field stays 0 until a DivxLib call copies values in.
 */
public class DivxFileInfo {
	/* rental flag of the file */
	public int isRental = 0;
	/* use limit of the file */
	public int useLimit = 0;
	/* how many times the file has been used */
	public int useCount = 0;
	/* DRM protection flag */
	public int digitprotect = 0;
}
