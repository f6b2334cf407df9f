/*
 * Lazily builds a single Room database of SearchSuggestion rows, stored in
 * "search_suggestions.db", and hands out its DAO.
 */
package com.norlenex.nubo.data.search;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.common.core.data.search.SearchSuggestion;

@Database(entities = {SearchSuggestion.class}, version = 1, exportSchema = false)
public abstract class SearchSuggestionDatabase extends RoomDatabase {

    private static SearchSuggestionDatabase instance;

    public abstract SearchSuggestionDao dao();

    public static synchronized SearchSuggestionDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the long-lived instance holds no activity, and
            // the synchronized method keeps two early callers from building two databases.
            instance = Room.databaseBuilder(context.getApplicationContext(), SearchSuggestionDatabase.class,
                    "search_suggestions.db").build();
        }
        return instance;
    }
}
