/*
 * Contract for types that convert themselves to and from bytes.
 */
package com.brarato.musca.chess.puzzle.services.internalstorage;

import java.io.IOException;

public interface ByteArrayAware {

    ByteArrayAware fromByteArray(byte[] bytes);

    byte[] toByteArray() throws IOException;
}
