package app.mobile.core.ui.feed.adapter;

import android.graphics.Bitmap;

/**
 * One chip of the feed filter: the value it stands for, its label, a picture (or null) and
 * whether it is chosen.
 */
public class FilterItem {

    private final String id;
    private final String label;
    private final Bitmap thumbnail;
    private boolean selected;

    public FilterItem(String id, String label, Bitmap thumbnail, boolean selected) {
        this.id = id;
        this.label = label;
        this.thumbnail = thumbnail;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
