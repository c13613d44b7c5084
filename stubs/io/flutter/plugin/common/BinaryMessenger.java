// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Sends and receives binary messages on named channels. */
public interface BinaryMessenger {
    /** Where a handler runs; see {@link #makeBackgroundTaskQueue()}. */
    interface TaskQueue {}

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    TaskQueue makeBackgroundTaskQueue();

    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}
