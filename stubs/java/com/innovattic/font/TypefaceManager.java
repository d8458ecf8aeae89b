// Stand-in for the outside library com.innovattic.font, written for this project
// (not the library's real code). Loads typefaces from the app's assets by the
// name given and caches them.
package com.innovattic.font;

import android.app.Application;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {

    private static TypefaceManager sInstance;

    private final Map<String, Typeface> mCache = new HashMap<>();

    private TypefaceManager() {
    }

    public static synchronized TypefaceManager getInstance() {
        if (sInstance == null) {
            sInstance = new TypefaceManager();
        }
        return sInstance;
    }

    /** Returns the typeface stored in the app's assets as fonts/{@code name}.ttf, loading it once. */
    public synchronized Typeface getTypeface(String name) {
        Typeface typeface = mCache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(currentApplication().getAssets(), "fonts/" + name + ".ttf");
            mCache.put(name, typeface);
        }
        return typeface;
    }

    // getInstance() takes no Context, so the running application is looked up instead.
    private static Application currentApplication() {
        Application app = null;
        try {
            app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (ReflectiveOperationException e) {
            // handled below
        }
        if (app == null) {
            throw new IllegalStateException("No application available to load fonts");
        }
        return app;
    }
}
