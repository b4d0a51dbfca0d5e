/*
 * Maps between the three Thrift media-type strings and Thrift protocol objects in both directions.
 * createProtocol wraps a transport in the protocol named by a Content-Type value, and
 * getContentType gives back the value for an existing protocol, so the type read from a request
 * can be written again on the reply.
 */
package de.dfki.tecs.util;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MIMEProtocolFactory {
    private static final Logger log = LoggerFactory.getLogger(MIMEProtocolFactory.class);
    public static final String APPLICATION_BINARY = "application/vnd.apache.thrift.binary";
    public static final String APPLICATION_COMPACT = "application/vnd.apache.thrift.compact";
    /**
     * The JSON type carries a charset parameter. A header must contain it exactly as written here
     * to match; the bare type without it falls to the default branch and is rejected.
     */
    public static final String APPLICATION_JSON = "application/vnd.apache.thrift.json; charset=utf-8";

    public static final TProtocol createProtocol(String contentType, TTransport transport) {
        if (contentType == null) {
            throw new IllegalArgumentException("Content-Type cannot be null");
        }

        // The switch compares whole strings with equals, so any difference in case or spacing is
        // rejected.
        switch (contentType) {
            case APPLICATION_BINARY:
                return new TBinaryProtocol(transport);
            case APPLICATION_COMPACT:
                return new TCompactProtocol(transport);
            case APPLICATION_JSON:
                return new TJSONProtocol(transport);
            default: {
                log.error("Invalid Content-Type {}. Please use registered thrift media types: http://www.iana.org/assignments/media-types/media-types.xhtml", contentType);
                throw new IllegalArgumentException("Content-Type should be one of registered media types: http://www.iana.org/assignments/media-types/media-types.xhtml");
            }
        }
    }

    /**
     * The checks use instanceof, so a subclass of one of these protocols maps to the same type as
     * its parent.
     */
    public static final String getContentType(TProtocol protocol) {
        if(protocol instanceof TBinaryProtocol) {
            return APPLICATION_BINARY;
        } else if(protocol instanceof  TCompactProtocol){
            return APPLICATION_COMPACT;
        } else if(protocol instanceof TJSONProtocol) {
            return APPLICATION_JSON;
        }
        throw new IllegalArgumentException("Unknown Protocol " + protocol);
    }

}
