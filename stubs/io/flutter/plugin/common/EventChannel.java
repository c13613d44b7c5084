// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.plugin.common;

/**
 * Named stream: the other side sends "listen" and "cancel" method calls; events go back on the
 * same channel as success or error envelopes, and end of stream as an empty message.
 */
public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        EventSink[] active = new EventSink[1];
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                // Flutter catches and logs an exception thrown by this onCancel, but this stub
                // lets it escape before the new sink is made.
                if (active[0] != null) handler.onCancel(null);
                active[0] = new EventSink() {
                    private boolean ended;

                    @Override
                    public void success(Object event) {
                        if (!ended && active[0] == this) messenger.send(name, codec.encodeSuccessEnvelope(event));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        if (!ended && active[0] == this) {
                            messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                        }
                    }

                    @Override
                    public void endOfStream() {
                        if (ended || active[0] != this) return;
                        ended = true;
                        messenger.send(name, null);
                    }
                };
                try {
                    handler.onListen(call.arguments, active[0]);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    active[0] = null;
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else if (call.method.equals("cancel")) {
                if (active[0] == null) {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                    return;
                }
                active[0] = null;
                // If this onCancel throws, the exception escapes and no reply is sent; Flutter
                // instead catches it, logs it and replies with an error envelope.
                handler.onCancel(call.arguments);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else {
                reply.reply(null);
            }
        });
    }
}
