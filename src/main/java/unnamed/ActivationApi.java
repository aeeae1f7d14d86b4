/*
 * Holds one Retrofit service for the whole process. It is built lazily by the first getService or
 * by activate, and release drops it so the next call rebuilds it. Requests carry getAuthToken,
 * which is made from the ids in ActivationPrefs. syncState chains these: it asks the server for
 * the account's status, then on the main thread either stores the activation, expiry and virtual
 * number or hands the account to AccountUtils. handleSslError refuses any page whose certificate
 * fails and logs why.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;

import com.syberen.smartcall.config.SmartXConstant;
import com.syberen.smartcall.model.StatusResponseModel;

import java.util.concurrent.Executor;

import okhttp3.Credentials;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Client of the app's server: one Retrofit SmartXApi on SmartXConstant's base URL, and the
 * Authorization value of the signed-in account.
 */
public class ActivationApi {

    /**
     * Shared by all callers; it is read and written only through the synchronized methods.
     */
    private static SmartXApi service = null;

    /**
     * Builds the client at application start, so that the first screen does not pay for it.
     */
    public static void activate(Context context) {
        getService(context);
    }

    /**
     * Synchronized, so two threads asking at once build a single client.
     */
    public static synchronized SmartXApi getService(Context context) {
        if (service == null) {
            // Made once with the client and captured by the executor below, so every response
            // callback is posted to the main looper.
            final Handler mainThread = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(SmartXConstant.getInstance().getBaseUrl())
                    .addConverterFactory(MoshiConverterFactory.create())
                    // Replies reach the screens on the main thread.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainThread.post(command);
                        }
                    })
                    .build()
                    .create(SmartXApi.class);
        }
        return service;
    }

    static synchronized void release() {
        service = null;
    }

    /**
     * The account's id and secret, as HTTP Basic credentials.
     */
    public static String getAuthToken() {
        return Credentials.basic(ActivationPrefs.getUserId(), ActivationPrefs.getSecret());
    }

    /**
     * A page whose certificate does not verify is not shown.
     */
    public static void handleSslError(Activity activity, SslErrorHandler handler, SslError error) {
        AppUtils.logError("smartcall-x", "ssl error " + error.getPrimaryError() + " on " + error.getUrl());
        handler.cancel();
    }

    /**
     * Refreshes the stored activation, expiry and virtual number of a signed-in account from the
     * server, and hands a revoked or expired account to AccountUtils.
     */
    public static void syncState(final Context context) {
        // When signed out the method returns without a request, so no call goes out with cleared
        // credentials.
        if (!AccountUtils.isLoggedIn(context)) {
            return;
        }
        getService(context).getStatus(getAuthToken()).enqueue(new Callback<StatusResponseModel>() {
            @Override
            public void onResponse(Call<StatusResponseModel> call, Response<StatusResponseModel> response) {
                StatusResponseModel body = response.body();
                // A 401 is checked first because it may carry no body. A body status of 10 leads
                // to the device-changed sign-out, and only status 1 brings fresh state. Any other
                // status or a missing body leaves stored state untouched.
                if (response.code() == 401) {
                    AccountUtils.handleExpired(context);
                } else if (body != null && body.getStatus() == 10) {
                    AccountUtils.handleDeviceChanged(context);
                } else if (body != null && body.getStatus() == 1) {
                    ActivationPrefs.setActivated(body.getIsActivated());
                    ActivationPrefs.setExpired(body.getIsExpired());
                    ActivationPrefs.setVirtualNumber(body.getVirtualNumber());
                    // The values are stored first; handleExpired then sets the same expiry flag to
                    // 1 again.
                    if (body.getIsExpired() == 1) {
                        AccountUtils.handleExpired(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<StatusResponseModel> call, Throwable t) {
                // A network failure is only logged, and the stored activation state stays as it
                // was.
                AppUtils.logError("smartcall-x", "syncState: " + t);
            }
        });
    }
}
