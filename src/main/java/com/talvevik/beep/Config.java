package com.talvevik.beep;

public class Config {
	/**
	 * DEBUG picks the staging host. landingPage and barcodeImageUrl follow the same choice. The
	 * system properties beep.server and beep.upload point the app at other hosts, such as the
	 * server replacement on this machine.
	 */
	public static final String serverBaseUrl = System.getProperty("beep.server", BuildConfig.DEBUG ?
			"https://www.staging-server.example" : "https://www.app-server.example");
	public static final String imgServerBaseUrl = System.getProperty("beep.upload",
			"https://upload.app-server.example");
	public static final String landingPage = serverBaseUrl;
	public static final int teamVersion = 2;
	public static final String googleServerClientID =
			BuildConfig.DEBUG ?
				"DEBUG_GOOGLE_SERVER_CLIENT_ID" +
						".apps.googleusercontent.com"
				: "YOUR_GOOGLE_SERVER_CLIENT_ID" +
					".apps.googleusercontent.com";

	/**
	 * The barcode is appended without URL encoding.
	 */
	public static String barcodeImageUrl(String barcode) {
		return serverBaseUrl + "/barcode/img/" + barcode;
	}
}
