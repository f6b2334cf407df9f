/*
 * Runs a paged walkthrough whose pages WalkthroughPageFactory builds from the loaded
 * WalkthroughContent. setUpPager installs the adapter and the page transformer, then either
 * attaches the page indicator or sets the single-page button state. It then adds a listener that
 * blends the background between page colours while scrolling and updates the buttons when a page
 * is selected. Next moves one page forward, or leaves through finishWalkthrough on the last page;
 * Skip calls finishWalkthrough directly.
 */
package com.norlenex.nubo.feature.walkthrough;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.ViewPager;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;
import com.norlenex.nubo.feature.walkthrough.page.WalkthroughPage;

import shared.mobile.app.databinding.ActivityWalkthroughBinding;
import shared.mobile.app.feature.walkthrough.adapter.WalkthroughPagerAdapter;
import shared.mobile.app.feature.walkthrough.content.WalkthroughContent;
import shared.mobile.app.feature.walkthrough.factory.WalkthroughPageFactory;
import shared.mobile.app.feature.walkthrough.transformer.WalkthroughPageTransformer;
import shared.mobile.app.navigation.Navigator;
import app.device.ColorResolver;

public class WalkthroughActivity extends BaseTrackedActionBarActivity {

    private ActivityWalkthroughBinding binding;
    /**
     * Set in setUpPager. The scroll listener and the button handlers read its page count and
     * colours.
     */
    private WalkthroughPagerAdapter pagerAdapter;

    private void onSkipClicked(View view) {
        finishWalkthrough();
    }

    private void onNextClicked(View view) {
        goToNextPage();
    }

    private void goToNextPage() {
        int currentPos = binding.viewPager.getCurrentItem();
        // advance unless this is already the last page
        if (currentPos < pagerAdapter.getCount() - 1) {
            binding.viewPager.setCurrentItem(currentPos + 1);
        } else {
            finishWalkthrough();
        }

    }

    private void finishWalkthrough() {
        //dismiss the walkthrough screen by going to the next screen
        Navigator.INSTANCE.startScreen(8);
    }

    /*
     * Animate page colors with smooth transitions
     */
    private void setUpPageColorTransitions() {
        // A single evaluator is shared by every scroll callback.
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

        binding.viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int pos, float offset, int offsetPx) {
                        // For example, scrolling from page 0 with an offset of 0.25 gives a colour
                        // a quarter of the way from page 0's colour to page 1's.
                        if (pos < pagerAdapter.getCount() - 1) {
                            int currColor = ColorResolver.getColor(pagerAdapter.getPageColor(pos));
                            int nextColor = ColorResolver.getColor(pagerAdapter.getPageColor(pos + 1));

                            binding.viewPager.setBackgroundColor((int) argbEvaluator.evaluate(offset, currColor, nextColor));
                        } else {
                            // Do not attempt to compute the next color if we are on the last page

                            binding.viewPager.setBackgroundColor(ColorResolver.getColor(pagerAdapter.getPageColor(pos)));
                        }
                    }

                    @Override
                    public void onPageSelected(int pos) {
                        updateNavigationButtons(pos);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                }
        );
    }

    private void updateNavigationButtons(int position) {
        // INVISIBLE keeps the skip button's space, so the buttons do not shift when the last page
        // is reached.
        if (position == pagerAdapter.getCount() - 1) {
            binding.nextButton.setText(R.string.Continue);
            binding.skipButton.setVisibility(View.INVISIBLE);
        } else {
            binding.nextButton.setText(R.string.Next);
            binding.skipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Intent that starts this screen; it carries no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, WalkthroughActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_walkthrough);

        setUpPager();
        setUpClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void setUpClickListeners() {
        binding.skipButton.setOnClickListener(this::onSkipClicked);
        binding.nextButton.setOnClickListener(this::onNextClicked);
    }

    private void setUpPager() {
        WalkthroughPage[] pages = WalkthroughPageFactory.create(
                WalkthroughContent.load()
        );
        pagerAdapter = new WalkthroughPagerAdapter(
                getSupportFragmentManager(),
                pages
        );

        binding.viewPager.setAdapter(pagerAdapter);
        binding.viewPager.setPageTransformer(false, new WalkthroughPageTransformer());

        // With a single page (or none), no indicator is attached and no page change will call
        // updateNavigationButtons, so the last-page button state is set here instead.
        if (pages.length > 1) {
            binding.pageIndicator.setViewPager(binding.viewPager);
        } else {
            binding.nextButton.setText(R.string.Continue);
            binding.skipButton.setVisibility(View.INVISIBLE);
        }

        // Added after the adapter is set, because its callbacks read pagerAdapter.
        setUpPageColorTransitions();
    }
}
