package stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Google Maps renderer, which Play services load into the app and the Android
 * host does not have: the map fragment hands its callback a GoogleMap that draws nothing. Its
 * markers keep the positions they are given; every other call does nothing and answers empty.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) throws Exception {
        // Unlike the library, this does not throw when getMapAsync is called off the main thread.
        for (Class<?> factory : new Class<?>[] {BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Field renderer : factory.getDeclaredFields()) {
                if (renderer.getType().isInterface()) {
                    renderer.setAccessible(true);
                    renderer.set(null, blank(renderer.getType(), null));
                }
            }
        }
        GoogleMap map = new GoogleMap((IGoogleMapDelegate) blank(IGoogleMapDelegate.class, null));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** A renderer object of the type that answers its position, or empty; a marker added is at its options' position. */
    private static Object blank(Class<?> type, LatLng position) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Class<?> answer = method.getReturnType();
            if (answer == LatLng.class) {
                return position;
            }
            if (answer.isInterface()) {
                boolean marker = args != null && args.length == 1 && args[0] instanceof MarkerOptions;
                return blank(answer, marker ? ((MarkerOptions) args[0]).getPosition() : null);
            }
            return answer.isPrimitive() && answer != void.class ? Array.get(Array.newInstance(answer, 1), 0) : null;
        });
    }
}
