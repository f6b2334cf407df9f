/*
 * Turns a list of walkthrough contents into page fragments, one for each item and in the same
 * order, passing each item's title, text and colour ids on to WalkthroughPage.newInstance.
 */
package shared.mobile.app.feature.walkthrough.factory;

import com.norlenex.nubo.feature.walkthrough.page.WalkthroughPage;

import java.util.List;

import shared.mobile.app.feature.walkthrough.content.WalkthroughContent;

public final class WalkthroughPageFactory {

    private WalkthroughPageFactory() {
    }

    public static WalkthroughPage[] create(List<WalkthroughContent> contents) {
        WalkthroughPage[] pages = new WalkthroughPage[contents.size()];
        for (int i = 0; i < pages.length; i++) {
            WalkthroughContent content = contents.get(i);
            pages[i] = WalkthroughPage.newInstance(content.title, content.text, content.color);
        }
        return pages;
    }
}
