package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's system class loader, which holds the framework's classes: a Resources
 * made with the public constructor (the app's CustomRes) inflates drawables with
 * ClassLoader.getSystemClassLoader(), which on the host is the JVM's and loads framework drawable
 * classes (progress_medium_material's AnimationScaleListDrawable) outside the Android host. This
 * shadow has every DrawableInflater load them with the host's own loader.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {
    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        // The classLoader argument is ignored, unlike the framework, which loads drawable classes
        // with it.
        reflector(DrawableInflaterReflector.class, realInflater).__constructor__(res, DrawableInflater.class.getClassLoader());
    }

    @ForType(DrawableInflater.class)
    interface DrawableInflaterReflector {
        @Direct
        void __constructor__(Resources res, ClassLoader classLoader);
    }
}
