/*
 * Caches the signed-in user's info from the user service and derives the name and id from it,
 * alongside a demo-account flag that callers set. getUser returns the cached user when present, or
 * else fetches it and caches it on success. getUserName and getUserId go through getUser, so all
 * three share one cache.
 */
package app.camera.manager;

import app.mobile.core.data.manager.contract.UserManager;
import app.mobile.core.data.model.user.UserInfo;
import app.api.user.UserService;

import io.reactivex.Single;

public class UserManagerImpl implements UserManager {

    /**
     * Written on a successful fetch or by cacheUser; destroy, refresh and reset leave it as is.
     */
    private UserInfo cachedUser;
    private final UserService userService;
    private boolean demoAccount;

    public UserManagerImpl(UserService userService) {
        this.userService = userService;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setDemoAccount(boolean demoAccount) {
        this.demoAccount = demoAccount;
    }

    @Override
    public Single<String> getUserName() {
        return getUser().map(UserInfo::getName);
    }

    @Override
    public Single<Integer> getUserId() {
        return getUser().map(UserInfo::getId);
    }

    @Override
    public Single<UserInfo> getUser() {
        // Read into a local once, so the null check and the returned value agree.
        UserInfo cached = cachedUser;
        if (cached != null) {
            return Single.just(cached);
        }
        // A failed fetch leaves the cache unset and passes the error to the subscriber.
        return userService.getUser()
                .map(userInfo -> {
                    cachedUser = userInfo;
                    return userInfo;
                });
    }

    @Override
    public boolean isDemoAccount() {
        return demoAccount;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void reset() {

    }

    /**
     * The signed-in user as last fetched; null before the first fetch.
     */
    public UserInfo getActiveAccount() {
        return cachedUser;
    }

    /**
     * Overwrites the cache without a request and returns the argument for chaining.
     */
    public UserInfo cacheUser(UserInfo userInfo) {
        cachedUser = userInfo;
        return userInfo;
    }
}
