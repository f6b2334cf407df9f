/*
 * Room queries for stored search suggestions: read them all, add one, or clear them all.
 */
package com.norlenex.nubo.data.search;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.common.core.data.search.SearchSuggestion;

import java.util.List;

@Dao
public interface SearchSuggestionDao {

    @Query("SELECT * FROM search_suggestions")
    List<SearchSuggestion> getAll();

    /**
     * REPLACE overwrites a row that clashes on its primary key or a unique index, instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SearchSuggestion suggestion);

    @Query("DELETE FROM search_suggestions")
    void clear();
}
