/*
 * Binds the search widget's layout: the SearchView where the user types and the RecyclerView that
 * lists suggestions, both found once by id in the constructor.
 */
package app.common.core.databinding;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

public class SearchWidgetBinding extends HandWrittenBinding {

    public final SearchView searchView;
    public final RecyclerView suggestionList;

    /**
     * Either field stays null if root lacks its id.
     */
    public SearchWidgetBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        searchView = root.findViewById(R.id.search_view);
        suggestionList = root.findViewById(R.id.suggestion_list);
    }
}
