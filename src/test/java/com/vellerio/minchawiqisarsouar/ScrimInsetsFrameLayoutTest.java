/*
 * Checks that ScrimInsetsFrameLayout paints its insetForeground colour over the four bands that
 * system window insets leave around its content. The bands are top, bottom, left and right, in
 * that order, and none is painted twice.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsFrameLayoutTest {

    @Test
    public void paintsTheDrawableOverTheFourInsetBands() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80FF0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs);
        // A 1080 by 1920 layout, so the bands below can be computed from the insets.
        layout.layout(0, 0, 1080, 1920);
        // Insets: left 10, top 63, right 20, bottom 126.
        layout.fitSystemWindows(new Rect(10, 63, 20, 126));

        final List<Rect> bands = new ArrayList<>();
        // Records only rectangles painted in the inset colour; RectF calls are rounded into the
        // Rect overload, so either drawing path is caught.
        layout.draw(new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                if (paint.getColor() == Color.parseColor("#80FF0000")) {
                    bands.add(new Rect(rect));
                }
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                Rect r = new Rect();
                rect.round(r);
                drawRect(r, paint);
            }
        });

        List<Rect> expected = new ArrayList<>();
        expected.add(new Rect(0, 0, 1080, 63));
        // Bottom band: 1920 - 126 = 1794 down to 1920, full width.
        expected.add(new Rect(0, 1794, 1080, 1920));
        // Side bands span only between the top and bottom bands, from 63 to 1794.
        expected.add(new Rect(0, 63, 10, 1794));
        // Right band: 1080 - 20 = 1060 to 1080.
        expected.add(new Rect(1060, 63, 1080, 1794));
        assertEquals(expected, bands);
    }
}
