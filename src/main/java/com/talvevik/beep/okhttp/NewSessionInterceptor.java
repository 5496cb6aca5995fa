package com.talvevik.beep.okhttp;

import com.talvevik.beep.GlobalData;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Saves the "session" header of a response, when the server sends one.
 */
public class NewSessionInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String session = response.header("session");
        if (session != null) {
            GlobalData.saveSession(session);
        }
        return response;
    }
}
