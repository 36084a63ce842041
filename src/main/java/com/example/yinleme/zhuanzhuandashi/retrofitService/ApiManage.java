/*
 * Builds one Retrofit ApiService on first use, with RxJava2 call adapters, Gson conversion and a
 * base URL read from a string resource.
 */
package com.example.yinleme.zhuanzhuandashi.retrofitService;

import com.blankj.utilcode.util.Utils;
import com.example.yinleme.zhuanzhuandashi.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManage {
    private static ApiService api;

    /**
     * 服务器地址取自设置 R.string.base_url
     */
    public static synchronized ApiService getApi() {
        // The method is synchronized, so concurrent first calls still build a single instance.
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(Utils.getApp().getString(R.string.base_url))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return api;
    }
}
