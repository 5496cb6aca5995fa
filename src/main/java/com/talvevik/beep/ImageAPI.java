/*
 * Retrofit interface posting raw JPEG bytes as the request body to the root path, decoding
 * ItemPhotoResp.
 */
package com.talvevik.beep;

import com.talvevik.beep.model.ItemPhotoResp;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ImageAPI {
	@Headers("Content-Type: image/jpeg")
	@POST("/")
	Call<ItemPhotoResp> upload(@Body RequestBody body);
}
