/*
 * Gives a single lazily created instance whose getters return strings produced by native code in
 * the smartxapi library. getInstance locks on the class, so concurrent first calls still create
 * just one instance.
 */
package com.syberen.smartcall.config;

public class SmartXConstant {

	private static SmartXConstant instance = null;

	static {
		// Runs once when the class initializes, before any native getter can be called; if loading
		// fails, class initialization throws and no getter is reachable.
		System.loadLibrary("smartxapi");
	}

	public static SmartXConstant getInstance() {

		synchronized (SmartXConstant.class) {
			if (instance == null) {
				instance = new SmartXConstant();
			}

			return instance;
		}
	}

	private SmartXConstant() {

	}

	/**
	 * native methods
	 * returning constant values
	 */

	public native String getBaseUrl();

	public native String getWebviewHost();

	public native String getPublicKey();

	public native String getWebviewFAQ();

	public native String getWebviewShop();

	public native String getWebviewAbout();

	public native String getWebviewContactUs();

	public native String getWebviewMyAccount();

	public native String getWebviewMyProfile();

	public native String getLicense();

	public native String getMime();

	public native String getSubMimeImage();

	public native String getSubMimeAudio();

	public native String getSubMimeVideo();

	public native String getSubMimeLocation();

	public native String getSubMimeMessage();

	public native String getSubMimeMessageStatus();
}
