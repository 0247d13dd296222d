/*
 * Checks DiscoResolver.resolve against the StubServer: a known app found by app id or by package
 * plus signature, and the refused, gone, wrong-signature and no-server outcomes, each read from
 * the fields of the returned DiscoResult.
 */
package com.evriza.capptain.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evriza.capptain.android.service.DiscoResolver.DiscoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoResolverTest {

	@Test
	public void resolvesKnownAppByIdAndByPackageAndSignature() {
		StubServer server = StubServer.start();
		// With only the device and app ids, resolve sends one GET carrying both in its query.
		DiscoResult byId = DiscoResolver.resolve("device1", "mcm000001", null, null);
		assertNull(byId.error);
		assertFalse(server.hits("GET https://api.prod.capptain.com/xmpp-disco?deviceid=device1&appid=mcm000001").isEmpty());
		assertEquals("mcm000001.capptain.example", byId.domain);
		assertEquals("xmpp.capptain.example", byId.hostname);
		assertEquals(5222, byId.port);
		assertEquals("services.capptain.example", byId.serviceDomain);
		assertEquals("mcm000001", byId.appId);

		// Without an app id, the package and signature must lead to the same app and the same
		// domain.
		DiscoResult byPackage = DiscoResolver.resolve("device1", null, "com.brimelia.mcm", "mcm-release-signature");
		assertNull(byPackage.error);
		assertEquals("mcm000001", byPackage.appId);
		assertEquals("mcm000001.capptain.example", byPackage.domain);
	}

	@Test
	public void refusedGoneWrongSignatureAndNoAnswer() {
		StubServer server = StubServer.start();
		DiscoResult refused = DiscoResolver.resolve("device1", "blocked001", null, null);
		assertTrue(refused.forbidden);
		assertFalse(refused.gone);
		DiscoResult gone = DiscoResolver.resolve("device1", "retired001", null, null);
		assertTrue(gone.gone);
		assertFalse(gone.forbidden);
		// A wrong signature gives an error but neither flag, so a caller can tell it from a
		// refusal.
		DiscoResult wrongSignature = DiscoResolver.resolve("device1", null, "com.brimelia.mcm", "other-signature");
		assertNotNull(wrongSignature.error);
		assertNull(wrongSignature.appId);
		assertFalse(wrongSignature.forbidden || wrongSignature.gone);

		// Stopping the server is how the no-answer case is made; the finally block starts it again
		// for the tests that follow.
		server.stop();
		try {
			DiscoResult noAnswer = DiscoResolver.resolve("device1", "mcm000001", null, null);
			assertNotNull(noAnswer.error);
			assertNull(noAnswer.domain);
			assertFalse(noAnswer.forbidden || noAnswer.gone);
		} finally {
			StubServer.start();
		}
	}
}
