/*
 * Static wrappers that build picture-in-picture parameters and ask a MainActivity to enter
 * picture-in-picture mode; doNothing has an empty body.
 */
package org.daldavel.novastream;

import android.app.PictureInPictureParams;

/** Helpers for the picture-in-picture API. */
public abstract class PictureInPictureHelper {

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void doNothing() {}

    public static void enterPictureInPicture(MainActivity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
}
