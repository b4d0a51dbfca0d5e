package de.dfki.tecs.http;

/**
 * One header line of a request or response, printed as "key: value".
 */
public class HttpHeader {

    public final String key;
    public final String value;

    public HttpHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + ": " + value;
    }
}
