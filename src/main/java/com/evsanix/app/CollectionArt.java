/*
 * Draws one rounded rectangle inset 10 dp from each edge with 10 dp corners, in a colour chosen by
 * the football flag. The view is marked not important for accessibility, so accessibility services
 * skip it.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Placeholder art of a collection card: one rounded block, green for football. */
final class CollectionArt extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CollectionArt(Context context, boolean football) {
        super(context);
        paint.setColor(football ? 0xff2f8f4e : 0xff8e3b6a);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        float inset = EvsanixUi.dp(getContext(), 10), radius = EvsanixUi.dp(getContext(), 10);
        canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset, radius, radius, paint);
    }
}
