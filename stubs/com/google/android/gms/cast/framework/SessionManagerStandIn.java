// Stand-in for Google Play services' Cast SessionManager (see ShadowCastContext): a Cast route selected
// in MediaRouter starts a session on its device, its unselection ends it.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClientStandIn;

import sun.reflect.ReflectionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManagerStandIn extends SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private final MediaRouter router;
    private CastSessionStandIn current;

    SessionManagerStandIn(Context context) {
        super(null, context);
        router = MediaRouter.getInstance(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        // The type argument is ignored, so every listener hears Cast sessions, whereas Play
        // services' SessionManager registers a listener for that session class only.
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    @Override
    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    @Override
    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Ends the session by leaving its route; stopCasting also stops what the receiver plays. */
    @Override
    public void endCurrentSession(boolean stopCasting) {
        if (current == null) return;
        if (stopCasting) current.getRemoteMediaClient().stop();
        router.unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
    }

    MediaRouter.Callback routes() {
        return new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                CastSessionStandIn session = bare(CastSessionStandIn.class);
                session.device = CastDevice.getFromBundle(route.getExtras());
                session.client = bare(RemoteMediaClientStandIn.class);
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(session);
                session.connected = true;
                current = session;
                String id = UUID.randomUUID().toString();
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(session, id);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                CastSessionStandIn session = current;
                if (session == null) return;
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(session);
                session.connected = false;
                current = null;
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
            }
        };
    }

    /** A stand-in made without running a constructor: Play services' constructors need its module, which is not here. */
    private static <T> T bare(Class<T> type) {
        try {
            return type.cast(ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(type, Object.class.getDeclaredConstructor()).newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
