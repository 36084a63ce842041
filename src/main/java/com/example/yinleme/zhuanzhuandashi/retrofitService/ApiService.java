/*
 * Retrofit endpoint declarations, both returning RxJava Observables. createFileRecord1 is a
 * form-encoded POST that records a file operation and gets back a BaseSocketBean. downZiTi is a
 * GET that returns a font file as a raw ResponseBody, with fileName inserted into the fonts/ path.
 */
package com.example.yinleme.zhuanzhuandashi.retrofitService;

import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {
    // 记录文件操作
    @FormUrlEncoded
    @POST("api/createFileRecord")
    Observable<BaseSocketBean<Object>> createFileRecord1(@Field("token") String token, @Field("type") String type,
                                                        @Field("mode") String mode, @Field("name") String name,
                                                        @Field("size") int size, @Field("title") String title,
                                                        @Field("packageName") String packageName);

    // 下载字体文件
    @GET("fonts/{fileName}")
    Observable<ResponseBody> downZiTi(@Path("fileName") String fileName);
}
