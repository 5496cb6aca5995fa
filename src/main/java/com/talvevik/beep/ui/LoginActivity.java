/*
 * Signs the user in through Google, Kakao or Facebook and trades the provider's token for a
 * LoginResp from the app's own API. Each provider flow ends with the same steps. It shows a
 * loading dialog and sends the token, the device time zone ID, the zone's raw offset in seconds
 * and Config.teamVersion. On success it reports a "login" metric event and lets handleLogin route
 * by team count. Google and Facebook results come back through onActivityResult, which offers each
 * result to the Google handling first and otherwise to the Facebook CallbackManager. Separately, a
 * looping background animation cycles through four drawables.
 */
package com.talvevik.beep.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talvevik.beep.API;
import com.talvevik.beep.Config;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.LoginResp;
import com.talvevik.beep.util.Util;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.UserApiClient;
import com.yandex.metrica.YandexMetrica;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity as the failure
 * listener to enableAutoManage.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = LoginActivity.class.getCanonicalName();
    /**
     * Created in onCreate and registered with LoginManager. onActivityResult must forward results
     * to it, or the registered Facebook callback is not invoked.
     */
    private CallbackManager callbackManager;

    /**
     * Request code that tags the Google sign-in intent, so handleGoogleLogin can tell its result
     * apart from the Facebook one.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Routes a successful login by team count. Exactly one team opens the main screen for that
     * team's id, and two or more open TeamActivity. Null or empty teams open AddTeamActivity with
     * no-close set to true. Only that last path calls finish(), so after the other two this
     * activity stays on the back stack. resp must be non-null.
     */
    private void handleLogin(LoginResp resp) {
        if ( resp.teams != null && resp.teams.size() > 0 ) {
            if (resp.teams.size() == 1) {
                GlobalData.startMain(LoginActivity.this, resp.teams.get(0).id);
            } else {
                startActivity(new Intent(LoginActivity.this, TeamActivity.class));
            }
        } else {
            // Show team add page
            Intent i = new Intent(LoginActivity.this, AddTeamActivity.class);
            i.putExtra("no-close", true);
            startActivity(i);
            finish();
        }
    }

    /**
     * Reports a Yandex Metrica "login" event with the provider name under method. It is called
     * only from onOK paths, so failed logins are not counted.
     */
    private void sendLoginEvent(String method) {
        Map<String,Object> params = new HashMap<>();
        params.put("method", method);
        YandexMetrica.reportEvent("login", params);
    }
    
    /**
     * Built in onCreate with auto-management tied to this activity's lifecycle, then read by the
     * Google button's click handler.
     */
    private GoogleApiClient googleClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Configure sign-in to request an ID token.
        // ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Config.googleServerClientID)
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Google flow: the sign-in intent is launched for a result under RC_SIGN_IN, and the
        // answer arrives in onActivityResult, which hands it to handleGoogleLogin.
        findViewById(R.id.google_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });


        // KAKAO
        Function2<OAuthToken, Throwable, Unit> callback = new Function2<OAuthToken, Throwable, Unit>() {
            // Shared by both Kakao login methods below. A user cancellation returns quietly, any
            // other error shows its message, and a token triggers the server login. Every path
            // returns null.
            @Override
            public Unit invoke(OAuthToken oAuthToken, Throwable throwable) {

                if (throwable != null) {
                    // Cancellation is detected by the ClientError reason, so closing the Kakao
                    // screen does not show an error toast.
                    if (throwable instanceof ClientError && ((ClientError)throwable).getReason() == ClientErrorCause.Cancelled) {
                        return null;
                    } else {
                        Toast.makeText(LoginActivity.this, throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return null;
                    }
                }

                else if (oAuthToken != null) {
                    //로그인 성공
                    final Dialog dialog = Util.createLoadingDialog(LoginActivity.this);
                    dialog.show();
                    // The raw offset is in milliseconds and ignores daylight saving. Dividing by
                    // 1000 gives seconds, so UTC+9 sends 32400000 / 1000 = 32400, and UTC-5 sends
                    // -18000 all year.
                    TimeZone tz = TimeZone.getDefault();
                    API.service.loginKakao(oAuthToken.getAccessToken(), tz.getID(), tz.getRawOffset() / 1000, Config.teamVersion).enqueue(new API.APICallback<LoginResp>() {
                        @Override
                        public void onOK(LoginResp data) {
                            sendLoginEvent("kakao");
                            handleLogin(data);
                        }

                        @Override
                        public void onFAIL(String msg, String errorCode) {
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFINISH() {
                            // Dismisses the loading dialog shown before the request, since neither
                            // onOK nor onFAIL touches it.
                            Util.dismissDialog(LoginActivity.this, dialog);
                        }
                    });
                }
                return null;
            }
        };
        // Prefers the KakaoTalk app login when the SDK reports it available on this device, and
        // otherwise falls back to Kakao account login. Both report to the same callback.
        findViewById(R.id.com_kakao_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(LoginActivity.this)) {
                    UserApiClient.getInstance().loginWithKakaoTalk(LoginActivity.this, callback);
                } else {
                    UserApiClient.getInstance().loginWithKakaoAccount(LoginActivity.this, callback);
                }
            }
        });

        // FaceBook
        callbackManager = CallbackManager.Factory.create();
        View facebookButton = findViewById(R.id.facebook_login_button);

        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // Runs only after the Facebook result has been passed through callbackManager in
            // onActivityResult.
            @Override
            public void onSuccess(LoginResult result) { // Login succeeded
                String token = result.getAccessToken().getToken(); //Token Code
                final Dialog dialog = Util.createLoadingDialog(LoginActivity.this);
                dialog.show();
                TimeZone tz = TimeZone.getDefault();
                // Same request shape as the Kakao and Google logins: token, zone ID, raw offset in
                // seconds, then the team version.
                API.service.loginFB(token, tz.getID(), tz.getRawOffset() / 1000, Config.teamVersion).enqueue(new API.APICallback<LoginResp>() {
                    @Override
                    public void onOK(LoginResp data) {
                        sendLoginEvent("facebook");
                        handleLogin(data);
                    }

                    @Override
                    public void onFAIL(String msg, String errorCode) {
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFINISH() {
                        Util.dismissDialog(LoginActivity.this, dialog);
                    }
                });
            }

            @Override
            public void onCancel() { //When login screen closed
                Toast.makeText(LoginActivity.this, getString(R.string.login_fb_cancel), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) { //When error occured while login
                // The error detail goes only to the debug log, while the user sees a generic
                // failure message.
                Log.d(TAG, error.toString());
                Toast.makeText(LoginActivity.this, getString(R.string.login_fb_failure), Toast.LENGTH_SHORT).show();
            }
        });

        //Facebook LoginButton Custom Action
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the Facebook login, asking only for public_profile. The result returns
                // through onActivityResult to callbackManager and then to the callback registered
                // above.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                        Arrays.asList("public_profile"));
            }
        });

        // Animated background
        startAnimation();
    }

    /**
     * Returns true only when the request code is RC_SIGN_IN, sign-in succeeded with an account,
     * and the server login has been sent. A failed or account-less Google result logs its status
     * and returns false, so onActivityResult still passes it to the Facebook callbackManager.
     */
    private boolean handleGoogleLogin(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();

                if ( acct != null ) {
                    // The ID token is available because onCreate requested it with the server
                    // client ID. It is what the server receives, while the account id is only
                    // logged.
                    String googleToken = acct.getIdToken();
                    Log.d(TAG, "google id:" + acct.getId());
                    final Dialog dialog = Util.createLoadingDialog(LoginActivity.this);
                    dialog.show();

                    TimeZone tz = TimeZone.getDefault();
                    API.service.loginGoogle(googleToken, tz.getID(), tz.getRawOffset() / 1000, Config.teamVersion).enqueue(new API.APICallback<LoginResp>() {
                        @Override
                        public void onOK(LoginResp data) {
                            sendLoginEvent("google");
                            handleLogin(data);
                        }

                        @Override
                        public void onFAIL(String msg, String errorCode) {
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFINISH() {
                            Util.dismissDialog(LoginActivity.this, dialog);
                        }
                    });
                    return true;
                } else {

                    Log.d(TAG, "Google sign in fail:" + result.getStatus().toString());
                }
            } else {

                Log.d(TAG, "Google sign in fail:"+result.getStatus().toString());
            }
        }

        return false;
    }

    /**
     * Background images, cycled by startAnimation in array order.
     */
    private int[] bgIds = new int[]{
            R.drawable.bg_01,
            R.drawable.bg_02,
            R.drawable.bg_03,
            R.drawable.bg_04
    };
    /**
     * Starts at 1, so the first image loaded is bg_02. getNextBG advances it on each call and
     * wraps with modulo, giving bg_02, bg_03, bg_04, bg_01, bg_02 and so on.
     */
    private int bgIdx = 1;
    private int getNextBG() {
        return bgIds[bgIdx++ % bgIds.length];
    }
    /**
     * Runs one animation cycle and restarts itself from its own end listener, so it loops while
     * the activity lives. bgTo gets the next image and runs fade_in after a 1000 ms offset. When
     * that ends, bgFrom gets the following image and bgTo runs fade_out after another 1000 ms, and
     * when that ends the method calls itself. Each cycle uses two images: the first sets bg_02
     * then bg_03, the second bg_04 then bg_01.
     */
    private void startAnimation() {
        final ImageView bgFrom = findViewById(R.id.bg_from);
        final ImageView bgTo = findViewById(R.id.bg_to);
        bgTo.setImageDrawable(getResources().getDrawable(getNextBG()));

        final Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animFadeIn.setStartOffset(1000);
        bgTo.startAnimation(animFadeIn);

        // The listener is attached after startAnimation. This still catches the end event, because
        // the animation is driven on later draw frames and its start is delayed by the offset.
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bgFrom.setImageDrawable(getResources().getDrawable(getNextBG()));
                final Animation animFadeOut = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.fade_out);
                animFadeOut.setStartOffset(1000);
                bgTo.startAnimation(animFadeOut);
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Google results are checked first. Anything handleGoogleLogin does not consume, including a
     * failed Google sign-in, is forwarded to the Facebook callbackManager.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( handleGoogleLogin(requestCode, resultCode, data) ) {
            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the auto-managed GoogleApiClient when it cannot connect. It only shows a retry
     * message, and the login buttons stay active.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, getString(R.string.network_error_retry), Toast.LENGTH_SHORT).show();
    }
}
