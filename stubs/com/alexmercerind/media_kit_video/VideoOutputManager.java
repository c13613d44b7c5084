// Stand-in for media_kit_video's output manager: one output per player handle.
package com.alexmercerind.media_kit_video;

import java.util.HashMap;

public class VideoOutputManager {
    /** Player handle to the texture id of its output. */
    private final HashMap<Long, Long> videoOutputs = new HashMap<>();
    private long nextTextureId = 1;

    /** Returns the texture id of the handle's output, creating it on the first call. */
    public synchronized long create(long handle) {
        Long id = videoOutputs.get(handle);
        if (id == null) {
            id = nextTextureId++;
            videoOutputs.put(handle, id);
        }
        return id;
    }

    public synchronized void dispose(long handle) {
        videoOutputs.remove(handle);
    }
}
