/*
 * Stand-in for a sign-in service: the Kakao login SDK's user client, which is not available to this build. It signs
 * nobody in anywhere: loginWithKakaoAccount answers at once with a token this stand-in makes up,
 * a fresh "kakao-<uuid>" per login. Tests steer the next login with setNextToken (to log in as
 * the same account again) or setNextCancelled (the user closes the login page).
 */
package com.kakao.sdk.user;

import android.content.Context;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();
    private static String nextToken;
    private static boolean nextCancelled;

    public static UserApiClient getInstance() {
        return instance;
    }

    /**
     * The next login issues this access token instead of a fresh one.
     */
    public static void setNextToken(String token) {
        nextToken = token;
    }

    /**
     * The next login fails with ClientError(Cancelled).
     */
    public static void setNextCancelled() {
        nextCancelled = true;
    }

    /**
     * There is no KakaoTalk app here.
     */
    public boolean isKakaoTalkLoginAvailable(Context context) {
        return false;
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        loginWithKakaoAccount(context, callback);
    }

    /**
     * Calls back synchronously, on the calling thread.
     */
    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        if (nextCancelled) {
            nextCancelled = false;
            callback.invoke(null, new ClientError(ClientErrorCause.Cancelled));
            return;
        }
        String token = nextToken != null ? nextToken : "kakao-" + UUID.randomUUID();
        nextToken = null;
        callback.invoke(new OAuthToken(token), null);
    }

    public void logout(Function1<Throwable, Unit> callback) {
        callback.invoke(null);
    }
}
