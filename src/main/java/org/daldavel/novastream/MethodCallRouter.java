/*
 * Forwards each channel call to one static MainActivity handler. The integer route id, fixed at
 * construction, selects that handler, so a single class can serve several channels.
 */
package org.daldavel.novastream;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Routes MethodChannel calls to the MainActivity handler chosen by the route id. */
public final class MethodCallRouter implements MethodChannel.MethodCallHandler {

    public final int routeId;
    public final MainActivity activity;

    public MethodCallRouter(MainActivity activity, int routeId) {
        this.routeId = routeId;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (routeId) {
            case 0:
                MainActivity.handleWakeLockCall(activity, call, result);
                break;
            case 1:
                MainActivity.handleInstallerCall(activity, call, result);
                break;
            case 2:
                MainActivity.handleOpenUrlCall(activity, call, result);
                break;
            case 3:
                MainActivity.handlePipCall(activity, call, result);
                break;
            // Every id other than 0 to 3, negative ids included, goes to the pending deep-link
            // handler.
            default:
                MainActivity.handlePendingDeepLinkCall(activity, call, result);
                break;
        }
    }
}
