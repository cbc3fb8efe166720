package com.brarato.musca.chess.puzzle.services.internalstorage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Every primitive conversion here is little-endian, so the value 1 encodes as 01 00 00 00. Readers
 * and writers must agree on this order.
 */
public class SerializationUtils {

    /** <p>Deserializes an <code>Object</code> from the specified stream.</p>
     * <p>The stream will be closed once the object is read. This
     * avoids the need for a finally clause, and maybe also exception
     * handling, in the application code.</p>
     *
     * <p>The stream passed in is not buffered internally within this method.
     * This is the responsibility of your application if desired.</p>
     *
     * <p>If the delegate method throws an exception, the stream will
     * be closed before the exception is thrown.</p>
     *
     * @param <T> the object type to be deserialized
     * @param inputStream the serialized object input stream, must not be null
     * @return the deserialized object
     */
    public static <T> T deserialize(final InputStream inputStream) {
        if (inputStream == null) {
            throw new SerializationException("The InputStream must not be null");
        }
        ObjectInputStream in = null;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            // stream closed in the finally
            in = new ObjectInputStream(inputStream);
            @SuppressWarnings("unchecked")
            final T obj = (T) in.readObject();
            return obj;

        } catch (final ClassCastException | ClassNotFoundException | IOException ex) {
            throw new SerializationException(ex);
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * Serializes an <code>Object</code> to the specified stream.
     *
     * <p>The stream will be closed once the object is written.
     * This avoids the need for a finally clause, and maybe also exception
     * handling, in the application code.</p>
     *
     * <p>The stream passed in is not buffered internally within this method.
     * This is the responsibility of your application if desired.</p>
     *
     * @param obj the object to serialize to bytes, may be null
     * @param outputStream the stream to write to, must not be null
     * @throws SerializationException (runtime) if the serialization fails
     */
    public static void serialize(final Serializable obj, final OutputStream outputStream) {
        if (outputStream == null) {
            throw new SerializationException("The outputStream must not be null");
        }
        ObjectOutputStream out = null;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            // stream closed in the finally
            out = new ObjectOutputStream(outputStream);
            out.writeObject(obj);

        } catch (final IOException ex) {
            throw new SerializationException(ex);
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * Deserializes a single <code>Object</code> from an array of bytes.
     *
     * <p>If the call site incorrectly types the return value, a {@link ClassCastException}
     * is thrown from the call site. Without Generics in this declaration, the call site must
     * type cast and can cause the same ClassCastException. Note that in both cases, the
     * ClassCastException is in the call site, not in this method.</p>
     *
     * @param <T> the object type to be deserialized
     * @param objectData the serialized object, must not be null
     * @return the deserialized object
     */
    public static <T> T deserialize(final byte[] objectData) {
        if (objectData == null) {
            throw new SerializationException("The byte[] must not be null");
        }
        return deserialize(new ByteArrayInputStream(objectData));
    }

    /**
     * Serializes an <code>Object</code> to a byte array for
     * storage/serialization.
     *
     * @param obj the object to serialize to bytes
     * @return a byte[] with the converted Serializable
     * @throws SerializationException (runtime) if the serialization fails
     */
    public static byte[] serialize(final Serializable obj) {
        // 512 is only the starting capacity. The stream grows as needed.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        serialize(obj, baos);
        return baos.toByteArray();
    }

    /**
     * Reads the first 4 bytes. Fewer than 4 throws BufferUnderflowException.
     */
    public static float byteArrayToFloat(byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Reads the first 4 bytes. Fewer than 4 throws BufferUnderflowException, and extra bytes are
     * ignored.
     */
    public static int byteArrayToInteger(byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Needs at least 8 bytes.
     */
    public static long byteArrayToLong(byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Deep copy through Java serialization. Every reachable field must be Serializable, or a
     * SerializationException is thrown.
     */
    public static <T extends Serializable> T cloneObject(T object) {
        return deserialize(serialize(object));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T cloneObjectUsingGson(T object) {
        final Gson gson = new GsonBuilder().create();
        return (T) gson.fromJson(gson.toJson(object), object.getClass());
    }

    public static byte[] floatToByteArray(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    /**
     * Layout: a 4-byte count, then 4 bytes per value, so [7, 9] gives 12 bytes. A null array
     * writes only a count of 0, the same as an empty array.
     */
    public static byte[] intArrayToByteArray(Integer[] arr) {
        if(arr == null){
            return integerToByteArray(0);
        }

        int arrLength = arr.length;

        ByteArrayOutputStream outputStream = null;

        byte[] result;
        // On IOException the result falls back to a bare count of 0. A null element throws
        // NullPointerException when unboxed, and that is not caught here.
        try {
            outputStream = new ByteArrayOutputStream();
            outputStream.write(SerializationUtils.integerToByteArray(arrLength));
            for (Integer value : arr) {
                outputStream.write(SerializationUtils.integerToByteArray(value));
            }

            result = outputStream.toByteArray();

        } catch (IOException e) {
            //TODO: log
            result = SerializationUtils.integerToByteArray(0);
        }finally {
            FileUtils.closeQuietly(outputStream);
        }

        return result;
    }

    public static byte[] integerToByteArray(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static byte[] longToByteArray(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

}
