/*
 * Applies a font read from the app's assets to a span of text, and loads each font file only once
 * into a static cache that all spans share.
 */
package com.obvetor.ibks_config_tool.utilities;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * Span that draws its text with a font file from assets/fonts/.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Loaded typefaces by file name; a span is created on every text update.
     */
    private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    /**
     * Loads fonts/typefaceName from the assets, or takes it from the cache.
     */
    public TypefaceSpan(Context context, String typefaceName) {
        // On a cache hit no asset is read; the key is the bare file name, so spans made with the
        // same name share one Typeface.
        mTypeface = sTypefaceCache.get(typefaceName);

        if (mTypeface == null) {
            // On a miss the file is read from fonts/<name> and stored, which evicts the least
            // recently used entry once twelve are held.
            mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    String.format("fonts/%s", typefaceName));
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    /**
     * Measuring and drawing set the same typeface and flags, so the widths measured match the text
     * drawn.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
        // Needed for proper text rendering.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
