/*
 * Inflates the favorite-item layout into this frame. When a draggable item is given, it goes
 * inside the newspaper frame and the given drawable is set as the mask's background; otherwise the
 * mask is left with no background.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvoro.newsace.R;

public class FavoriteItemView extends FrameLayout {

    private ImageView mMaskView ;
    private FrameLayout mNewsPaperView;

    public FavoriteItemView(Context context, MainDraggableItem view, int resId) {
        super(context);

        View.inflate(context, R.layout.favorite_item_layout, this);

        mMaskView = (ImageView) findViewById(R.id.mask_view);
        mNewsPaperView = (FrameLayout) findViewById(R.id.newspaper_view);

        if (view!=null) {
            mNewsPaperView.addView(view);
            mMaskView.setBackgroundResource(resId);
        } else {
            // A resource id of 0 clears any background, so the mask draws nothing.
            mMaskView.setBackgroundResource(0);
        }
    }

}
