package shared.mobile.app.ui.widget.button;

import android.view.View;

public interface PurpleButtonView {

    View getView();

    void setLabel(String label);

    void setOnClickListener(View.OnClickListener listener);

    void click();

    void showProgress();

    /**
     * Back to the plain, clickable button; "enabled" is only its look (activated).
     */
    void reset(boolean enabled);

    void prepareExpand();
}
