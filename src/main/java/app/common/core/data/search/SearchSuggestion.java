/*
 * A Room entity for the search_suggestions table, with one row per query text and the time it was
 * stored.
 */
package app.common.core.data.search;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A search the user made, kept to be suggested again.
 */
@Entity(tableName = "search_suggestions")
public class SearchSuggestion {

    /**
     * The query text itself is the key, so no two rows can hold the same query.
     */
    @PrimaryKey
    @NonNull
    private String query;

    private long timestamp;

    public SearchSuggestion(@NonNull String query, long timestamp) {
        this.query = query;
        this.timestamp = timestamp;
    }

    @NonNull
    public String getQuery() {
        return query;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
