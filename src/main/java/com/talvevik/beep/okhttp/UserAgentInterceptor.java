package com.talvevik.beep.okhttp;

import android.os.Build;

import com.talvevik.beep.BuildConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends e.g. "Beep/2.14.5 (67; Android 15)" as User-Agent.
 */
public class UserAgentInterceptor implements Interceptor {
    private static final String USER_AGENT = "Beep/" + BuildConfig.VERSION_NAME
            + " (" + BuildConfig.VERSION_CODE + "; Android " + Build.VERSION.RELEASE + ")";

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", USER_AGENT)
                .build());
    }
}
