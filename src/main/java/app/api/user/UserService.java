/*
 * Declares the account endpoints under users: reading and editing the current user's profile,
 * email and password, the password reset, and helpdesk access. Calls whose replies carry no data
 * return Completable.
 */
package app.api.user;

import app.mobile.core.data.model.user.UserInfo;
import core.mobile.app.data.model.helpdesk.HelpdeskStatus;

import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface UserService {

    @GET("users/me")
    Single<UserInfo> getUser();

    @FormUrlEncoded
    @POST("users/password/reset")
    Completable resetPassword(@Field("email") String email);

    /**
     * Retrofit leaves out a form field whose value is null, so a null argument drops that property
     * from the request.
     */
    @FormUrlEncoded
    @PUT("users/me")
    Single<UserInfo> updateUser(@Field("name") String name, @Field("phone") String phone, @Field("company") String company);

    @FormUrlEncoded
    @PUT("users/me/email")
    Single<UserInfo> changeEmail(@Field("email") String email);

    /**
     * Both passwords travel as form fields in the body of the PUT.
     */
    @FormUrlEncoded
    @PUT("users/me/password")
    Completable changePassword(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

    @GET("users/me/helpdesk")
    Single<HelpdeskStatus> getHelpdeskStatus();

    /**
     * endTime is "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; access ends then.
     */
    @FormUrlEncoded
    @PUT("users/me/helpdesk")
    Completable setHelpdeskEnabled(@Field("enabled") boolean enabled, @Field("endTime") String endTime);
}
