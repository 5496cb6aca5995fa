package com.talvevik.beep;

import android.app.Application;
import android.content.ContextWrapper;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.pixplicity.easyprefs.library.Prefs;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

/**
 * Starts the program before any screen: the stored session and team, the API clients, and the
 * libraries whose init providers are not merged into this build's manifest.
 */
public class BeepApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		GlobalData.init(this);
		API.init(this);
		new Prefs.Builder()
				.setContext(this)
				.setMode(ContextWrapper.MODE_PRIVATE)
				.setPrefsName(getPackageName())
				.setUseDefaultSharedPreference(true)
				.build();
		Fresco.initialize(this);
		Iconify.with(new MaterialModule());

		// Reads its options from the google_app_id, google_api_key, project_id and
		// gcm_defaultSenderId strings.
		FirebaseApp.initializeApp(this);
		FacebookSdk.sdkInitialize(this);
		MlKitContext.initializeIfNeeded(this);
		YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build());
		YandexMetrica.enableActivityAutoTracking(this);
	}
}
