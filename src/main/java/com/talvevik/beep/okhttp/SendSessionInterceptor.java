package com.talvevik.beep.okhttp;

import com.talvevik.beep.GlobalData;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the stored session, when there is one, as the "session" header.
 */
public class SendSessionInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (GlobalData.session != null) {
            request = request.newBuilder().header("session", GlobalData.session).build();
        }
        return chain.proceed(request);
    }
}
