/*
 * Stand-in for a sign-in service: the Kakao login SDK's error causes, which are not available to this build.
 */
package com.kakao.sdk.common.model;

public enum ClientErrorCause {
    Cancelled
}
