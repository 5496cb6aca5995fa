/*
 * Stand-in for a sign-in service: the Kakao login SDK's token, which is not available to this build; only
 * UserApiClient's stand-in makes one.
 */
package com.kakao.sdk.auth.model;

public class OAuthToken {
    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
