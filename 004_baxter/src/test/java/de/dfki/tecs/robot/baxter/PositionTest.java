/*
 * Checks that the Thrift-generated Position survives serialization with the binary and tuple
 * protocols. It also checks that a null field comes back unset through the tuple protocol, and
 * that Reference_sys maps numeric values to constants. Both roundTrip overloads serialize and
 * deserialize with the same protocol factory; the three-argument one lets the caller choose the
 * object read into.
 */
package de.dfki.tecs.robot.baxter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TTupleProtocol;
import org.junit.Test;

public class PositionTest {

    private static Position roundTrip(Position p, TProtocolFactory protocol) throws Exception {
        return roundTrip(p, protocol, new Position());
    }

    /**
     * Deserializes into read in place, so any field the stream does not carry keeps whatever read
     * held before.
     */
    private static Position roundTrip(Position p, TProtocolFactory protocol, Position read) throws Exception {
        new TDeserializer(protocol).deserialize(read, new TSerializer(protocol).serialize(p));
        return read;
    }

    @Test
    public void keepsAllSixFieldsThroughBinaryAndTuple() throws Exception {
        Position p = new Position("1.0", "2.0", "3.0", "-1.0", "-2.0", "-3.0");
        // Each protocol is checked on its own with the same source object, comparing the whole
        // object and one field from each side.
        for (TProtocolFactory protocol : new TProtocolFactory[]{new TBinaryProtocol.Factory(), new TTupleProtocol.Factory()}) {
            Position read = roundTrip(p, protocol);
            assertEquals(p, read);
            assertEquals("-3.0", read.Z_right);
            assertEquals("1.0", read.X_left);
        }
    }

    @Test
    public void nullFieldStaysUnsetThroughTuple() throws Exception {
        Position p = new Position("1.0", "2.0", "3.0", "4.0", "5.0", "6.0");
        // A null field counts as unset, and the tuple protocol writes a bitset of set fields and
        // skips unset ones, so Y_left is absent from the stream.
        p.Y_left = null;
        // a new Position starts with "" in every field, so the reader starts from one without Y_left
        Position target = new Position();
        target.unsetY_left();
        Position read = roundTrip(p, new TTupleProtocol.Factory(), target);
        // Y_left stays unset only because the target started unset, while the fields after it,
        // such as Z_left and Z_right, are still read correctly.
        assertFalse(read.isSetY_left());
        assertTrue(read.isSetZ_left());
        assertEquals("6.0", read.Z_right);
    }

    @Test
    public void referenceSystemByValue() {
        // Values 0 and 1 map to the two constants, and any other value, such as 2 or -1, gives
        // null rather than an exception.
        assertEquals(Reference_sys.ABSOLUTE, Reference_sys.findByValue(0));
        assertEquals(Reference_sys.RELATIVE, Reference_sys.findByValue(1));
        assertNull(Reference_sys.findByValue(2));
        assertNull(Reference_sys.findByValue(-1));
    }
}
