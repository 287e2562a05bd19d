/*
 * Keeps a video area at a 16:9 ratio inside a padded, stroked rim and hands that inner FrameLayout
 * out through video() so callers can place playback views into it. onMeasure derives the frame's
 * height from the offered width, then caps it in landscape and by the parent's height limit. It
 * then narrows the inner width back to 16:9 and measures with exact sizes.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class PreviewFrame extends FrameLayout {
   private final FrameLayout video;
   /**
    * Padding in pixels on every side; each size below adds or subtracts it twice.
    */
   private final int rim;
   /**
    * Share of the screen height (in dp) the frame may take in landscape, e.g. 540 dp × 0.5 allows
    * 270 dp.
    */
   private final float maximumHeightFraction;

   PreviewFrame(Context context, float maximumHeightFraction) {
      super(context);
      this.maximumHeightFraction = maximumHeightFraction;
      this.rim = EvsanixUi.dp(context, 5.0F);
      GradientDrawable bg = TvCinema.gradient(GradientDrawable.Orientation.TL_BR, 14, context, 0xff301343, 0xff190b2b, 0xff4a185b);
      bg.setStroke(EvsanixUi.dp(context, 2.0F), 0xffcf82ff);
      this.setBackground(bg);
      this.setPadding(this.rim, this.rim, this.rim, this.rim);
      this.video = new FrameLayout(context);
      this.video.setBackground(EvsanixUi.round(context, Color.BLACK, 9, false));
      // Clips children to the rounded background so the video stays inside its corners.
      this.video.setClipToOutline(true);
      this.addView(this.video, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
   }

   FrameLayout video() {
      return this.video;
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
      // Without a bounded width there is nothing to derive a 16:9 size from, so the default
      // measuring is used.
      if (availableWidth != 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
         // Example: 1010 px offered with a 5 px rim gives 1000 px of video and round(562.5) + 10 =
         // 573 px of height.
         int videoWidth = Math.max(1, availableWidth - this.rim * 2);
         int desiredHeight = Math.round((float)videoWidth * 9.0F / 16.0F) + this.rim * 2;
         // In landscape, the height is capped at a fraction of the screen height.
         // The cap is skipped when it would leave no room inside the rim.
         if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int heightCap = EvsanixUi.dp(this.getContext(), (float)this.getResources().getConfiguration().screenHeightDp * this.maximumHeightFraction);
            if (heightCap > this.rim * 2) {
               desiredHeight = Math.min(desiredHeight, heightCap);
            }
         }

         if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            desiredHeight = Math.min(desiredHeight, MeasureSpec.getSize(heightMeasureSpec));
         }

         // Recomputes the width from the possibly capped height, never wider than the room
         // available. For example, a 300 px limit leaves 290 px inside, so round(290 × 16 / 9) =
         // 516 px.
         videoWidth = Math.max(1, Math.min(availableWidth - this.rim * 2, Math.round((float)(desiredHeight - this.rim * 2) * 16.0F / 9.0F)));
         // The child keeps MATCH_PARENT height, so it fills the exactly sized frame minus the
         // padding.
         this.video.getLayoutParams().width = videoWidth;
         // Exact sizes, so the parent cannot stretch the frame off-ratio.
         super.onMeasure(MeasureSpec.makeMeasureSpec(videoWidth + this.rim * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
