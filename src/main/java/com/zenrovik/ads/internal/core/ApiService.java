/*
 * Declares Retrofit endpoints relative to the base URL each service was built with. They cover ad
 * and tier queries, several kinds of report and a raw file download. GET methods send their
 * arguments as query parameters and form-encoded POST methods send them as form fields, which are
 * the two shapes CommonInterceptor can sign.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.EcpmData;
import com.zenrovik.ads.internal.model.ServerModel;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * ServerConverterFactory, set in getService, turns the ServerModel results into objects. The click
 * report uses GET, so its arguments are signed into the query string rather than a form.
 */
interface ApiService {
    // 获取广告数据
    @GET("reward_video/list")
    Call<ServerModel<ServerModel.Data<List<Campaign>>>> getRewardedVideoList(@Query("status") int status, @Query("country") String country, @Query("device_info") String deviceInfo, @Query("imei") String imei);

    // 获取分层
    @GET("reward_video/ecpm/list")
    Call<ServerModel<EcpmData>> getEcpmList(@Query("country") String country);

    // 上报展示
    @FormUrlEncoded
    @POST("reward_video/report/impression")
    Call<ServerModel<String>> reportImpression(@Field("country") String country, @Field("ecpm") String ecpm, @Field("is_normal") String isNormal, @Field("sub_task_id") String subTaskId, @Field("ua") String ua);

    // 上报点击
    @GET("app_store/jump")
    Call<ServerModel<String>> reportClick(@Query("country") String country, @Query("sub_task_id") String subTaskId);

    // 收集年龄
    @FormUrlEncoded
    @POST("reward_video/collect")
    Call<ServerModel<String>> reportAge(@Field("valid_age") String validAge);

    // 上报bidding
    @FormUrlEncoded
    @POST("reward_video/report/bid")
    Call<ServerModel<String>> reportBidding(@Field("ad_id") String adId, @Field("ecpm") String ecpm, @Field("bid_ecpm") String bidEcpm, @Field("network_id") String networkId, @Field("winner") String winner);

    // 埋点log
    @FormUrlEncoded
    @POST("log")
    Call<ServerModel<String>> log(@Field("country") String country, @Field("event") String event, @Field("msg1") String message1, @Field("msg2") String message2);

    /**
     * Streaming hands back the body without buffering it in memory. With the base from
     * getDownloadService, name is the last path segment of the file URL.
     */
    @GET("{name}")
    @Streaming
    Call<ResponseBody> download(@Path("name") String name);

    /**
     * Sent as form fields, so the dislike report is signed on the POST path.
     */
    @FormUrlEncoded
    @POST("reward_video/dislike")
    Call<ServerModel<String>> reportDislike(@Field("country") String country, @Field("installed") String installed, @Field("impression_to_max") String impressionToMax);
}
