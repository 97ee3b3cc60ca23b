package com.gallatix.commons.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializes objects to bytes and back by Java serialization, for the tests.
 *
 * @param <T> the type of the objects
 */
public class JavaObjectSerializerEngine<T> {

    /**
     * Serialize an object.
     *
     * @param object the object to serialize
     * @return the serialized bytes
     * @throws IOException if the object cannot be serialized
     */
    public byte[] serialize(T object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data into the byte array, so toByteArray must
        // run after this block.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    /**
     * Deserialize an object.
     *
     * @param data the serialized bytes
     * @return the object
     * @throws IOException if the bytes cannot be read
     * @throws ClassNotFoundException if the object's class is unknown
     */
    @SuppressWarnings("unchecked")
    public T deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The cast is unchecked, so a wrong type surfaces only where the caller uses the
            // result as T.
            return (T) in.readObject();
        }
    }
}
