/*
 * A LinearLayoutManager subclass that adds no behaviour: it passes the context, orientation and
 * reverse-layout flag to the parent.
 */
package com.norlenex.nubo.feature.common.recyclerview.layoutmanagers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
