/*
 * Consumer of a T whose apply may throw a Thrift TException.
 */
package de.dfki.tecs.util;

import org.apache.thrift.TException;

public interface TConsumer<T> {
    void apply(T t) throws TException;
}
