/*
 * A walkthrough page that takes its title, body text and color as int arguments through
 * newInstance. The view shows the title and text as string resources, and the color is only handed
 * back through getColor for the host to use.
 */
package com.norlenex.nubo.feature.walkthrough.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norlenex.nubo.R;

public class WalkthroughPage extends Fragment {

    private static final String TITLE = "TITLE";
    private static final String TEXT = "TEXT";
    private static final String COLOR = "COLOR";

    /**
     * Keeping the ids in the arguments Bundle lets them come back when the framework recreates the
     * fragment; a page built with the plain constructor has no arguments, and requireArguments
     * then throws.
     */
    public static WalkthroughPage newInstance(int title, int text, int color) {
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putInt(TEXT, text);
        args.putInt(COLOR, color);
        WalkthroughPage page = new WalkthroughPage();
        page.setArguments(args);
        return page;
    }

    public int getColor() {
        return requireArguments().getInt(COLOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough_page, container, false);
        ((TextView) view.findViewById(R.id.walkthrough_title)).setText(requireArguments().getInt(TITLE));
        ((TextView) view.findViewById(R.id.walkthrough_text)).setText(requireArguments().getInt(TEXT));
        return view;
    }
}
