/*
 * Serves a fixed array of walkthrough page fragments to a ViewPager by position, and gives the
 * colour of each page by position.
 */
package shared.mobile.app.feature.walkthrough.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norlenex.nubo.feature.walkthrough.page.WalkthroughPage;

public class WalkthroughPagerAdapter extends FragmentPagerAdapter {

    private final WalkthroughPage[] pages;

    public WalkthroughPagerAdapter(FragmentManager fragmentManager, WalkthroughPage[] pages) {
        // Only the page on screen is resumed; the other pages are held at the started state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    public int getPageColor(int position) {
        return pages[position].getColor();
    }
}
