package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A callback for calls whose answer is not used: it only logs.
 */
public class SimpleCallback<T> implements Callback<T> {
    private static final String TAG = "SimpleCallback";

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        Log.d(TAG, String.format("response %d from url:%s", response.code(), call.request().url()));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.printStackTrace(t);
    }
}
