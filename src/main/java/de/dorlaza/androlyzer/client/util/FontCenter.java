package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * An utility class for loading custom fonts across the application. It gives
 * access to different fonts, e.g. title, header, and content. Since the classes
 * parameter needs only to be bound once, you need to call method
 * {@link #getInstance(Context)} once on initializing the application.
 *
 */
public final class FontCenter {

    /** a single instance of this class. */
    private static FontCenter inst = null;

    /** context of this app to load / access assets from. */
    private Context mCtx = null;

    /**
     * To instantiate, you must give a Context to FontCenter. This may be done
     * by calling {@link #getInstance(Context)} once per application.
     * Use this Context if you plan to use only this single FontCenter instance for the entire application. Do not pass
     * activity contexts in order to prevent memory leaks.
     *
     * @param ctx
     *            a Context.
     *
     * @see Context
     */
    private FontCenter(Context ctx) {
        super();
        mCtx = ctx;
    }

    /**
     * Returns the single instance of this class. The static FontCenter is held
     * by the application Context that is provided here. Upon the first
     * invocation of this method, if the instance has not been created yet, it
     * will be instantiated by using the given context.
     *
     * @param ctx
     *            an application Context.
     * @return a FontCenter instance.
     *
     * @see Context
     */
    public static FontCenter getInstance(Context ctx) {
        if (inst == null) {
            inst = new FontCenter(ctx);
        }

        return inst;
    }

    /**
     * Font for larger text, e.g. Titles, sections, etc. Use this font for
     * better user experience.
     *
     * @return a typeface with medium font weight
     */
    public Typeface getMidFont() {
        return Typeface.createFromAsset(mCtx.getAssets(), "fonts/TitilliumText22L004.otf");
    }

    /**
     * Regular font for normal text reading, readability,... Use this font for
     * better user experience.
     *
     * @return a regular typeface.
     */
    public Typeface getRegFont() {
        return Typeface.createFromAsset(mCtx.getAssets(), "fonts/TitilliumText22L003.otf");
    }

    /**
     * THIN font for normal text reading, readability,... Use this font for
     * better user experience.
     *
     * @return a thin typeface.
     */
    public Typeface getThinFont() {
        return Typeface.createFromAsset(mCtx.getAssets(), "fonts/TitilliumText22L001.otf");
    }

    /**
     * BOLD font for normal text reading, readability,... Use this font for
     * better user experience.
     *
     * @return a bold typeface.
     */
    public Typeface getBoldFont() {
        return Typeface.createFromAsset(mCtx.getAssets(), "fonts/TitilliumText22L005.otf");
    }
}
