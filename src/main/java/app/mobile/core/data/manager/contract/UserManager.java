/*
 * Contract for the signed-in user's details, loaded asynchronously as a Single, plus a
 * demo-account flag that is read and set synchronously.
 */
package app.mobile.core.data.manager.contract;

import app.mobile.core.data.model.user.UserInfo;

import io.reactivex.Single;

public interface UserManager {

    void destroy();

    void setDemoAccount(boolean demoAccount);

    Single<String> getUserName();

    Single<Integer> getUserId();

    Single<UserInfo> getUser();

    boolean isDemoAccount();

    void refresh();

    void reset();
}
