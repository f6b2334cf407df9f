/*
 * Presenter contract for the home screen: attach a view, later detach it.
 */
package app.home.presenter;

import app.main.core.ui.home.view.HomeView;

public interface HomePresenter {

    void attachView(HomeView view);

    void detachView();
}
