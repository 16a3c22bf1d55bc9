package com.zenrovik.ads.internal.core;

import retrofit2.Call;

public class RetryCallback<T> extends SimpleCallback<T> {
    private int retry;

    public RetryCallback(int retry) {
        this.retry = retry;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        retry(call);
    }

    protected void retry(Call<T> call) {
        if (retry > 0) {
            retry -= 1;

            if (!call.isCanceled()) {
                call.clone().enqueue(this);
            }
        }
    }
}
