/*
 * A search bar that stores submitted queries in a database and shows them as a horizontal strip of
 * tappable suggestions beneath it. The search view's listeners feed three subjects (text changes,
 * submissions and focus changes), which callers read through the getter observables. The
 * suggestion adapter is built only after the search view's first layout pass, because item width
 * comes from the measured width; every refresh writes into that adapter, so it relies on that pass
 * having happened. When suggestions are enabled, a submit saves the query with the current time,
 * then the list is reloaded newest first and shown. A focus change reloads the list and shows it
 * only while the field is focused.
 */
package com.norlenex.nubo.feature.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.norlenex.nubo.R;
import com.norlenex.nubo.data.search.SearchSuggestionDatabase;

import app.common.core.data.search.SearchSuggestion;
import app.common.core.databinding.SearchWidgetBinding;
import app.common.core.ui.search.SuggestionAdapter;
import app.common.core.ui.search.SpacingItemDecoration;
import app.device.ColorResolver;
import app.device.KeyboardUtils;
import app.log.Logger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchViewWithSuggestions extends ConstraintLayout {
	private static final String TAG = "SearchViewWithSuggestio";
	private static final float TEXT_SIZE_SP = 14;
	/**
	 * Quiet period used by getOnQueryChangedObservable: a change is passed on only after 300 ms
	 * pass with no further edit.
	 */
	private static final int DEBOUNCE_MILLIS = 300;
	private static final int SUGGESTION_COLUMNS = 4;

	/**
	 * Receives the trimmed text on every edit; callers see it only through the debounced chain in
	 * getOnQueryChangedObservable.
	 */
	private final PublishSubject<String> queryChangeSubject = PublishSubject.create();
	private final PublishSubject<String> querySubmitSubject = PublishSubject.create();
	/**
	 * Emits on every focus gain or loss, whether or not suggestions are enabled.
	 */
	private final PublishSubject<Boolean> focusChangeSubject = PublishSubject.create();

	/**
	 * Assigned only in setupSuggestionList, after the first layout pass; it is null before that.
	 */
	private SuggestionAdapter adapter;
	private int itemSpacing;
	/**
	 * False by default. While false, submits are not stored and focus changes neither reload nor
	 * show or hide the list.
	 */
	private boolean suggestionsEnabled;
	private SearchWidgetBinding binding;

	/**
	 * Each constructor ends in initView, so inflation and listener setup happen however the view
	 * is created.
	 */
	public SearchViewWithSuggestions(Context context) {
		super(context);
		initView();
	}

	public SearchViewWithSuggestions(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SearchViewWithSuggestions(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	/**
	 * Wraps the deletion of every stored suggestion so that it runs only when subscribed.
	 */
	private Completable clearHistoryCompletable() {
		return Completable.fromAction(this::clearSuggestionHistory);
	}

	/**
	 * Defers the DAO read until subscription; fetchSuggestions emits the whole row list as the
	 * single result.
	 */
	private Single<List<SearchSuggestion>> loadSuggestions() {
		return Single.create(this::fetchSuggestions);
	}

	/**
	 * The order is fixed: read all rows, sort them newest first, keep only the query strings, and
	 * hand them to the adapter. The database calls run on the
	 * computation scheduler.
	 */
	private Completable refreshSuggestions() {
		return loadSuggestions()
			.observeOn(AndroidSchedulers.mainThread())
			.map(SearchViewWithSuggestions::sortByRecency)
			.map(searchSuggestions -> {
				// Sized up front because each row yields exactly one query string.
				List<String> result = new ArrayList<>(searchSuggestions.size());
				for (SearchSuggestion searchSuggestion : searchSuggestions) {
					result.add(searchSuggestion.getQuery());
				}
				return result;
			})
			.flatMapCompletable(this::replaceSuggestionsCompletable)
			.subscribeOn(Schedulers.computation());
	}

	// Emits the view's width once its next layout pass has happened.
	private Single<Integer> observeWidthOf(View view) {
		// The listener removes itself before emitting, so it fires for one layout pass and the
		// Single succeeds at most once.
		return Single.create(new SingleOnSubscribe<Integer>() {
			@Override
			public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
				ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener
					= new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						emitter.onSuccess(view.getWidth());
					}
				};
				ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
				try {
					viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
				} catch (IllegalStateException exception) {
					Logger.error(TAG, "ViewTreeObserver is invalid", exception);
					view.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
				}
			}
		});
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// attachToRoot is true, so the inflated views become children of this ConstraintLayout.
		binding = DataBindingUtil.inflate(inflater, R.layout.layout_search_widget,
			this, true);
		// Read before setupRecyclerView, which uses it for the item decoration now and for the
		// item width later.
		itemSpacing = getResources().getDimensionPixelOffset(R.dimen.standard_8dp);
		setupSearchView();
		setupRecyclerView();
	}

	private void setupSearchView() {
		binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Trimmed text is emitted even when empty; only the history save below skips empty
				// queries.
				querySubmitSubject.onNext(query.trim());
				if (suggestionsEnabled) {
					saveSearchQuery(query.trim());
				}
				KeyboardUtils.hideKeyboard(getContext());
				// Returning true marks the submit as handled, so SearchView skips its default
				// submit behaviour.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				queryChangeSubject.onNext(newText.trim());
				return true;
			}
		});
		binding.searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));
		// Reaches the inner text field of the AppCompat SearchView by its id so its hint colour,
		// text colour and size can be restyled.
		EditText searchEditText = binding.searchView.findViewById(R.id.search_src_text);
		searchEditText.setHintTextColor(ColorResolver.getColor(R.color.cool_gray));
		searchEditText.setTextColor(ColorResolver.getColor(R.color.cool_gray));
		// setTextSize(float) takes the value in sp, so this is 14sp.
		searchEditText.setTextSize(TEXT_SIZE_SP);
	}

	private void setupSuggestionList(int width) {
		// The width is split into four slots, minus the spacing; for example, width 1080 px with
		// 16 px spacing gives 1080 / 4 - 16 = 254 px per item.
		int itemWidth = (width / SUGGESTION_COLUMNS) - itemSpacing;
		adapter = new SuggestionAdapter(itemWidth);
		// A tapped suggestion goes through applySuggestion, which submits it, so it is saved again
		// with a fresh timestamp and moves to the front.
		adapter.suggestionClicks()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				this::applySuggestion,
				throwable -> Logger.error(TAG, "Failure in search suggestions",
				throwable)
			);
		binding.suggestionList.setAdapter(adapter);
		// This is the first fill of the list, made once the adapter exists.
		refreshSuggestions().subscribeOn(Schedulers.computation()).subscribe();
	}

	private void setupRecyclerView() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		binding.suggestionList.setLayoutManager(layoutManager);
		binding.suggestionList.addItemDecoration(new SpacingItemDecoration(itemSpacing));
		// The Single emits once, so the adapter and its click subscription are set up a single
		// time.
		observeWidthOf(binding.searchView).subscribe(width -> setupSuggestionList(width));
	}

	private void clearSuggestionHistory() throws Exception {
		SearchSuggestionDatabase.getInstance(getContext()).dao().clear();
	}

	private void fetchSuggestions(SingleEmitter emitter) throws Exception {
		// Returns every stored row unsorted; ordering and mapping happen downstream in
		// refreshSuggestions.
		emitter.onSuccess(SearchSuggestionDatabase.getInstance(getContext()).dao().getAll());
	}

	// Newest suggestions first.
	public static List<SearchSuggestion> sortByRecency(List<SearchSuggestion> searchSuggestions) throws Exception {
		// Sorts the list in place by descending timestamp and returns the same list; for example,
		// timestamps 100, 300, 200 become 300, 200, 100.
		Collections.sort(searchSuggestions, (o1, o2) -> Long.compare(o2.getTimestamp(), o1.getTimestamp()));
		return searchSuggestions;
	}

	private void onSearchFocusChanged(View v, boolean hasFocus) {
		if (suggestionsEnabled) {
			// Visibility is set only after the reload completes, so the list is shown with fresh
			// contents and follows hasFocus.
			refreshSuggestions().subscribe(() -> onFocusSuggestions(hasFocus));
		}
		focusChangeSubject.onNext(hasFocus);
	}

	private void applySuggestion(String suggestion) throws Exception {
		// Passing true submits the query, so it passes through onQueryTextSubmit like typed input.
		binding.searchView.setQuery(suggestion, true);
	}

	private void onFocusSuggestions(boolean hasFocus) throws Exception {
		setListVisible(hasFocus);
	}

	private void showSuggestionList() throws Exception {
		setListVisible(true);
	}

	private void insertSearchQuery(final String searchQuery, CompletableEmitter emitter) throws Exception {
		// The current time stamped here is the value that sortByRecency orders by.
		SearchSuggestionDatabase.getInstance(getContext()).dao().insert(new SearchSuggestion(searchQuery, System.currentTimeMillis()));
		emitter.onComplete();
	}

	private void refreshAfterSave() throws Exception {
		// After a save the list is shown whether or not the field still has focus.
		refreshSuggestions().subscribe(this::showSuggestionList);
	}

	private void replaceSuggestions(final List searchSuggestions, CompletableEmitter emitter) throws Exception {
		adapter.setSuggestions(searchSuggestions);
		emitter.onComplete();
	}

	private void saveSearchQuery(String searchQuery) {
		if (searchQuery.isEmpty()) {
			Logger.warn(TAG, "Search query is empty");
			return;
		}
		// The insert runs on the computation scheduler, and the reload starts only after it
		// completes, so it includes the new row.
		Completable.create(emitter -> insertSearchQuery(searchQuery, emitter))
			.subscribeOn(Schedulers.computation())
			.doOnComplete(this::refreshAfterSave).subscribe();
	}

	private Completable replaceSuggestionsCompletable(List<String> searchSuggestions) {
		return Completable.create(emitter -> replaceSuggestions(searchSuggestions, emitter));
	}

	/**
	 * The list is shown when the argument is true and set to GONE, taking no space, when it is
	 * false.
	 */
	private void setListVisible(boolean hasFocus) {
		binding.suggestionList.setVisibility(hasFocus ? VISIBLE : GONE);
	}

	public String getLatestQuery() {
		return binding.searchView.getQuery().toString();
	}

	public Observable<Boolean> getOnFocusedSubjectObservable() {
		return focusChangeSubject;
	}

	public Observable<String> getOnQueryChangedObservable() {
		// Each call builds a new chain over the shared subject. Typing "ca" then "cat" within 300
		// ms emits only "cat", and text equal to the last emitted value is dropped.
		return queryChangeSubject
			.debounce(DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
			.distinctUntilChanged();
	}

	public Observable<String> getOnQuerySubmitObservable() {
		return querySubmitSubject;
	}

	public void setQuery(String query) {
		// False sets the text without submitting, unlike applySuggestion.
		binding.searchView.setQuery(query, false);
	}

	public void setComponentName(ComponentName componentName) {
		SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
		// Without a SearchManager service, the searchable info is left unset.
		if (searchManager != null) {
			binding.searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
		}
	}

	public void setHintText(String hintText) {
		binding.searchView.setQueryHint(hintText);
	}

	public void setSuggestionsEnabled(boolean suggestionsEnabled) {
		this.suggestionsEnabled = suggestionsEnabled;
	}
}
