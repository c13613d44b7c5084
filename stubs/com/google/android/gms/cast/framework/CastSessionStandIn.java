// Stand-in for Google Play services' CastSession (see ShadowCastContext): a session on one device, made
// by SessionManagerStandIn without Play services' constructors, with the receiver's media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSessionStandIn extends CastSession {
    CastDevice device;
    RemoteMediaClient client;
    boolean connected;

    private CastSessionStandIn() {
        super(null, null, null, null, null, null); // never run: made by SessionManagerStandIn.bare
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public CastDevice getCastDevice() {
        return device;
    }

    @Override
    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }
}
