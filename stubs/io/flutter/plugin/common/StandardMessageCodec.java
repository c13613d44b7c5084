// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter's standard binary encoding: one type byte per value, little-endian numbers, sizes in one
 * byte below 254 (254: two more bytes, 255: four more), doubles aligned to 8 bytes.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    /**
     * Flutter's codec also encodes BigInteger and int, long, float and double arrays, but here
     * those values hit the unsupported-value throw on write and the corrupted-message throw on
     * read.
     */
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6,
            STRING = 7, BYTE_ARRAY = 8, LIST = 12, MAP = 13;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, message);
        return toBuffer(out);
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) return null;
        // Flutter's codec uses the device's native byte order, but this stub always uses
        // little-endian.
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(message);
        if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        return value;
    }

    static ByteBuffer toBuffer(ByteArrayOutputStream out) {
        return ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Flutter's writeValue and readValueOfType are protected, so a subclass can add its own types;
     * these helpers are static, so no subclass can extend the encoding.
     */
    static void writeValue(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            writeBytes(out, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(((Number) value).intValue()));
        } else if (value instanceof Long) {
            out.write(LONG);
            writeBytes(out, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((Long) value));
        } else if (value instanceof Double || value instanceof Float) {
            out.write(DOUBLE);
            while (out.size() % 8 != 0) out.write(0);
            writeBytes(out, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(((Number) value).doubleValue()));
        } else if (value instanceof CharSequence) {
            out.write(STRING);
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            writeSize(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof byte[]) {
            out.write(BYTE_ARRAY);
            writeSize(out, ((byte[]) value).length);
            out.write((byte[]) value, 0, ((byte[]) value).length);
        } else if (value instanceof List) {
            out.write(LIST);
            writeSize(out, ((List<?>) value).size());
            for (Object item : (List<?>) value) writeValue(out, item);
        } else if (value instanceof Map) {
            out.write(MAP);
            writeSize(out, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, ByteBuffer buffer) {
        out.write(buffer.array(), 0, buffer.capacity());
    }

    private static void writeSize(ByteArrayOutputStream out, int size) {
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            writeBytes(out, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putChar((char) size));
        } else {
            out.write(255);
            writeBytes(out, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(size));
        }
    }

    private static int readSize(ByteBuffer buffer) {
        int b = buffer.get() & 0xff;
        if (b < 254) return b;
        return b == 254 ? buffer.getChar() : buffer.getInt();
    }

    static Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        byte type = buffer.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                while (buffer.position() % 8 != 0) buffer.get();
                return buffer.getDouble();
            case STRING: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case BYTE_ARRAY: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return bytes;
            }
            case LIST: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(buffer));
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }
}
