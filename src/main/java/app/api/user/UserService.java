package app.api.user;

import app.mobile.core.data.model.user.UserInfo;

import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface UserService {

    @GET("users/me")
    Single<UserInfo> getUser();

    @FormUrlEncoded
    @POST("users/password/reset")
    Completable resetPassword(@Field("email") String email);
}
