/*
 * Pins the behaviour of small helpers: VersionHelper.compatible, the mapping between the MIME type
 * constants and Thrift protocols, DuplicateEventFilter's bounded memory of seen events, and the
 * value-or-error contract of Result.
 */
package de.dfki.tecs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.Version;
import de.dfki.tecs.net.Event;
import de.dfki.tecs.net.EventFactory;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;

public class UtilTest {

	@Test
	public void versionCompatibility() {
		// The four cases fix the expected rule: with equal majors, compatible holds when the
		// second version's minor is at least the first's, whatever the patches; the differing
		// major in the last case is refused.
		assertTrue(VersionHelper.compatible(new Version(0, 2, 3), new Version(0, 3, 0)));
		assertTrue(VersionHelper.compatible(new Version(0, 2, 9), new Version(0, 2, 0)));
		assertFalse(VersionHelper.compatible(new Version(0, 3, 0), new Version(0, 2, 3)));
		assertFalse(VersionHelper.compatible(new Version(0, 2, 3), new Version(1, 2, 3)));
	}

	@Test
	public void mimeTypesMapToProtocolsAndBack() throws Exception {
		TMemoryBuffer buffer = new TMemoryBuffer(16);
		for (String type : new String[]{MIMEProtocolFactory.APPLICATION_BINARY, MIMEProtocolFactory.APPLICATION_COMPACT,
				MIMEProtocolFactory.APPLICATION_JSON}) {
			TProtocol protocol = MIMEProtocolFactory.createProtocol(type, buffer);
			assertEquals(type, MIMEProtocolFactory.getContentType(protocol));
		}
		assertTrue(MIMEProtocolFactory.createProtocol(MIMEProtocolFactory.APPLICATION_COMPACT, buffer) instanceof TCompactProtocol);
		assertTrue(MIMEProtocolFactory.createProtocol(MIMEProtocolFactory.APPLICATION_JSON, buffer) instanceof TJSONProtocol);
		assertTrue(MIMEProtocolFactory.createProtocol(MIMEProtocolFactory.APPLICATION_BINARY, buffer) instanceof TBinaryProtocol);
		try {
			// A literal string outside the three constants must be refused with
			// IllegalArgumentException rather than mapped to a protocol.
			MIMEProtocolFactory.createProtocol("application/json", buffer);
			fail("unknown type accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void duplicateEventFilterDropsSeenEventsWithinBacklog() throws Exception {
		EventFactory factory = new EventFactory("me");
		Event first = factory.newEvent(".*", "PingEvent", new PingEvent(1));
		Event second = factory.newEvent(".*", "PingEvent", new PingEvent(1));
		Event third = factory.newEvent(".*", "PingEvent", new PingEvent(1));
		// With a backlog of 2, first is new and is then dropped as seen. Second and third count as
		// new even though their payloads equal first's. After them only second and third are
		// remembered, so first counts as new again.
		DuplicateEventFilter filter = new DuplicateEventFilter(2);
		assertFalse(filter.drop(first));
		assertTrue(filter.drop(first));
		assertFalse(filter.drop(second));
		assertFalse(filter.drop(third));
		assertFalse("the oldest was forgotten", filter.drop(first));
	}

	@Test
	public void resultHoldsValueOrError() {
		Result<String> success = Result.success("v");
		assertTrue(success.successful());
		assertEquals("v", success.getValue());
		Result<String> failure = Result.failure("broken");
		assertTrue(failure.failed());
		assertEquals("broken", failure.getError().getMessage());
		assertNull(Result.emptySuccess().getValue());
		try {
			failure.getValue();
			fail("value of a failure");
		} catch (IllegalStateException expected) {
		}
		try {
			success.getError();
			fail("error of a success");
		} catch (IllegalStateException expected) {
		}
		// Only the matching handler runs, and onSuccess returns the result so that onFailure can
		// chain: the success appends "s" and the failure appends "f".
		StringBuilder ran = new StringBuilder();
		success.onSuccess(r -> ran.append("s")).onFailure(r -> ran.append("f"));
		failure.onSuccess(r -> ran.append("s")).onFailure(r -> ran.append("f"));
		assertEquals("sf", ran.toString());
	}
}
