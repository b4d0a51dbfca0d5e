/*
 * Turns a URI string into a URI, raising an unchecked IllegalArgumentException with the parse
 * error for malformed input.
 */
package de.dfki.tecs.misc;

import java.net.URI;
import java.net.URISyntaxException;

public class Util {

    public static URI createURI(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("Invalid URI " + uri, ex);
        }
    }
}
