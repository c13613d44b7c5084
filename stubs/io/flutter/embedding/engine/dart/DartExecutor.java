// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The platform end of the connection to Dart. With no Dart VM here, {@link #dart} is the other end:
 * whatever plays the Dart side sends and listens through it. Handlers without a task queue run on
 * the sender's thread; those with a background task queue run in order on that queue's thread. A
 * message to a channel Dart does not listen to yet waits for its handler, as Flutter's channel
 * buffers keep it (the newest one a channel).
 */
public class DartExecutor implements BinaryMessenger {
    private static final class Registration {
        final BinaryMessageHandler handler;
        final ExecutorService queue;

        Registration(BinaryMessageHandler handler, ExecutorService queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    private static final class BackgroundTaskQueue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
    }

    private final Map<String, Registration> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, Consumer<BinaryMessageHandler>> waiting = new ConcurrentHashMap<>();

    /** The Dart end: send() reaches the platform's handlers, setMessageHandler() hears the platform. */
    public final BinaryMessenger dart = new BinaryMessenger() {
        @Override
        public TaskQueue makeBackgroundTaskQueue() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            Registration registration = platformHandlers.get(channel);
            BinaryReply reply = callback == null ? r -> { } : callback;
            if (registration == null) {
                reply.reply(null);
            } else if (registration.queue == null) {
                registration.handler.onMessage(message, reply);
            } else {
                registration.queue.execute(() -> registration.handler.onMessage(message, reply));
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                dartHandlers.remove(channel);
                return;
            }
            dartHandlers.put(channel, handler);
            Consumer<BinaryMessageHandler> message = waiting.remove(channel);
            if (message != null) message.accept(handler);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
            setMessageHandler(channel, handler);
        }
    };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        return new BackgroundTaskQueue();
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = dartHandlers.get(channel);
        BinaryReply reply = callback == null ? r -> { } : callback;
        if (handler == null) waiting.put(channel, h -> h.onMessage(message, reply)); else handler.onMessage(message, reply);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            ExecutorService queue = taskQueue == null ? null : ((BackgroundTaskQueue) taskQueue).executor;
            platformHandlers.put(channel, new Registration(handler, queue));
        }
    }
}
