package com.gallatix.commons;

import java.io.Serializable;

/**
 * An object that serves only as the lock of <code>synchronized</code> blocks. It is {@link Serializable} so that the
 * objects holding one in a field can be serialized.
 *
 */
public class Mutex implements Serializable {

    private static final long serialVersionUID = 4092367541863125987L;
}
