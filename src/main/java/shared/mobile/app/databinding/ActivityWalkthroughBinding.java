/*
 * Binds the walkthrough layout's pager, next and skip buttons, and page indicator to public
 * fields, each looked up once by id under the given root.
 */
package shared.mobile.app.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.viewpager.widget.ViewPager;

import com.norlenex.nubo.R;

import shared.mobile.app.ui.widget.indicator.PageIndicatorView;

public class ActivityWalkthroughBinding extends HandWrittenBinding {

    public final ViewPager viewPager;
    public final Button nextButton;
    public final Button skipButton;
    public final PageIndicatorView pageIndicator;

    /**
     * An id missing from the inflated layout leaves its field null, and a view of another type
     * under that id fails with a ClassCastException.
     */
    public ActivityWalkthroughBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        viewPager = root.findViewById(R.id.view_pager);
        nextButton = root.findViewById(R.id.next_button);
        skipButton = root.findViewById(R.id.skip_button);
        pageIndicator = root.findViewById(R.id.page_indicator);
    }
}
