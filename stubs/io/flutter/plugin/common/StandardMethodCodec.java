// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Method calls as [method, arguments]; replies as 0 + result, or 1 + code, message, details.
 */
public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandardMessageCodec.writeValue(out, methodCall.method);
        StandardMessageCodec.writeValue(out, methodCall.arguments);
        return StandardMessageCodec.toBuffer(out);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        methodCall.order(ByteOrder.LITTLE_ENDIAN);
        Object method = StandardMessageCodec.readValue(methodCall);
        Object arguments = StandardMessageCodec.readValue(methodCall);
        if (method instanceof String && !methodCall.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        StandardMessageCodec.writeValue(out, result);
        return StandardMessageCodec.toBuffer(out);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        StandardMessageCodec.writeValue(out, errorCode);
        StandardMessageCodec.writeValue(out, errorMessage);
        StandardMessageCodec.writeValue(out, errorDetails);
        return StandardMessageCodec.toBuffer(out);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = StandardMessageCodec.readValue(envelope);
            if (!envelope.hasRemaining()) return result;
        } else if (flag == 1) {
            Object code = StandardMessageCodec.readValue(envelope);
            Object message = StandardMessageCodec.readValue(envelope);
            Object details = StandardMessageCodec.readValue(envelope);
            if (code instanceof String && !envelope.hasRemaining()) {
                // If the message is neither null nor a string, this cast throws
                // ClassCastException; Flutter's codec throws the corrupted-envelope error instead.
                throw new FlutterException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
