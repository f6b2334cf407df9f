/*
 * Runs a step-by-step wizard that adds a cloud camera. It starts from supported-model lists passed
 * in the intent, shows a mode selection, then follows one path: instructions, network search,
 * setup options, address, camera name; or add by MAC: instructions, name, MAC input; or a models
 * list, plug-and-play, doorbell or zone settings screens. Each step is a fragment whose result
 * streams are subscribed here and lead to the next show method. Step codes saved in the bundle let
 * restoreStep rebuild the step after recreation. Adding wraps CameraWizard callbacks in
 * Completables, choosing a zone when none was given, then shows a camera-added step.
 */
package com.norlenex.nubo.feature.setup.cloud_camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import androidx.annotation.NonNull;

import com.cameramanager.mobile_sdk.camera_core.data.Address;
import com.cameramanager.mobile_sdk.camera_core.data.Device;
import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.SupportedWizardModel;
import com.norlenex.nubo.data.model.zone.Zone;
import com.norlenex.nubo.feature.setup.WizardActivity;
import com.norlenex.nubo.feature.setup.cloud_camera.supported_models.DisplayCameraModel;
import com.norlenex.nubo.feature.setup.doorbell.DoorbellWizardActivity;

import sdk.camera.impl.common.error.MobileSdkErrorFactory;
import sdk.camera.impl.sniffer.CameraSnifferImpl;
import app.camera.wizard.CameraWizard;
import app.camera.wizard.CameraWizardListener;
import app.log.Logger;
import app.mobile.core.data.manager.contract.CameraInfoRepository;
import app.mobile.core.data.session.StreamStateHolder;
import shared.mobile.app.navigation.Navigator;
import shared.mobile.app.session.authentication.AccessTokenAuthenticationTask;
import app.mobile.core.ui.setup.wizard.AddressFragment;
import app.mobile.core.ui.setup.wizard.CameraAddedFragment;
import app.mobile.core.ui.setup.wizard.CameraNameFragment;
import app.mobile.core.ui.setup.wizard.ErrorFragment;
import app.mobile.core.ui.setup.wizard.MacInputFragment;
import app.mobile.core.ui.setup.wizard.ModeSelectionFragment;
import app.mobile.core.ui.setup.wizard.SetupOptionsFragment;
import app.mobile.core.ui.setup.wizard.UserStepsFragment;
import app.common.core.ui.setup.wizard.WizardStepFragment;
import app.mobile.core.ui.setup.wizard.models.ModelsFragment;
import app.mobile.core.ui.setup.wizard.models.PlugAndPlayFragment;
import sdk.camera.impl.sniffer.SnifferCallback;
import app.mobile.core.ui.setup.wizard.search.CameraSearchFragment;
import app.mobile.core.ui.zone.settings.ZoneSettingsAction;
import app.mobile.core.util.DeviceErrorMessages;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WizardCameraActivity extends WizardActivity {

    private static final String TAG = "WizardCameraActivity";

    /**
     * Type strings matched in loadSupportedModels: details of this type are stored under mode key
     * 1, and those of PLUG_AND_PLAY_BRAND under key 0.
     */
    public static final String BRAND_NAME = "Nubo";
    public static final String PLUG_AND_PLAY_BRAND = "PlugNPlay";

    /**
     * Intent extra key holding the ArrayList of SupportedWizardModel that createIntent writes and
     * restoreStep reads on a fresh start.
     */
    private static final String EXTRA_SUPPORTED_MODELS = "SUPPORTED_WIZARD_MODELS";

    /**
     * Mode key to model details, filled only with keys 0 and 1. SparseArray keeps keys in
     * ascending order, so displaySupportedModels builds the mode list ascending. The models steps
     * always read key 0.
     */
    private SparseArray<List<SupportedWizardModel.Detail>> supportedModels = new SparseArray<>();


    /**
     * Zone to add the camera into; -1 means none was given. It is overwritten with the zone
     * actually used, and startNextScreen then opens that zone.
     */
    private long selectedZoneId;
    /**
     * Becomes true when the camera-added step is shown and is never reset, so back navigation
     * stays locked from then on.
     */
    private boolean cameraAdded;

    /**
     * Error last passed to showErrorStep; saved in the bundle so step code 100 can show the same
     * error after recreation.
     */
    private MobileSdkError lastError;

    /**
     * Turns model ids into display type names for the models step.
     */
    private CameraInfoRepository cameraModelRepository;

    /**
     * Step code for restoreStep: -1 means no step yet and starts from the intent's models, 7 is
     * camera added, 100 is the error step; other codes come from the step fragments.
     */
    private int currentStep = -1;

    /**
     * False only while an add by MAC runs; onBackPressed then ignores back presses.
     */
    private boolean inputEnabled = true;

    /**
     * Set when the activity is recreated, until the first restoreStep: a step fragment the fragment
     * manager restored is reused, and subscribed once in this new activity.
     */
    private boolean subscribeRestored;

    /**
     * Screen 1 when the account has at least one zone, otherwise 2; startNextScreen opens a zone
     * screen only for 1.
     */
    @Override
    public int getScreenId() {
        return M2Application.getAccount().getZoneCount() > 0 ? 1 : 2;
    }

    /**
     * Once the camera-added step is shown, the user cannot navigate back into the wizard.
     */
    @Override
    public boolean isBackNavigationLocked() {
        return cameraAdded;
    }

    /**
     * Reads the zone from the intent, -1 when absent, and the saved step and error when recreated;
     * no fragment is shown here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selectedZoneId = getIntent().getLongExtra("ZONE_ID", -1L);

        cameraModelRepository = M2Application.getComponent().getCameraInfoRepository();

        // Only the saved code (and the error an error step shows) is read here; the matching
        // fragment is shown later, from onStart.
        currentStep = savedInstanceState != null ? savedInstanceState.getInt(STEP_KEY, -1) : -1;
        // The bundle holds null when no error was shown, so lastError is null in that case.
        lastError = savedInstanceState != null ? (MobileSdkError) savedInstanceState.getSerializable("WIZARD_ERROR") : null;
        subscribeRestored = savedInstanceState != null;

        Logger.debug(TAG, "onCreate()::" + currentStep);
    }

    /**
     * Recomputes the code from the fragment on screen rather than trusting currentStep, so a name
     * step in the middle of an add is saved as 6 and restored with its progress shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.currentStep = currentStepCode();
        Logger.debug(TAG, "onSaveInstanceState()::" + currentStep);
        outState.putInt(STEP_KEY, currentStep);
        outState.putSerializable("WIZARD_ERROR", lastError);
        super.onSaveInstanceState(outState);
    }

    /**
     * Android calls this after onStart, which already ran restoreStep with the same code and
     * cleared subscribeRestored. Most show methods then find their fragment in place and add
     * nothing.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        currentStep = savedInstanceState.getInt(STEP_KEY, -1);
        Logger.debug(TAG, "onRestoreInstanceState()::" + currentStep);
        restoreStep(currentStep);
    }

    /**
     * Mode selection is the first step, so back there closes the wizard instead of popping a
     * fragment. While input is disabled, back does nothing at all.
     */
    @Override
    public void onBackPressed() {
        if (!this.inputEnabled) return;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container_wizard_fragment);
        if (currentFragment instanceof ModeSelectionFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * parseActivityResult gives null for results that are not barcode scans, which go to the base
     * class. A scan result reaches only a MAC input step on screen; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {
            Fragment targetFragment = getSupportFragmentManager().findFragmentById(R.id.container_wizard_fragment);
            if (targetFragment instanceof MacInputFragment) {
                ((MacInputFragment) targetFragment).setMacAddress(intentResult.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the step for currentStep on every start; with -1 this loads the supported models from
     * the intent and shows mode selection.
     */
    @Override
    public void onStart() {
        super.onStart();
        restoreStep(currentStep);
    }

    /**
     * With screen 1 the zone screen for selectedZoneId is opened; otherwise the base class
     * decides.
     */
    @Override
    public void startNextScreen() {
        if (getScreenId() == 1) {
            // first() takes a single zone list and uses an empty list if the source completes
            // without one. selectedZoneId is the zone the camera went into, also when none was
            // chosen; if no zone has it, no screen is opened.
            addLifetimeDisposable(zoneManager.observeZones().first(Collections.<Zone>emptyList()).subscribe(new Consumer<List<Zone>>() {
                @Override
                public void accept(List<Zone> zones) throws Exception {
                    openMatchingZone(zones, selectedZoneId);
                }
            }));
        } else {
            super.startNextScreen();
        }
    }

    /**
     * Opens the screen of the first zone whose id equals selectedZoneId; with no match, including
     * -1, nothing is opened.
     */
    public static void openMatchingZone(List<Zone> zones, long selectedZoneId) {
        for (Zone zone : zones) {
            if (zone.getId() == selectedZoneId) {
                openZoneScreen(selectedZoneId, zone.getName());
                break;
            }
        }
    }

    /**
     * Starts navigator screen 1 with the zone id and name as extras.
     */
    private static void openZoneScreen(long zoneId, String zoneName) {
        Bundle extras = new Bundle();
        extras.putLong("ZONE_ID", zoneId);
        extras.putString("ZONE_NAME", zoneName);
        Navigator.INSTANCE.startScreen(1, extras);
    }

    /**
     * The list is copied into an ArrayList because putParcelableArrayListExtra requires one. Pass
     * -1 as selectedZoneID for no zone.
     */
    public static Intent createIntent(Context context, List<SupportedWizardModel> supportedWizardModels, long selectedZoneID) {
        Intent intent = new Intent(context, WizardCameraActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_SUPPORTED_MODELS, new ArrayList<>(supportedWizardModels));
        intent.putExtra("ZONE_ID", selectedZoneID);
        return intent;
    }

    /**
     * Types other than the two brand strings are ignored, and a repeated type overwrites the
     * earlier details. Example: types PlugNPlay and Nubo give keys 0 and 1, so mode selection
     * receives [0, 1].
     */
    private void loadSupportedModels(List<SupportedWizardModel> supportedWizardModels) {
        for (SupportedWizardModel supportedWizardModel : supportedWizardModels) {
            switch (supportedWizardModel.getType()) {
                case BRAND_NAME:
                    supportedModels.put(1, supportedWizardModel.getDetails());
                    break;
                case PLUG_AND_PLAY_BRAND:
                    supportedModels.put(0, supportedWizardModel.getDetails());
                    break;
            }
        }

        displaySupportedModels();
    }

    /**
     * With no matching model types only an error is logged: loading is hidden but no step appears.
     */
    private void displaySupportedModels() {
        hideLoading();

        if (supportedModels.size() == 0) {
            Logger.error(TAG, "displaySupportedModels()::No supported models");
        } else {
            ArrayList<Integer> modes = new ArrayList<>();
            for (int index = 0; index < supportedModels.size(); index++) {
                modes.add(supportedModels.keyAt(index));
            }

            showModeSelectionStep(modes);
        }
    }

    /**
     * A new fragment is always created; its results stay subscribed for the activity's lifetime.
     */
    private void showModeSelectionStep(ArrayList<Integer> availableMode) {
        ModeSelectionFragment fragment = ModeSelectionFragment.newInstance(availableMode);
        addLifetimeDisposable(fragment.getResults().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                onModeSelected(integer);
            }
        }));

        replaceFragment(fragment);
    }

    /**
     * Codes from mode selection: 0 instructions then search, 1 zone settings action, 3 models list
     * under key 0, 4 doorbell wizard, 5 add by MAC, 6 plug-and-play. Code 2 has no action and any
     * other code is only logged.
     */
    private void onModeSelected(Integer mode) throws Exception {
        switch (mode) {
            case 0:
                this.showUserSteps();
                break;
            case 1:
                new ZoneSettingsAction(selectedZoneId, -1L, false).start(this);
                break;
            case 2:
                break;
            case 3:
                this.showModelsStep(supportedModels.get(0));
                break;
            case 4:
                startActivity(DoorbellWizardActivity.createIntent(this, selectedZoneId));
                // Slides the doorbell wizard in from the right as this screen moves left.
                overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
                break;
            case 5:
                this.showAddByMacStep();
                break;
            case 6:
                this.showPlugAndPlayStep();
                break;
            default:
                Logger.error(TAG, "Unsupported mode: " + mode);
                break;
        }
    }

    /**
     * A new fragment is made and subscribed when another step is on screen. A UserStepsFragment
     * restored into this new activity is reused and subscribed once. One already shown and
     * subscribed here is left alone, so results are not delivered twice.
     */
    private void showUserSteps() {
        Log.i(TAG, "step::showUserStepsFragment()");

        WizardStepFragment currentStepFragment = getCurrentFragment();
        if (!(currentStepFragment instanceof UserStepsFragment) || subscribeRestored) {
            UserStepsFragment fragment = currentStepFragment instanceof UserStepsFragment ? (UserStepsFragment) currentStepFragment : new UserStepsFragment();
            addLifetimeDisposable(fragment.getResults().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    onUserStepsDone(integer);
                }
            }));
            if (fragment != currentStepFragment) {
                replaceFragment(fragment);
            }
        }
    }

    /**
     * The emitted value is ignored; finishing the instructions always leads to the camera search.
     */
    private void onUserStepsDone(int nextStep) throws Exception {
        this.showCameraSearchStep();
    }

    private void showCameraSearchStep() {
        WizardStepFragment currentStepFragment = this.getCurrentFragment();
        boolean restore = currentStepFragment instanceof CameraSearchFragment;
        final CameraSearchFragment cameraSearchFragment = restore ? (CameraSearchFragment) currentStepFragment : new CameraSearchFragment();
        // An existing search fragment is reused and only resumed. Subscriptions are made only for
        // a new fragment, or for one the fragment manager restored into this new activity (no
        // stepEvents yet), so device and next-step events are not delivered twice.
        if (restore) {
            ((CameraSearchFragment) currentStepFragment).onResume();
        }
        // stepEvents is not saved, so it is null in a recreated activity until a search fragment
        // is subscribed; a reused fragment with stepEvents set is only resumed.
        if (!restore || stepEvents == null) {
            addLifetimeDisposable(cameraSearchFragment.getDeviceFound().subscribe(new Consumer<Device>() {
                @Override
                public void accept(Device device) throws Exception {
                    onDeviceFound(device);
                }
            }));
            addLifetimeDisposable(cameraSearchFragment.getNextStep().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    onSearchNext(integer);
                }
            }));

            // The search reports a header mode that updateHeaderIcon turns into loading, a refresh
            // button or a hidden icon.
            addLifetimeDisposable(cameraSearchFragment.getHeaderIconMode().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer icon) throws Exception {
                    WizardCameraActivity.this.updateHeaderIcon(icon);
                }
            }));
            this.stepEvents = cameraSearchFragment.getRefreshSubject(); //Save the subject to reuse it in refresh click

            if (!restore) {
                replaceFragment(cameraSearchFragment);
            }
        }
    }

    /**
     * The emitted value is ignored; the search always leads to setup options.
     */
    private void onSearchNext(Integer nextStep) throws Exception {
        showSetupOptionsStep();
    }

    /**
     * Uses the same reuse rule as showUserSteps: subscribe a new or restored fragment once, skip
     * one already shown here.
     */
    private void showSetupOptionsStep() {

        WizardStepFragment currentFragment = this.getCurrentFragment();
        if (!(currentFragment instanceof SetupOptionsFragment) || subscribeRestored) {
            SetupOptionsFragment setupFragment = currentFragment instanceof SetupOptionsFragment ? (SetupOptionsFragment) currentFragment : new SetupOptionsFragment();
            addLifetimeDisposable(setupFragment.getResults().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    onSetupOptionChosen(integer);
                }
            }));

            if (setupFragment != currentFragment) {
                replaceFragment(setupFragment);
            }
        }
    }

    /**
     * Option 0 acts like the back button, option 1 goes to manual address entry, and any other
     * value does nothing.
     */
    private void onSetupOptionChosen(Integer integer) throws Exception {
        int stepCode = integer.intValue();
        switch (stepCode) {
            case 0:
                this.onBackPressed();
                break;

            case 1:
                this.showAddressStep();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the list only when a models step is not already shown. Nothing is subscribed, so a
     * restored fragment needs no extra work.
     */
    private void showModelsStep(List<SupportedWizardModel.Detail> detail) {

        WizardStepFragment currentStepFragment = getCurrentFragment();
        if (!(currentStepFragment instanceof ModelsFragment)) {
            final ModelsFragment modelsFragment = ModelsFragment.newInstance(buildDisplayModels(detail));
            replaceFragment(modelsFragment);
        }
    }

    /**
     * One display entry per detail, carrying its title and the repository's type name for each
     * model id, in id order. Example: a detail with three model ids gives one entry with three
     * names.
     */
    @NonNull
    private ArrayList<DisplayCameraModel> buildDisplayModels(List<SupportedWizardModel.Detail> detail) {

        ArrayList<DisplayCameraModel> models = new ArrayList<>();
        for (SupportedWizardModel.Detail subDetail : detail) {
            List<String> displayNames = new ArrayList<>();
            for (int modelId : subDetail.getModelIds()) {
                displayNames.add(cameraModelRepository.getTypeName(modelId));
            }

            models.add(new DisplayCameraModel(subDetail.getTitle(), displayNames));
        }

        return models;
    }

    /**
     * First of the add-by-MAC inputs: the name is kept in pendingCameraName before the MAC is
     * asked for.
     */
    private void showMacCameraNameStep() {
        Log.i(TAG, "step::showMacCameraNameFragment()");
        WizardStepFragment currentFragment = this.getCurrentFragment();
        if (!(currentFragment instanceof CameraNameFragment)) {
            CameraNameFragment cameraNameFragment = new CameraNameFragment();

            addLifetimeDisposable(cameraNameFragment.getResults().subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    onMacCameraNameSubmitted(s);
                }
            }));

            replaceFragment(cameraNameFragment);
        }
    }

    /**
     * The name is only stored here; the add starts after the MAC address arrives.
     */
    private void onMacCameraNameSubmitted(String cameraName) throws Exception {
        pendingCameraName = cameraName;
        showMacInputStep();
    }

    /**
     * Held in memory only and not written to the bundle.
     */
    private String pendingCameraName;

    /**
     * A new MAC input fragment is always shown. Its result comes through a listener rather than a
     * stream, and scanned codes reach it through onActivityResult.
     */
    private void showMacInputStep() {
        Log.i(TAG, "step::showMacInputFragment()");
        MacInputFragment macInputFragment = MacInputFragment.newInstance();
        macInputFragment.setOnMacSubmittedListener(address -> onMacAddressSubmitted(address));
        replaceFragment(macInputFragment);
    }

    /**
     * Shows plug-and-play unless it is already on screen; it has no results to subscribe.
     */
    private void showPlugAndPlayStep() {

        WizardStepFragment currentStepFragment = getCurrentFragment();
        if (!(currentStepFragment instanceof PlugAndPlayFragment)) {
            replaceFragment(new PlugAndPlayFragment());
        }
    }

    /**
     * Same reuse rule as showUserSteps, but a new fragment carries the add-by-MAC instruction text
     * as an argument, which restoreStep uses to tell the two apart.
     */
    private void showAddByMacStep() {
        Log.i(TAG, "step::showAddByMacStepFragment()");

        WizardStepFragment currentStepFragment = getCurrentFragment();
        if (!(currentStepFragment instanceof UserStepsFragment) || subscribeRestored) {
            UserStepsFragment userStepsFragment = currentStepFragment instanceof UserStepsFragment ? (UserStepsFragment) currentStepFragment : UserStepsFragment.newInstance(getString(R.string.AddByMacInstructions));
            addLifetimeDisposable(userStepsFragment.getResults().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    onAddByMacInstructionsDone(integer);
                }
            }));
            if (userStepsFragment != currentStepFragment) {
                replaceFragment(userStepsFragment);
            }
        }
    }

    /**
     * The emitted value is ignored; the instructions always lead to the name step.
     */
    private void onAddByMacInstructionsDone(Integer integer) throws Exception {
        showMacCameraNameStep();
    }

    /**
     * A submitted address starts discovery at that host, and a models request opens the models
     * list.
     */
    private void showAddressStep() {

        WizardStepFragment currentFragment = this.getCurrentFragment();
        if (!(currentFragment instanceof AddressFragment)) {
            AddressFragment addressFragment = new AddressFragment();

            addLifetimeDisposable(addressFragment.getAddressSubmitted().subscribe(new Consumer<Address>() {
                @Override
                public void accept(Address address) throws Exception {
                    WizardCameraActivity.this.discoverCameraAtAddress(address);
                }
            }));
            addLifetimeDisposable(addressFragment.getModelsRequested().subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean success) throws Exception {
                    onAddressConfirmed(success);
                }
            }));

            replaceFragment(addressFragment);
        }
    }

    /**
     * Discovery is tied to the step, and its result is moved to the main thread before the name or
     * error step is shown.
     */
    private void discoverCameraAtAddress(final Address address) {
        addStepDisposable(Single.create(new SingleOnSubscribe<Device>() {
            @Override
            public void subscribe(SingleEmitter<Device> emitter) throws Exception {
                discoverCamera(address, emitter);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Device>() {
            @Override
            public void accept(Device device) throws Exception {
                onCameraDiscovered(address, device);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onDiscoveryError(throwable);
            }
        }));
    }

    /**
     * Probes the address's host. The callback emits the first detected device or the error,
     * skipping emission once the step's subscription has been disposed.
     */
    private void discoverCamera(final Address address, final SingleEmitter<Device> emitter) throws Exception {
        SnifferCallback discoveryCallback = new SnifferCallback() {
            @Override
            public void onDeviceDetected(Device device) {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(device);
                }
            }

            @Override
            public void onError(MobileSdkError error) {
                if (!emitter.isDisposed()) {
                    emitter.onError(error);
                }
            }
        };

        // The sniffer talks to the app's base URL plus the REST path, with its own new stream
        // state holder.
        CameraSnifferImpl cameraSniffer = new CameraSnifferImpl(getApplicationContext(), discoveryCallback, M2Application.getBaseUrl() + "/rest/v2.2/");
        cameraSniffer.setStateHolder(new StreamStateHolder());
        cameraSniffer.probeAddress(address.getHost());
    }

    /**
     * The address label fills the device's model label only when the device has none. Example: an
     * empty model label and address label "Garage" give the device label "Garage"; a device label
     * that is already set is kept.
     */
    private void onCameraDiscovered(final Address address, Device device) throws Exception {
        currentDevice = device;
        if (TextUtils.isEmpty(this.currentDevice.getModelInfo().getLabel()) && !TextUtils.isEmpty(address.getLabel())) {
            this.currentDevice.getModelInfo().setLabel(address.getLabel());
        }

        showCameraNameStep(false);
    }

    /**
     * Discovery errors are cast to MobileSdkError so showErrorStep can choose the message.
     */
    private void onDiscoveryError(Throwable error) throws Exception {
        showErrorStep((MobileSdkError) error);
    }

    /**
     * Reuses a name fragment already on screen without subscribing it again. True comes from
     * restoring step 6, an add in progress, and puts the fragment back into its adding-progress
     * view.
     */
    private void showCameraNameStep(boolean invalidPassword) {
        WizardStepFragment currentStepFragment = this.getCurrentFragment();
        CameraNameFragment cameraNameFragment;
        final boolean exists = currentStepFragment instanceof CameraNameFragment;
        if (exists) {
            cameraNameFragment = (CameraNameFragment) currentStepFragment;
        } else {
            cameraNameFragment = new CameraNameFragment();
        }

        if (invalidPassword) {
            cameraNameFragment.showAddingProgress();
        }

        if (!exists) {
            addLifetimeDisposable(cameraNameFragment.getResults().subscribe(new Consumer<String>() {
                @Override
                public void accept(String name) throws Exception {
                    onCameraNameSubmitted(name);
                }
            }));
        }

        if (!exists) {
            this.replaceFragment(cameraNameFragment);
        }
    }

    /**
     * Adds currentDevice, which onDeviceFound or onCameraDiscovered set before the name step
     * appeared.
     */
    private void onCameraNameSubmitted(final String cameraName) throws Exception {
        addCameraInBackground(currentDevice, cameraName);
    }

    /**
     * The flag is ignored; the models list always uses the key 0 details.
     */
    private void onAddressConfirmed(Boolean success) throws Exception {
        showModelsStep(supportedModels.get(0));
    }

    /**
     * Maps a saved code back to its show method. Clearing subscribeRestored at the end means only
     * the first call after recreation subscribes reused fragments; later calls find them and skip.
     */
    private void restoreStep(int initialStep) {
        Logger.info(TAG, "restoreFragment()::" + initialStep);
        switch (initialStep) {
            case -1:
                List<SupportedWizardModel> list = getIntent().getParcelableArrayListExtra(EXTRA_SUPPORTED_MODELS);
                if (list != null && !list.isEmpty())
                    this.loadSupportedModels(list); //Moves to next step if no previous state is available
                break;
            case 0:
                // The add-by-MAC instructions are user steps too, the only ones with their own text.
                if (getCurrentFragment() != null && getCurrentFragment().getArguments() != null) {
                    this.showAddByMacStep();
                } else {
                    this.showUserSteps();
                }
                break;
            case 1:
                this.showCameraSearchStep();
                break;
            case 2:
                this.showSetupOptionsStep();
                break;
            case 3:
                this.showAddressStep();
                break;
            case 4:
                this.showModelsStep(supportedModels.get(0));
                break;
            case 5:
                this.showCameraNameStep(false);
                break;
            case 6:
                this.showCameraNameStep(true);
                break;
            // runOnUiThread runs the action at once when called on the main thread, as it is from
            // onStart.
            case 7:
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCameraAddedStep();
                    }
                });
                break;
            // Shows the error saved in the bundle, which is null if none was saved.
            case 100:
                this.showErrorStep(lastError);
                break;
            default:
                break;
        }
        subscribeRestored = false;
    }

    /**
     * Reads the fragment on screen: -1 with none, 6 for a name step during an add, otherwise the
     * fragment's own code.
     */
    private int currentStepCode() {
        WizardStepFragment currentFragment = this.getCurrentFragment();
        int stepCode = -1;
        if (currentFragment == null) {
            stepCode = -1;
        } else if (currentFragment instanceof CameraNameFragment && addingCamera) {
            stepCode = 6;
        } else {
            stepCode = currentFragment.getStepCode();
        }

        return stepCode;
    }

    /**
     * Created anew for each add request and reused when a zone is chosen later in the same
     * request.
     */
    private CameraWizard cameraClient;

    /**
     * Pushes refresh requests to the camera search step
     */
    private Subject<Integer> stepEvents;
    /**
     * Device chosen by the search or by address discovery; read when a name is submitted.
     */
    private Device currentDevice;
    /**
     * True from the start of an add until it finishes or fails; it makes currentStepCode report 6.
     */
    private boolean addingCamera;

    /**
     * Completable.create calls requestAddCamera on the subscribing thread, and observeOn moves the
     * result to the io scheduler. finishAddingCamera and onAddCameraError therefore run off the
     * main thread and post their UI work.
     */
    private void addCameraInBackground(final Device camera, final String name) {
        addingCamera = true;

        addStepDisposable(Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                requestAddCamera(camera, name, emitter);
            }
        }).observeOn(Schedulers.io()).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                WizardCameraActivity.this.finishAddingCamera();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                WizardCameraActivity.this.onAddCameraError(throwable);
            }
        }));
    }

    private void addCameraInZone(final Device camera, final String name, Long zoneId) throws Exception {
        // Kept so that startNextScreen opens the zone the camera went into.
        selectedZoneId = zoneId;
        cameraClient.addCamera(camera, name, zoneId);
    }

    /**
     * Uses the first zone in the list. With no zones it creates the default zone and adds the
     * camera into its id; a failure there shows a generic error.
     */
    private void addCameraToZones(final Device camera, final String name, List<Zone> zones) throws Exception {
        if (zones.size() > 0) {
            selectedZoneId = zones.get(0).getId();
            cameraClient.addCamera(camera, name, zones.get(0).getId());
        } else {
            addStepDisposable(zoneManager.createDefaultZone().subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long zoneId) throws Exception {
                    addCameraInZone(camera, name, zoneId);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    onAddZoneError(throwable);
                }
            }));
        }
    }

    /**
     * Touches and back are blocked before the request starts and released on success or failure.
     */
    private void addCameraByMacInBackground(final String macAddress, final String name) {
        addingCamera = true;

        postInputEnabled(false);
        addStepDisposable(Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                requestAddMacCamera(macAddress, name, emitter);
            }
        }).observeOn(Schedulers.io()).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                WizardCameraActivity.this.finishAddingCamera();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                WizardCameraActivity.this.onAddByMacError(throwable);
            }
        }));
    }

    /**
     * The listener completes the emitter when the camera is added or fails it with the SDK error.
     * With a known zone the camera is added at once; with -1 a zone is looked up first.
     */
    private void requestAddCamera(final Device camera, final String name, final CompletableEmitter emitter) throws Exception {
        CameraWizardListener callback = new CameraWizardListener() {
            @Override
            public void onError(Device device, MobileSdkError error) {
                if (!emitter.isDisposed()) {
                    emitter.onError(error);
                } else {
                    Logger.warn(TAG, "onError()::Disposed");
                }

            }

            @Override
            public void onCameraAdded(long cameraId) {
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                } else {
                    Logger.warn(TAG, "addCamera()::Disposed");
                }

            }
        };

        this.cameraClient = new CameraWizard(callback, M2Application.getBaseUrl() + "/rest/v2.2/");
        this.cameraClient.setStateHolder(new StreamStateHolder());
        if (this.selectedZoneId != -1L) {
            this.cameraClient.addCamera(camera, name, selectedZoneId);
        } else {
            this.loadZonesForCamera(camera, name);
        }
    }

    /**
     * Same flow as requestAddCamera, adding by MAC address instead of by discovered device.
     */
    private void requestAddMacCamera(final String macAddress, final String name, final CompletableEmitter emitter) throws Exception {
        CameraWizardListener callback = new CameraWizardListener() {
            @Override
            public void onError(Device device, MobileSdkError error) {
                if (!emitter.isDisposed()) {
                    emitter.onError(error);
                } else {
                    Logger.warn(TAG, "onError()::Disposed");
                }
            }

            @Override
            public void onCameraAdded(long cameraId) {
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                } else {
                    Logger.warn(TAG, "addCameraByMac()::Disposed");
                }
            }
        };

        this.cameraClient = new CameraWizard(callback, M2Application.getBaseUrl() + "/rest/v2.2/");
        this.cameraClient.setStateHolder(new StreamStateHolder());
        if (this.selectedZoneId != -1L) {
            this.cameraClient.addCameraByMac(macAddress, name, selectedZoneId);
        } else {
            loadZonesForMacCamera(macAddress, name);
        }
    }

    /**
     * Picks a zone for a device add; a failed lookup ends in a generic error.
     */
    private void loadZonesForCamera(final Device camera, final String name) {
        // Only the first zone list: a later one would add the camera again.
        addStepDisposable(zoneManager.observeZones().first(Collections.<Zone>emptyList()).subscribe(new Consumer<List<Zone>>() {
            @Override
            public void accept(List<Zone> zones) throws Exception {
                WizardCameraActivity.this.addCameraToZones(camera, name, zones);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                WizardCameraActivity.this.onCameraZoneLookupError(throwable);
            }
        }));
    }

    /**
     * Picks a zone for a MAC add; a failed lookup releases input and shows a generic error.
     */
    private void loadZonesForMacCamera(final String macAddress, final String name) {
        // Only the first zone list: a later one would add the camera again.
        addStepDisposable(zoneManager.observeZones().first(Collections.<Zone>emptyList()).subscribe(new Consumer<List<Zone>>() {
            @Override
            public void accept(List<Zone> zones) throws Exception {
                WizardCameraActivity.this.addMacCameraToZones(macAddress, name, zones);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                WizardCameraActivity.this.onMacZoneLookupError(throwable);
            }
        }));
    }

    /**
     * Same rule as addCameraToZones: the first zone is used, or a default zone is created when
     * there are none.
     */
    private void addMacCameraToZones(final String macAddress, final String name, List<Zone> zones) throws Exception {

        if (zones.size() > 0) {
            selectedZoneId = zones.get(0).getId();
            cameraClient.addCameraByMac(macAddress, name, zones.get(0).getId());
        } else {
            addStepDisposable(zoneManager.createDefaultZone().subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long zoneId) throws Exception {
                    addMacCameraInZone(macAddress, name, zoneId);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    onAddByMacZoneError(throwable);
                }
            }));
        }
    }

    /**
     * Keeps the created zone so startNextScreen opens it.
     */
    private void addMacCameraInZone(final String macAddress, final String name, Long zoneId) throws Exception {
        selectedZoneId = zoneId;
        cameraClient.addCameraByMac(macAddress, name, zoneId);
    }

    /**
     * A device found by the search becomes currentDevice and leads to the name step.
     */
    private void onDeviceFound(Device camera) throws Exception {
        currentDevice = camera;
        showCameraNameStep(false);
    }

    /**
     * Runs on the io scheduler, so the error step is posted to the main thread.
     */
    private void onAddCameraError(Throwable throwable) throws Exception {
        Logger.error(TAG, "addCamera()::Failed: " + ((MobileSdkError) throwable).getDescription());
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WizardCameraActivity.this.showAddError(throwable);
            }
        });
    }

    /**
     * A failure creating the default zone for a device add ends in the generic error.
     */
    private void onAddZoneError(Throwable throwable) throws Exception {
        postGenericError();
    }

    /**
     * A failed zone lookup for a device add ends in the generic error.
     */
    private void onCameraZoneLookupError(Throwable throwable) throws Exception {
        this.postGenericError();
    }

    private void onMacZoneLookupError(Throwable throwable) throws Exception {
        // Touches were blocked for the add by MAC; they are released with the error.
        postInputEnabled(true);
        this.postGenericError();
    }

    /**
     * Sets code 7 so a restore shows the added step, then runs an access-token authentication; the
     * camera-added step is posted only from its callback. addingCamera is cleared right after the
     * request is started.
     */
    private void finishAddingCamera() {
        postInputEnabled(true);
        currentStep = 7;

        M2Application.getAuthenticationManager().authenticate(new AccessTokenAuthenticationTask(), status -> onCameraAddComplete(status));

        addingCamera = false;
    }

    /**
     * The status is ignored; the added step is shown whatever it is.
     */
    private void onCameraAddComplete(int status) {

        postCameraAdded();
    }

    /**
     * Runs on the io scheduler; the main-thread action also releases the input block.
     */
    private void onAddByMacError(Throwable throwable) throws Exception {
        Logger.error(TAG, "addCameraByMac()::Failed: " + ((MobileSdkError) throwable).getDescription());
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WizardCameraActivity.this.hideProgressAndShowError(throwable);
            }
        });
    }

    /**
     * Releases the input block set for the add by MAC before the generic error.
     */
    private void onAddByMacZoneError(Throwable throwable) throws Exception {
        postInputEnabled(true);
        postGenericError();
    }

    /**
     * Callers run on the io scheduler, so the step change is posted to the main thread.
     */
    private void postCameraAdded() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCameraAddedStep();
            }
        });
    }

    /**
     * Sets cameraAdded, which locks back navigation, then always shows a new added step whose
     * acknowledgment moves to the next screen.
     */
    private void showCameraAddedStep() {
        cameraAdded = true;

        Log.wtf(TAG, "cameraAddedFragment");
        CameraAddedFragment fragment = CameraAddedFragment.newInstance();
        addLifetimeDisposable(fragment.getResults().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                onCameraAddedAcknowledged(integer);
            }
        }));
        replaceFragment(fragment);
    }

    /**
     * The value is ignored; acknowledging always goes to startNextScreen.
     */
    private void onCameraAddedAcknowledged(Integer integer) throws Exception {
        this.startNextScreen();
    }

    /**
     * Posts the generic error to the main thread for callers on background threads.
     */
    private void postGenericError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showGenericError();
            }
        });
    }

    /**
     * Clears addingCamera after the error step is chosen, so currentStepCode still reports 6 and
     * the adding messages are used.
     */
    private void showAddError(Throwable throwable) {
        showErrorStep((MobileSdkError) throwable);
        addingCamera = false;
    }

    /**
     * The step on screen, read before it is replaced, picks the text: code 6 uses adding messages,
     * code 8 setup messages, and any other step maps the error code. Example: code 5 gives the
     * duplicate-resource title and its formatted message; an unlisted code gives the general
     * adding problem text.
     */
    private void showErrorStep(MobileSdkError error) {
        this.currentStep = 100;

        String errorTitle;
        String errorMessage;
        if (this.currentStepCode() == 6) {
            MobileSdkError sdkError = DeviceErrorMessages.resolveAddingError(getResources(), error, MobileSdkError.Product.CLOUDCAM.value());
            errorTitle = sdkError.getTitle();
            errorMessage = sdkError.getDescription();
        } else if (this.currentStepCode() == 8) {
            MobileSdkError sdkError = DeviceErrorMessages.resolveSetupError(getResources(), error, MobileSdkError.Product.CLOUDCAM.value());
            errorTitle = sdkError.getTitle();
            errorMessage = sdkError.getDescription();
        } else {
            errorTitle = this.getString(R.string.SomethingWentWrong);
            switch (error.getCode()) {
                case 6:
                    errorMessage = getString(R.string.YourCameraIsAddedToAnotherAccountOrNotDefaultCredentials);
                    break;
                case 10:
                    errorMessage = getString(R.string.CameraSnifferenterCameraIperrornotSupported);
                    break;
                case 5:
                    errorTitle = getString(R.string.WizardErrorDuplicateResourceTitle);
                    // The message template is filled with this fixed string argument.
                    errorMessage = String.format(getString(R.string.WizardErrorDuplicateResourceMessage), "2.a.1.5.20");
                    break;
                case 14:
                    errorMessage = getString(R.string.CameraSnifferenterCameraIperrorgeneric);
                    break;
                default:
                    errorMessage = getString(R.string.ThereIsAProblemAddingYourCamera);
                    break;

            }
        }

        this.currentStep = 100;

        // Stored so onSaveInstanceState can keep it for step code 100.
        this.lastError = error;

        Fragment currentFragment = this.getCurrentFragment();
        // An ErrorFragment already on screen is kept, and its text is not updated; one restored
        // into this new activity is only subscribed.
        if (!(currentFragment instanceof ErrorFragment) || subscribeRestored) {
            ErrorFragment fragment = currentFragment instanceof ErrorFragment ? (ErrorFragment) currentFragment : ErrorFragment.newInstance(errorTitle, errorMessage);
            fragment.setHeaderTitle(R.string.FailedAddingCamera);
            addLifetimeDisposable(fragment.getResults().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    onErrorDismissed(integer);
                }
            }));
            if (fragment != currentFragment) {
                this.replaceFragment(fragment);
            }
        }
    }

    /**
     * Dismissing the error acts like a back press.
     */
    private void onErrorDismissed(Integer integer) throws Exception {
        this.onBackPressed();
    }

    /**
     * Releases the input block from an add by MAC before showing its error step.
     */
    private void hideProgressAndShowError(Throwable throwable) {
        postInputEnabled(true);
        this.showErrorStep((MobileSdkError) throwable);
        addingCamera = false;
    }

    /**
     * Error code 1 from the factory; on steps other than 6 and 8 it falls to the general adding
     * problem message.
     */
    private void showGenericError() {
        this.showErrorStep(MobileSdkErrorFactory.fromCode(1));
    }

    /**
     * Background callers use this because window flags must be changed on the main thread.
     */
    private void postInputEnabled(final Boolean enabled) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInputEnabled(enabled);
            }
        });
    }

    /**
     * True stores inputEnabled = true and clears
     * FLAG_NOT_TOUCHABLE. False blocks every touch on the window and makes onBackPressed a no-op.
     * addCameraByMacInBackground passes false; finishAddingCamera, hideProgressAndShowError and the
     * add by MAC's zone errors pass true to release it.
     */
    private void setInputEnabled(final Boolean enabled) {
        this.inputEnabled = enabled;
        if (enabled) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

    }

    /**
     * Starts the add by MAC with the name from the earlier step; in a recreated activity that name
     * is null, because it is not saved.
     */
    private void onMacAddressSubmitted(String macAddress) {
        this.addCameraByMacInBackground(macAddress, pendingCameraName);
    }

    private void onRefreshClicked(View view) {
        this.emitRefreshAction();
    }

    /**
     * Sends 0 to the search step's refresh subject; nothing happens until a search fragment has
     * been subscribed.
     */
    private void emitRefreshAction() {
        if (this.stepEvents != null) {
            this.stepEvents.onNext(0);
        }

    }

    /**
     * Mode 1 shows loading. Mode 0 hides it and shows a refresh button that re-triggers the
     * search. Any other mode hides both.
     */
    private void updateHeaderIcon(int mode) {
        switch (mode) {
            case 1:
                this.showLoading();
                break;
            case 0:
                hideLoading();
                binding.headerAction.setVisibility(View.VISIBLE);
                binding.headerAction.setImageResource(R.drawable.ic_refresh_white_36dp);
                binding.headerAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRefreshClicked(view);
                    }
                });
                break;
            default:
                binding.headerAction.setVisibility(View.INVISIBLE);
                hideLoading();
                break;
        }
    }
}
