/*
 * Base screen for a multi-step setup flow, in which subclasses push each step into one container
 * with replaceFragment and add it to the back stack. A back stack listener and replaceFragment
 * both rebuild the shared toolbar (title, back button and cancel button) from the step shown. Back
 * drops the current step's subscriptions, then either pops a step or finishes, while cancel leaves
 * for the screen given by getScreenId. Subscriptions live in two groups: per-step ones cleared on
 * each back press, and lifetime ones cleared only on destroy.
 */
package com.norlenex.nubo.feature.setup;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.transition.Slide;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

import app.mobile.core.data.manager.contract.ZoneManager;
import app.common.core.databinding.ActivityWizardBinding;
import app.common.core.ui.setup.transition.SharedElementTransition;
import app.common.core.ui.setup.wizard.WizardStepFragment;
import shared.mobile.app.navigation.Navigator;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Hosts WizardStepFragment steps in container_wizard_fragment. The toolbar always reflects the
 * fragment on top.
 */
public abstract class WizardActivity extends BaseTrackedActionBarActivity {

	public static final String STEP_KEY = "WIZARD_STEP";
	private final CompositeDisposable lifetimeDisposables = new CompositeDisposable();
	/**
	 * Holds work tied to the step being left; it is cleared on every back press and in onDestroy.
	 */
	private final CompositeDisposable stepDisposables = new CompositeDisposable();
	public ActivityWizardBinding binding;
	public ZoneManager zoneManager;

	private void onBackClicked(View v) {
		onBackPressed();
	}

	private void onCancelClicked(View v) {
		// Cancel pops no steps; it leaves the wizard by starting the next screen.
		startNextScreen();
	}

	private void refreshCurrentFragment() {
		// Runs after every back stack change. If the container is empty, there is no step left to
		// show, so the activity finishes.
		WizardStepFragment currentFragment = (WizardStepFragment) getSupportFragmentManager().findFragmentById(R.id.container_wizard_fragment);
		if (currentFragment != null) {
			updateToolbar(currentFragment);
		} else {
			finish();
		}
	}

	private void updateFragmentToolbar(final WizardStepFragment newFragment) {
		// runOnUiThread runs the update immediately when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(
			() -> updateToolbar(newFragment)
		);
	}

	private void registerBackStackListener() {
		getSupportFragmentManager().addOnBackStackChangedListener(this::refreshCurrentFragment);
	}

	private void updateToolbar(WizardStepFragment fragment) {
		String title = fragment.getTitle();
		// A title resource, when set, takes precedence over the plain title.
		if (fragment.getTitleRes() != 0) {
			title = getString(fragment.getTitleRes());
		}
		applyToolbarState(title, fragment.isGoBackEnabled(), fragment.isCancelEnabled());
	}

	private void applyToolbarState(String title, boolean backEnabled, boolean cancelEnabled) {
		binding.titleText.setText(title);
		// Back is hidden with INVISIBLE, which keeps its space, while cancel uses GONE, which
		// gives its space up.
		binding.backButton.setVisibility(backEnabled ? View.VISIBLE : View.INVISIBLE);
		binding.cancelButton.setVisibility(cancelEnabled ? View.VISIBLE : View.GONE);
	}

	public void hideLoading() {
		binding.loadingImage.setVisibility(View.INVISIBLE);
		// The animation drawable is set again before being stopped, and the cast is guarded in
		// case the drawable is of another type.
		binding.loadingImage.setImageResource(R.drawable.loading_animation_white);
		try {
			AnimationDrawable loadingAnimation = (AnimationDrawable) binding.loadingImage.getDrawable();
			if (loadingAnimation != null) {
				loadingAnimation.stop();
			}
		} catch (ClassCastException ignored) {
		}
	}

	public void runFragmentAction() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container_wizard_fragment);
		if (currentFragment != null) {
			((WizardStepFragment) currentFragment).runAction();
		}
	}

	public abstract int getScreenId();

	public abstract boolean isBackNavigationLocked();

	public void replaceFragment(WizardStepFragment fragment) {
		// The toolbar switches to the incoming step before the transaction is committed.
		updateFragmentToolbar(fragment);
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container_wizard_fragment);
		// Transitions are set only on API 21+ and only when a step is already shown, so the very
		// first step appears without animation. The old step slides toward the start and the new
		// one enters from the end, with overlap turned off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentFragment != null) {
			currentFragment.setExitTransition(new Slide(Gravity.START));
			currentFragment.setAllowReturnTransitionOverlap(false);
			currentFragment.setAllowEnterTransitionOverlap(false);
			Slide slideIn = new Slide(Gravity.END);
			fragment.setSharedElementReturnTransition(new SharedElementTransition());
			fragment.setSharedElementEnterTransition(new SharedElementTransition());
			fragment.setEnterTransition(slideIn);
			fragment.setAllowEnterTransitionOverlap(false);
			fragment.setAllowReturnTransitionOverlap(false);
		}
		// Each step is tagged with its class's simple name and pushed onto the back stack, so Back
		// returns to the previous step.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_wizard_fragment, fragment, fragment.getClass().getSimpleName())
				.addToBackStack(fragment.getTag())
				.commit();
	}

	@Override
	public void onBackPressed() {
		clearStepDisposables();
		// Finishes instead of popping when there is no entry to pop or the subclass locks going
		// back; the step disposables were already cleared in either case.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0
				|| isBackNavigationLocked()) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = DataBindingUtil.setContentView(this, R.layout.activity_wizard);
		zoneManager = M2Application.getZoneManager();
		binding.backButton.setOnClickListener(this::onBackClicked);
		binding.cancelButton.setOnClickListener(this::onCancelClicked);
		// Registered once per activity, this keeps the toolbar in step with pops.
		registerBackStackListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lifetimeDisposables.clear();
		stepDisposables.clear();
	}

	public void addStepDisposable(Disposable disposable) {
		stepDisposables.add(disposable);
	}

	public void addLifetimeDisposable(Disposable disposable) {
		lifetimeDisposables.add(disposable);
	}

	public void clearStepDisposables() {
		stepDisposables.clear();
	}

	public void startNextScreen() {
		Navigator.INSTANCE.startScreen(getScreenId());
	}

	public void showLoading() {
		binding.loadingImage.setVisibility(View.VISIBLE);
		// The cast below relies on R.drawable.loading_animation_white being an AnimationDrawable.
		binding.loadingImage.setImageResource(R.drawable.loading_animation_white);
		((AnimationDrawable) binding.loadingImage.getDrawable()).start();
	}

	public WizardStepFragment getCurrentFragment() {
		return (WizardStepFragment) getSupportFragmentManager().findFragmentById(R.id.container_wizard_fragment);
	}
}
