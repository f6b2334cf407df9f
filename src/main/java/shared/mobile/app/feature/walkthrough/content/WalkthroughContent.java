/*
 * Describes the walkthrough as resource ids, and load lists its three pages in order: zones, live,
 * then events.
 */
package shared.mobile.app.feature.walkthrough.content;

import com.norlenex.nubo.R;

import java.util.Arrays;
import java.util.List;

/**
 * One walkthrough page: its title, text and background colour.
 */
public class WalkthroughContent {

    /**
     * The fields hold resource ids: string ids for title and text, and a colour resource id for
     * color. They are not the resolved values.
     */
    public final int title;
    public final int text;
    public final int color;

    public WalkthroughContent(int title, int text, int color) {
        this.title = title;
        this.text = text;
        this.color = color;
    }

    public static List<WalkthroughContent> load() {
        return Arrays.asList(
                new WalkthroughContent(R.string.WalkthroughZonesTitle, R.string.WalkthroughZonesText, R.color.walkthrough_zones),
                new WalkthroughContent(R.string.WalkthroughLiveTitle, R.string.WalkthroughLiveText, R.color.walkthrough_live),
                new WalkthroughContent(R.string.WalkthroughEventsTitle, R.string.WalkthroughEventsText, R.color.walkthrough_events));
    }
}
