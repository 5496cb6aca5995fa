/*
 * Builds the app's shared networking stack once and keeps it in static fields. init sets up an
 * OkHttp client with session, locale and user-agent interceptors and a disk cache, a Jackson
 * mapper, and two Retrofit services: one for the main server and one for images. On API level 25
 * and below, both clients get a TLS socket factory whose trust store merges an embedded
 * certificate with the device's accepted issuers. APICallback turns Retrofit results into onOK,
 * onFAIL and onFINISH calls, parsing error bodies as ErrorResp. init must run before any service
 * call or callback, because those read the static fields and context.
 */
package com.talvevik.beep;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talvevik.beep.model.ErrorResp;
import com.talvevik.beep.okhttp.LocaleInterceptor;
import com.talvevik.beep.okhttp.NewSessionInterceptor;
import com.talvevik.beep.okhttp.SendSessionInterceptor;
import com.talvevik.beep.okhttp.UserAgentInterceptor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class API {
    /**
     * The fully qualified class name, used as the log tag for every message here.
     */
    public static final String TAG = API.class.getName();
    /**
     * Assigned by init and null until then, like the other public static fields.
     */
    public static BeepAPI service;
    public static ImageAPI imgService;
    public static OkHttpClient client;
    /**
     * Also used by APICallback to log success bodies and to parse error bodies.
     */
    public static ObjectMapper mapper;
    /**
     * Kept from init so callbacks can load localized error strings.
     */
    private static Context context;

    // Trust store holding the bundled ISRG root plus all system CAs
    public static TrustManagerFactory getTrustManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        // The embedded PEM text as a byte stream; generateCertificate below consumes it once.
        InputStream isrgRootInput=new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
                "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
                "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
                "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
                "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
                "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
                "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
                "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
                "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
                "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
                "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
                "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
                "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
                "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
                "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
                "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
                "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
                "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
                "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
                "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
                "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
                "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
                "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
                "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
                "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
                "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
                "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
                "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
                "-----END CERTIFICATE-----").getBytes(StandardCharsets.UTF_8));

        // Running alias counter for the copied system certificates, giving "0", "1", "2" and so
        // on, which never clash with "isrg_root".
        int idx = 0;
        Certificate ca;

        //字串 --> Certificate
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Throws CertificateException out of this method if the text is not a valid X.509
        // certificate.
        ca = cf.generateCertificate(isrgRootInput);

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store; setCertificateEntry throws
        // KeyStoreException on a store that was never loaded.
        keyStore.load(null, null);

        keyStore.setCertificateEntry("isrg_root", ca);

        //合併原本手機中的憑證
        TrustManagerFactory systemTrustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the platform's default trust store.
        systemTrustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = systemTrustManagerFactory.getTrustManagers();
        // Takes the first trust manager as the X509 one; if it is not, the cast throws
        // ClassCastException to the caller.
        X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];
        X509Certificate[] acceptedIssuers = x509TrustManager.getAcceptedIssuers();
        for (X509Certificate cert : acceptedIssuers) {
            // Copies each system issuer under a numeric alias, so the result trusts the embedded
            // certificate as well as everything the device already trusts.
            keyStore.setCertificateEntry(Integer.toString(idx++), cert);
        }

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust managers from this factory validate only against the merged store.
        trustManagerFactory.init(keyStore);
        return trustManagerFactory;
    }

    /**
     * Calling init again replaces every static client, service and the stored context.
     */
    public static void init(final Context context) {
        // Cache limit of 10 * 1024 * 1024 = 10,485,760 bytes, kept in the external cache
        // directory.
        Cache cache = new Cache(context.getExternalCacheDir(), 10 * 1024 * 1024);
        try {
            // Clears entries left from earlier runs, so each init starts with an empty cache; an
            // IOException is only printed and setup continues.
            cache.evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both stay null unless the custom trust setup succeeds; the null checks further down then
        // keep OkHttp's default TLS.
        X509TrustManager x509TrustManager = null;
        SSLSocketFactory sslSocketFactory = null;
        // Custom trust store only on API level 25 and below
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
            try {
                TrustManagerFactory trustManagerFactory = getTrustManagerFactory();
                x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null key manager array means no client certificate is offered.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                sslSocketFactory = sslContext.getSocketFactory();
            }catch (Exception e){
                // Any failure is only logged and leaves both values null, so both clients use
                // default TLS.
                Log.d(TAG,e.toString());
            }
        }

        API.context=context;
        // The interceptors run on each request in the order they are added.
        OkHttpClient.Builder builder=new OkHttpClient.Builder()
                .addInterceptor(new SendSessionInterceptor())
                .addInterceptor(new NewSessionInterceptor())
                .addInterceptor(new LocaleInterceptor())
                .addInterceptor(new UserAgentInterceptor())
                .cache(cache);

        // OkHttp takes the socket factory together with its matching trust manager, so both must
        // be present.
        if(sslSocketFactory!=null && x509TrustManager!=null){
            builder.sslSocketFactory(sslSocketFactory,x509TrustManager);
        }
        client = builder.build();
        // Logs only the language code of the default locale, for example "en".
        Log.d(TAG, "Locale:"+Locale.getDefault().getLanguage());

        mapper=new ObjectMapper();
        mapper.registerModule(new JsonOrgModule());
        mapper.registerModule(new JodaModule());
        // Unknown JSON properties are skipped instead of making deserialization fail.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Retrofit retrofit=new Retrofit.Builder()
                .baseUrl(Config.serverBaseUrl)
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build();

        service=retrofit.create(BeepAPI.class);

        // The image client gets no interceptors and no cache, only the same TLS setup.
        OkHttpClient.Builder builderImg=new OkHttpClient.Builder();

        if(sslSocketFactory!=null && x509TrustManager!=null){
            builderImg.sslSocketFactory(sslSocketFactory,x509TrustManager);
        }
        Retrofit retrofitImg=new Retrofit.Builder()
                .baseUrl(Config.imgServerBaseUrl)
                .client(builderImg.build())
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build();

        imgService=retrofitImg.create(ImageAPI.class);
    }

    /**
     * Sends the token with the platform value "android" and ignores the outcome.
     */
    public static void registerFcmToken(final String token) {
        Log.d(TAG,"token received");
        Call<Object> apiCall=service.pushToken(token,"android");
        apiCall.enqueue(new APICallback<Object>(){
            @Override
            public void onOK(Object body) {

            }

            @Override
            public void onFAIL(String err,String code) {
            }

            @Override
            public void onFINISH() {

            }
        });
    }

    /**
     * Adapts Retrofit's Callback for subclasses: onOK for a successful response, onFAIL with a
     * message and error code otherwise, then onFINISH after either path.
     */
    public static abstract class APICallback<T> implements Callback<T>{

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // isSuccessful covers codes 200 to 299; a null body, as with 204, is still passed to
            // onOK.
            if(response.isSuccessful()){
                if(response.body()!=null) {
                    try {
                        // Debug logging of the body re-serialized as JSON; a serialization error
                        // is only printed.
                        Log.d(TAG, mapper.writeValueAsString(response.body()));
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
                onOK(response.body());
            }else{
                Log.d(TAG,response.errorBody().toString());
                try {
                    // bytes() reads the error body, so it can be consumed only once here.
                    ErrorResp errorResp = mapper.readValue(response.errorBody().bytes(),ErrorResp.class);

                    // For 400, field errors take precedence over msg; for example errors {"email":
                    // "taken"} leads to onFAIL("taken", code), and an empty map falls back to msg.
                    if(response.code()==400){
                        if(errorResp.errors.size()>0) {
                            // Report only the first field error
                            for(String key : errorResp.errors.keySet()){
                                onFAIL(errorResp.errors.get(key),errorResp.code);
                                break;
                            }
                        }else{
                            onFAIL(errorResp.msg,errorResp.code);
                        }
                    }else{
                        onFAIL(errorResp.msg,errorResp.code);
                    }
                } catch (Exception e) {
                    // Any exception while parsing or dispatching ends here with a localized
                    // generic message and the code "error".
                    onFAIL(context.getString(R.string.network_unknown_error),"error");
                    e.printStackTrace();
                }
            }
            // Runs after either the success or the failure branch.
            onFINISH();
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            Log.d(TAG,t.toString());
            // Transport failures such as no connection or a timeout report a localized retry
            // message with the code "error".
            onFAIL(context.getString(R.string.network_error_retry),"error");
            onFINISH();
        }
        public abstract void onOK(T body);
        public abstract void onFAIL(String err, String code);
        public abstract void onFINISH();
    }
}
