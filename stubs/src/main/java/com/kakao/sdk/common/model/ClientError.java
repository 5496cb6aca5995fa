/*
 * Stand-in for a sign-in service: the Kakao login SDK's client-side error, which is not available to this build.
 */
package com.kakao.sdk.common.model;

public class ClientError extends RuntimeException {
    private final ClientErrorCause reason;

    public ClientError(ClientErrorCause reason) {
        super(reason.name());
        this.reason = reason;
    }

    public ClientErrorCause getReason() {
        return reason;
    }
}
