package app.api.user;

import app.mobile.core.data.model.user.UserInfo;

import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.Retrofit;

public class UserServiceImpl implements UserService {

    private final UserService api;

    public UserServiceImpl(Retrofit retrofit) {
        api = retrofit.create(UserService.class);
    }

    @Override
    public Single<UserInfo> getUser() {
        return api.getUser();
    }

    @Override
    public Completable resetPassword(String email) {
        return api.resetPassword(email);
    }
}
