package com.ralvadex.iotgroup.swithome.data.remote;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit both services are made from. The Raspberry service passes "" as its base URL:
 * its annotations carry whole URLs, so the account server's base serves it too.
 */
public class RetrofitClient {

    private static Retrofit retrofit = null;

    // Callbacks run on the main thread, where the screens touch their views
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posting to the main looper runs each callback after the work already queued there.
            handler.post(command);
        }
    };

    public static Retrofit getClient(String baseUrl) {
        // Built once: the first caller's base URL wins, and later callers get this same instance
        // whatever they pass.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl.isEmpty() ? ApiUtils.BASE_URL : baseUrl)
                    .callbackExecutor(MAIN_THREAD)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
