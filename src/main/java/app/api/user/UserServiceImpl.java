/*
 * Forwards every UserService call to a Retrofit proxy of the same interface, built once in the
 * constructor. Each method returns the proxy's Single or Completable without mapping results or
 * handling errors.
 */
package app.api.user;

import app.mobile.core.data.model.user.UserInfo;
import core.mobile.app.data.model.helpdesk.HelpdeskStatus;

import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.Retrofit;

public class UserServiceImpl implements UserService {

    /**
     * The generated client; all network work and parsing happen there.
     */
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

    @Override
    public Single<UserInfo> updateUser(String name, String phone, String company) {
        return api.updateUser(name, phone, company);
    }

    @Override
    public Single<UserInfo> changeEmail(String email) {
        return api.changeEmail(email);
    }

    @Override
    public Completable changePassword(String oldPassword, String newPassword) {
        return api.changePassword(oldPassword, newPassword);
    }

    @Override
    public Single<HelpdeskStatus> getHelpdeskStatus() {
        return api.getHelpdeskStatus();
    }

    @Override
    public Completable setHelpdeskEnabled(boolean enabled, String endTime) {
        // endTime is passed on as given, and the date format from the interface comment is not
        // checked here.
        return api.setHelpdeskEnabled(enabled, endTime);
    }
}
