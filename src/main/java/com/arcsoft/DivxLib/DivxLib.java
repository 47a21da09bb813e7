package com.arcsoft.DivxLib;

public class DivxLib {

	/* DivX rights error codes*/
	/* Execute successfully*/
	static public final int DRM_SUCCESS         = 0;
	/* Not authorized */
	static public final int DRM_NOT_AUTHORIZED  = 1;
	/* Not register */
	static public final int DRM_NOT_REGISTERED  = 2;
    /* The rental has expired*/
	static public final int DRM_RENTAL_EXPIRED  = 3;
	/* General error */
	static public final int DRM_GENERAL_ERROR   = 4;
	
	/* Never registered */
	static public final int DRM_NEVER_REGISTERED = 5;
	
	/* The file format is not correct */
	static public final int DRM_FORMAT_ERROR = 6;
	
	/* Unsupport the rights version*/
	static public final int DRM_UNSUPPORT_VERSION = 7;
	/*
	 *  for DivX VOD
	 */
	static public final int DRM_DEVICE_NOT_ACTIVATED = 100;
	/* Device has been activated */
	static public final int DRM_DEVICE_IS_ACTIVATED = 101;
	
	/**
	 * Divx VOD registration code
	 */
	private String regCode = "";
	/**
	 * Divx VOD deregistration code 
	 */
	private String deregCode = "";
	
	/**
	 * No Java code here assigns these after initialization; they are only read right after the
	 * matching native call.
	 */
	private int rentalFlag = 0;  /* rental flag */
	private int useLimit  = 0;   /* use limit */
	private int useCount  = 0;   /* how many times it was used */
	private int digitprotect = 0;   /* digit protect flag */ 
		
	// #################### JNI ######################
    static{
    	// Runs once, when the class is first initialized, so the native methods below can be
    	// resolved before any instance uses them. If the library cannot be loaded, class
    	// initialization fails.
    	System.loadLibrary("divxdrm_jni");
    }

    private native int jni_GetResigterCode(); 
    private native int jni_GetDeRegisterCode(); 
    private native int jni_isDeviceActived(); 
    private native int jni_GetDivxFileInfo(String szRentalFile); 
    private native int jni_isDigitalProtected(String szDigitalPathProtectFile); 
    
    /**
     * Appends to the caller's buffer rather than replacing its contents. The regCode field is read
     * after the native call, so the call must come first. The native result is returned as is.
     */
    public int GetRegisterCode(StringBuffer regCode) {
    	int res = 0;
    	res = jni_GetResigterCode();
    	
    	regCode.append(this.regCode);
    	return res;
    }
    
    public int GetDeRegisterCode(StringBuffer deregCode) {
    	int res = 0;
    	res = jni_GetDeRegisterCode();
    	deregCode.append(this.deregCode);
    	return res;
    }
    
    public int isDeviceActived() {
    	return jni_isDeviceActived();
    }
    
    /**
     * Copies only the rental flag, use count and use limit; digitprotect in obj is left unchanged.
     * obj must not be null.
     */
    public int GetDivxFileInfo(String szRentalFile, DivxFileInfo obj) {
    	int res = jni_GetDivxFileInfo(szRentalFile);
    	obj.isRental = this.rentalFlag;
    	obj.useCount = this.useCount;
    	obj.useLimit = this.useLimit;
    	return res;
    }
    
    /**
     * Copies only digitprotect; the rental fields in obj are left unchanged.
     */
    public int isDigitalProtected(String szFile, DivxFileInfo obj) {
    	int res = jni_isDigitalProtected(szFile);
    	obj.digitprotect = this.digitprotect;
    	return res;
    }
    
    /**
     * Fixed value with no native call.
     */
    public int TestInterface() {
    	return 1001;
    }	

	
}
