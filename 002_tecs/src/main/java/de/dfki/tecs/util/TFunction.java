/*
 * Function from T to R whose apply may throw a Thrift TException.
 */
package de.dfki.tecs.util;

import org.apache.thrift.TException;

public interface TFunction<T, R> {
    R apply(T t) throws TException;
}
