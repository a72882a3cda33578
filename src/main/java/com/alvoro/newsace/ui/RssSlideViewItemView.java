/*
 * Sizes a slide item's title and media area to fit the view's current width and height. reLayout
 * reads the RssSlideViewItem stored as the view's tag and estimates how many lines the title
 * needs. It caps that count by the view's aspect ratio, then splits the remaining space between
 * the host body layout and the media container, either side by side or stacked. It runs once after
 * the first global layout and again from onSizeChanged when either dimension changes; it returns
 * early while the size is zero or the tag is not set.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoro.newsace.R;

public class RssSlideViewItemView extends LinearLayout {

  public RssSlideViewItemView(Context context) {
    super(context);
    init();
  }

  public RssSlideViewItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public RssSlideViewItemView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    init();
  }


  private void init() {
    this.setFocusable(false);
    this.setFocusableInTouchMode(false);

    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          public void onGlobalLayout() {
            // The listener removes itself before doing any work, so only the first global layout
            // pass reaches reLayout; later sizes arrive through onSizeChanged.
            getViewTreeObserver().removeGlobalOnLayoutListener(this);

            int w = getWidth();
            int h = getHeight();
            reLayout(w,h);
          }
      });
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Re-lays out when the width or the height changes.
    if (oldw != w || oldh != h) {
      reLayout(w,h);
    }
  }


  public void reLayout(int w, int h) {
    // A zero size means the view has not been laid out yet; returning here also keeps the division
    // by w below from dividing by zero.
    if (w == 0 || h == 0) return;

    Object objTag = getTag();
    // Without an RssSlideViewItem tag there is no title or media count to size against, so the
    // children are left as they are.
    if (objTag == null || !(objTag instanceof RssSlideViewItem)) return;

    RssSlideViewItem rssSlideViewItem = (RssSlideViewItem)objTag;

    Rect r = new Rect();
    String s = rssSlideViewItem.getAtom().getTitle();
    final TextView tv = (TextView)findViewById(R.id.slide_item_template_title);
    tv.getPaint().getTextBounds(s, 0, s.length(), r);

    // The estimate is the title's single-line pixel width divided by the view width, plus one;
    // e.g. a 700 px title in a 300 px view gives 700 / 300 + 1 = 3 lines.
    int titleLines = (r.right - r.left) / w + 1;
    // Wider views allow fewer lines and taller ones more: over 2:1 wide caps at 1, any wider than
    // tall at 2, over three times as tall at 5, over twice as tall at 4, otherwise 3; the
    // three-times check must come before the two-times one.
    if (w > h * 2) {
      titleLines = Math.min(1, titleLines);
    }
    else if (w > h) {
      titleLines = Math.min(2, titleLines);
    }
    else if (w * 3 < h) {
      titleLines = Math.min(5, titleLines);
    }
    else if (w * 2 < h) {
      titleLines = Math.min(4, titleLines);
    }
    else {
      titleLines = Math.min(3, titleLines);
    }
    tv.setMaxLines(titleLines);

    final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.slide_item_template_content);
    final LinearLayout hostBodyLayout = (LinearLayout)findViewById(R.id.slide_item_template_host_body);
    final RelativeLayout mediaContainer = (RelativeLayout)findViewById(R.id.slide_item_template_media_contaier);

    if ( rssSlideViewItem.getAtom().getMediaCount()==0 ) {
      mediaContainer.setVisibility(View.GONE);
    } else {

      // space left for the content below the title
      w -= 10;
      // Height left below the title is the title lines at the paint's font spacing plus a 10 px
      // gap; e.g. h 400, spacing 30 and 2 lines leave 400 - 70 = 330.
      h = (int) (h - (tv.getPaint().getFontSpacing() * titleLines + 10));

      // This random order only matters in the side-by-side layout.
      boolean isMediaFirst = Util.getNextRandomBoolean();
      boolean isContentVertical;
      int maxMediaWidth, maxMediaHeight;
      // Content more than 1.1 times wider than tall goes side by side, with media taking half the
      // width when over 2:1, otherwise 40%; e.g. w 500, h 300 gives media 200 wide and 300 tall.
      if (w > h * 1.1) {
        isContentVertical = false;
        maxMediaWidth = w;
        maxMediaHeight = h;
        if ( w> h*2){
          maxMediaWidth = (int)(maxMediaWidth * 0.5);
        } else {
          maxMediaWidth = (int)(maxMediaWidth * 0.4);
        }
      } else {
        // Stacked media starts as a width-sized square and shrinks in height the less room there
        // is; e.g. w 300, h 500: 480 < 500, so the media height is 255.
        isContentVertical = true;
        maxMediaWidth = w;
        maxMediaHeight = w;
        if ((maxMediaWidth * 1.6 < h)) {
          maxMediaHeight = (int)(maxMediaHeight * 0.85);
        } else if ((maxMediaWidth * 1.4 < h)) {
          maxMediaHeight = (int)(maxMediaHeight * 0.7);
        } else {
          maxMediaHeight = (int)(maxMediaHeight * 0.4);
        }
      }

      contentLayout.setOrientation(isContentVertical?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
      // Only side by side with media second takes this branch, where the margin is always 10;
      // removing and re-adding the container makes it the last child, after the host body.
      if (!isContentVertical && !isMediaFirst) {
        int margin = (isContentVertical) ? 0: 10;

        // host body layout
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) hostBodyLayout.getLayoutParams();
        llp.width = w - maxMediaWidth - margin;
        llp.height = h;

        // media container
        llp = (LinearLayout.LayoutParams) mediaContainer.getLayoutParams();
        llp.leftMargin = 10;
        llp.width = maxMediaWidth;
        llp.height = maxMediaHeight;

        // switch host body / media container
        contentLayout.removeView(mediaContainer);
        contentLayout.addView(mediaContainer);
      } else {
        // The host body takes what the media leaves along the content direction, less its margin:
        // 5 px on top when stacked, 10 px on the left when side by side.
        int topMargin = (isContentVertical) ? 5: 0;
        int leftMargin = (isContentVertical) ? 0: 10;

        // media container
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mediaContainer.getLayoutParams();
        llp.width = maxMediaWidth;
        llp.height = maxMediaHeight;

        // host body layout
        llp = (LinearLayout.LayoutParams) hostBodyLayout.getLayoutParams();
        llp.topMargin = topMargin;
        llp.leftMargin = leftMargin;
        llp.width = (isContentVertical) ? w : w - maxMediaWidth - leftMargin;
        llp.height = (isContentVertical) ? h - maxMediaHeight - topMargin : h;
      }

      // Restores visibility, since an earlier call for an item with no media may have hidden the
      // container.
      mediaContainer.setVisibility(View.VISIBLE);

    }

  }
}
