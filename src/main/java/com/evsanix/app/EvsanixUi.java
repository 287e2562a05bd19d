/*
 * Builds the app's widgets in code for screens driven by a remote, a mouse or touch: a fixed color
 * palette, dp conversion, rounded backgrounds, a focus, hover and press state background, and
 * factories for text, buttons, layouts and inputs. remoteTarget is the key step for navigation. It
 * makes a view focusable, moves focus to it on hover and wraps whatever background the view
 * already has in the state background from focusBackground, so it must run after that background
 * is set, as button does. Icon draws named line glyphs on a 24-unit grid scaled to its size.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class EvsanixUi {
    public static final int BG = 0xff0d0914;
    public static final int CARD = 0xff21162e;
    public static final int INPUT = 0xff17101f;
    public static final int PRIMARY = 0xff7043b3;
    public static final int ACCENT = 0xffd4abff;
    public static final int WHITE = 0xfff9f7fd;
    public static final int MUTED = 0xffc7bacf;
    public static final int BORDER = 0xff503966;
    private EvsanixUi() {}
    /**
     * Rounds to whole pixels: at density 2.0, 14 dp becomes 28 px, and at density 1.5, 1 dp
     * becomes 2 px because 1.5 rounds up.
     */
    public static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    /**
     * The radius is in dp; the optional 1 dp border uses BORDER.
     */
    public static GradientDrawable round(Context c, int fill, int radius, boolean stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radius));
        if (stroke) d.setStroke(dp(c, 1), BORDER);
        return d;
    }
    /**
     * StateListDrawable uses the first entry whose states all match, so focus outranks hover and
     * hover outranks press. The empty set, added last, is the fallback for every other state;
     * added earlier, it would hide the entries after it.
     */
    public static Drawable focusBackground(Context c, Drawable normal, int radius) {
        StateListDrawable d = new StateListDrawable();
        GradientDrawable focus = round(c, 0xff47305d, radius, true);
        // Replaces the 1 dp border set by round with a 2 dp accent ring.
        focus.setStroke(dp(c, 2), ACCENT);
        d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, focus);
        d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_hovered}, focus);
        d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, round(c, PRIMARY, radius, true));
        d.addState(new int[]{}, normal);
        return d;
    }

    public static void remoteTarget(View view, int radius) {
        Drawable normal = view.getBackground();
        // A view with no background still needs a default entry, so a fully transparent rounded
        // shape is used.
        if (normal == null) normal = round(view.getContext(), 0x00000000, radius, false);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Hovering with a remote or mouse pointer moves focus to the view
        view.setOnHoverListener((hovered, event) -> {
            // Returning false leaves the event to the view's normal hover handling.
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) hovered.requestFocus();
            return false;
        });
        view.setBackground(focusBackground(view.getContext(), normal, radius));
    }
    public static TextView text(Context c, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return t;
    }
    /**
     * Turning off baseline alignment stops children from being shifted to line up their text
     * baselines.
     */
    public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setBaselineAligned(false); return l; }
    public static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static TextView button(Context c, String label, boolean primary) {
        // Text size is in sp, so 15 follows the user's font scale.
        TextView b = text(c, label, 15, WHITE, true); b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c,14), dp(c,12), dp(c,14), dp(c,12));
        b.setMinHeight(dp(c,48));
        // Both branches must produce a GradientDrawable, since the next line casts the background
        // to set the 10 dp corners. The result becomes the normal state that remoteTarget
        // captures.
        b.setBackground(primary ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff9b26d8,0xff6424ab}) : TvCinema.panel(c,10));
        ((GradientDrawable) b.getBackground()).setCornerRadius(dp(c,10));
        b.setClickable(true);
        remoteTarget(b,10);
        // Reports the TextView as a Button so accessibility services announce it as one.
        b.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        return b;
    }

    public static EditText input(Context c, String hint, int type) {
        EditText e = new EditText(c); e.setTextColor(WHITE); e.setHintTextColor(MUTED);
        e.setTextSize(16); e.setSingleLine(true); e.setInputType(type); e.setHint(hint);
        // Focusing the field leaves its existing text unselected, so typing does not replace it.
        e.setSelectAllOnFocus(false);
        e.setPadding(dp(c,16), dp(c,12), dp(c,16), dp(c,12)); e.setMinHeight(dp(c,54));
        // Inputs get the same focus ring but not remoteTarget's hover listener.
        Drawable normal = round(c, INPUT, 16, true);
        e.setBackground(focusBackground(c, normal, 16));
        return e;
    }

    /**
     * Draws a named icon as vector strokes; the name is fixed at construction, and only the color
     * can change later, through tint.
     */
    public static class Icon extends View {
        private final String name;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color;

        /**
         * Marked unimportant for accessibility, so screen readers skip it as decorative.
         */
        public Icon(Context c, String n, int color) { super(c); name = n; this.color = color; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }

        public void tint(int color) { this.color = color; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = Math.min(getWidth(), getHeight());
            // Icons are drawn on a 24x24 grid scaled to the view
            canvas.save(); canvas.translate((getWidth()-size)/2f, (getHeight()-size)/2f);
            float s = size / 24f; canvas.scale(s,s);
            // Color and style are reset on every draw because the paint is reused and some cases
            // switch it to FILL or change its color.
            paint.setColor(color); paint.setStrokeWidth(1.8f); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            // Names that match no case fall to the default, a rounded square with two lines.
            switch (name) {
                case "logo":
                    canvas.drawCircle(12,12,11,paint); paint.setStyle(Paint.Style.FILL);
                    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    paint.setTextSize(19); paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("b",12,18,paint); break;
                case "settings":
                    canvas.drawCircle(12,12,5,paint);
                    // Eight spokes at 45-degree steps, each running from radius 8 to radius 10.
                    for(int i=0;i<8;i++){double a=i*Math.PI/4;canvas.drawLine(12+(float)Math.cos(a)*8,12+(float)Math.sin(a)*8,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10,paint);} break;
                case "home":
                    Path p=new Path(); p.moveTo(3,11); p.lineTo(12,3); p.lineTo(21,11); p.lineTo(21,21); p.lineTo(3,21); p.close(); canvas.drawPath(p,paint); canvas.drawRect(10,14,14,21,paint); break;
                case "search":
                    canvas.drawCircle(10,10,6.5f,paint); canvas.drawLine(15,15,21,21,paint); break;
                case "bolt":
                    Path b=new Path(); b.moveTo(13,2); b.lineTo(5,13); b.lineTo(11,13); b.lineTo(10,22); b.lineTo(20,10); b.lineTo(13,10); b.close(); canvas.drawPath(b,paint); break;
                case "play":
                    paint.setStyle(Paint.Style.FILL); Path t=new Path(); t.moveTo(8,4); t.lineTo(21,12); t.lineTo(8,20); t.close(); canvas.drawPath(t,paint); break;
                case "back":
                    canvas.drawLine(15,4,7,12,paint); canvas.drawLine(7,12,15,20,paint); break;
                case "shield":
                    Path sh=new Path(); sh.moveTo(12,2); sh.lineTo(21,6); sh.lineTo(20,14); sh.quadTo(18,20,12,23); sh.quadTo(6,20,4,14); sh.lineTo(3,6); sh.close();
                    canvas.drawPath(sh,paint); canvas.drawLine(8,12,11,15,paint); canvas.drawLine(11,15,17,8,paint); break;
                case "eye":
                    canvas.drawOval(2,6,22,18,paint); canvas.drawCircle(12,12,3,paint); break;
                case "entry-lock":
                    canvas.drawArc(7,2,17,14,180,180,false,paint); paint.setStyle(Paint.Style.FILL);
                    // The keyhole uses a fixed color instead of the tint; the next draw restores
                    // the tint at the top.
                    canvas.drawRoundRect(4,10,20,23,3,3,paint); paint.setColor(0xff15314a); canvas.drawCircle(12,16,1.5f,paint); break;
                case "entry-shield":
                    paint.setStyle(Paint.Style.FILL); Path es=new Path(); es.moveTo(12,2); es.lineTo(21,6);
                    es.lineTo(20,14); es.quadTo(18,20,12,23); es.quadTo(6,20,4,14); es.lineTo(3,6); es.close();
                    canvas.drawPath(es,paint); break;
                case "entry-person":
                    paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,7,4,paint);
                    canvas.drawRoundRect(5,12,19,22,5,5,paint); break;
                case "server":
                    canvas.drawCircle(12,12,10,paint); canvas.drawOval(7,2,17,22,paint); canvas.drawLine(2,12,22,12,paint); canvas.drawLine(4,7,20,7,paint); canvas.drawLine(4,17,20,17,paint); break;
                case "heart":
                    Path h=new Path(); h.moveTo(12,21); h.cubicTo(1,13,1,7,5,4); h.cubicTo(8,2,11,4,12,6); h.cubicTo(13,4,16,2,19,4); h.cubicTo(23,7,23,13,12,21); canvas.drawPath(h,paint); break;
                case "movie":
                    // y runs 6, 11, 16 and 21, giving four marks on each side strip.
                    canvas.drawRoundRect(3,3,21,21,2,2,paint); canvas.drawLine(7,3,7,21,paint); canvas.drawLine(17,3,17,21,paint); for(int y=6;y<22;y+=5){canvas.drawLine(3,y,7,y,paint); canvas.drawLine(17,y,21,y,paint);} break;
                case "series":
                    canvas.drawRoundRect(7,8,22,21,2,2,paint); canvas.drawLine(3,16,3,3,paint); canvas.drawLine(3,3,17,3,paint); break;
                case "live":
                    // r takes the values 5 and 10, drawing two pairs of 100-degree arcs, one
                    // opening to the right and one to the left.
                    for(int r=5;r<=10;r+=5){canvas.drawArc(12-r,12-r,12+r,12+r,-50,100,false,paint);canvas.drawArc(12-r,12-r,12+r,12+r,130,100,false,paint);} paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,12,2,paint); break;
                case "sports":
                    canvas.drawOval(5,3,19,14,paint); canvas.drawLine(12,14,12,21,paint); canvas.drawLine(7,21,17,21,paint); canvas.drawArc(2,4,10,13,90,180,false,paint); canvas.drawArc(14,4,22,13,-90,180,false,paint); break;
                case "library":
                    canvas.drawRoundRect(3,7,21,22,3,3,paint); canvas.drawLine(5,4,19,4,paint); canvas.drawLine(7,1,17,1,paint); break;
                case "phone":
                    canvas.drawRoundRect(6,2,18,22,2,2,paint); canvas.drawLine(10,18,14,18,paint); break;
                default:
                    canvas.drawRoundRect(3,3,21,21,4,4,paint); canvas.drawLine(7,9,17,9,paint); canvas.drawLine(7,14,17,14,paint); break;
            }
            // Undoes the translate and scale so later drawing on this canvas is unaffected.
            canvas.restore();
        }
    }
}
