// Stand-in for Google Play services' Cast (a Robolectric shadow, registered in robolectric.properties):
// one CastContext an app process, made from the manifest's OptionsProvider. Cast receivers on the
// network are published to androidx MediaRouter as routes of the options' receiver application, so
// the chooser lists them; the route a user selects there starts a CastSessionStandIn
// (SessionManagerStandIn) whose RemoteMediaClientStandIn plays what it is asked to load.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(CastContext.class)
public class ShadowCastContext {
    private static CastContext shared;
    private static Context sharedApp;
    private static Receivers receivers;
    private SessionManagerStandIn sessionManager;
    private MediaRouteSelector selector;

    /** Play services' own set-up is not run (getSharedInstance passes nulls); getSharedInstance sets what the stand-in needs. */
    @Implementation
    protected void __constructor__(Context context, CastOptions options, List<?> sessionProviders,
            @ClassName("com.google.android.gms.internal.cast.zzbd") Object router,
            @ClassName("com.google.android.gms.cast.internal.zzn") Object client) {}

    @Implementation
    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (shared != null && sharedApp == app) return shared;
        try {
            // A new Application is a new process: it starts with a new router, as Android's would.
            MediaRouter.resetGlobalRouter();
            Bundle meta = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            OptionsProvider provider = (OptionsProvider) Class.forName(
                    meta.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)).getDeclaredConstructor().newInstance();
            String category = CastMediaControlIntent.categoryForCast(
                    provider.getCastOptions(app).getReceiverApplicationId());
            Constructor<?> constructor = CastContext.class.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            CastContext cast = (CastContext) constructor.newInstance(new Object[constructor.getParameterCount()]);
            ShadowCastContext shadow = Shadow.extract(cast);
            shadow.selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
            shadow.sessionManager = new SessionManagerStandIn(app);
            MediaRouter router = MediaRouter.getInstance(app);
            receivers = new Receivers(app, category);
            router.addProvider(receivers);
            router.addCallback(shadow.selector, shadow.sessionManager.routes(), MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            shared = cast;
            sharedApp = app;
            return cast;
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | RuntimeException e) {
            throw new IllegalStateException("Cast options provider not available", e);
        }
    }

    @Implementation
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    @Implementation
    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    /** A Cast receiver with this friendly name comes up on the network. */
    public static void addDevice(String friendlyName) {
        receivers.names.add(friendlyName);
        receivers.publish();
    }

    /** The receivers as MediaRouter routes, each carrying its CastDevice in its extras as Play services' routes do. */
    private static final class Receivers extends MediaRouteProvider {
        final Set<String> names = new LinkedHashSet<>();
        private final String category;

        Receivers(Context context, String category) {
            super(context);
            this.category = category;
        }

        void publish() {
            MediaRouteProviderDescriptor.Builder routes = new MediaRouteProviderDescriptor.Builder();
            for (String name : names) {
                IntentFilter filter = new IntentFilter();
                filter.addCategory(category);
                Bundle extras = new Bundle();
                device(name).putInBundle(extras);
                routes.addRoute(new MediaRouteDescriptor.Builder(name, name).addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV).setExtras(extras).build());
            }
            setDescriptor(routes.build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {};
        }

        /** The device as Play services parcels it: field 2 its id, field 4 its friendly name. */
        private static CastDevice device(String name) {
            Parcel parcel = Parcel.obtain();
            int header = SafeParcelWriter.beginObjectHeader(parcel);
            SafeParcelWriter.writeString(parcel, 2, "device-" + name, false);
            SafeParcelWriter.writeString(parcel, 4, name, false);
            SafeParcelWriter.finishObjectHeader(parcel, header);
            parcel.setDataPosition(0);
            CastDevice device = CastDevice.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return device;
        }
    }
}
