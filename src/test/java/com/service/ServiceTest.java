/*
 * Drives the service client classes against a ServiceStandIn started on a local port with its DATA
 * set, through one ServiceConnection logged in as alice. start points ServiceConnection's static
 * home URL at that server, so every request in these tests goes there. The tests change shared
 * server data: a device is renamed and then restored, SHED is deleted, and permissions for bob are
 * added and later removed.
 */
package com.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServiceStandIn;

/** Jobs 38-42: the service client against the REST service stand-in. */
class ServiceTest {
	static final String FRONT = "0102030405060708", GARAGE = "1112131415161718", SHED = "2122232425262728";
	static ServiceStandIn service;
	static ServiceConnection alice;
	static String aliceKey;

	@BeforeAll
	static void start() throws Exception {
		service = new ServiceStandIn("127.0.0.1", 0, ServiceStandIn.DATA);
		ServiceConnection.setHomeUrl(service.getHomeUrl());
		// The connection is given the authentication key derived by Password, not the clear
		// password.
		aliceKey = new Password("alice-password", "alice").getAuthenticationKey();
		alice = new ServiceConnection();
		alice.setUsername("alice");
		alice.setPassword(aliceKey);
	}

	@AfterAll
	static void stop() {
		service.close();
	}

	@Test
	void tokensAndRenewal() throws Exception {
		Jwt jwt = alice.getJWT();
		assertEquals("alice", jwt.getSubject());
		// While the token is still valid, getCurrentJwtOrRenew returns the same token.
		assertEquals(jwt.getJWTToken(), alice.getCurrentJwtOrRenew().getJWTToken());

		// After the server expires its tokens, the next request still succeeds, and
		// getCurrentJwtOrRenew then returns a different token.
		service.expireTokens();
		assertEquals("Front door", new ServiceDevice(FRONT, alice).getName());
		assertNotEquals(jwt.getJWTToken(), alice.getCurrentJwtOrRenew().getJWTToken());

		// The signature segment of the current token is replaced, and the next request is still
		// expected to succeed.
		alice.setJWT(new Jwt(jwt.getJWTToken().substring(0, jwt.getJWTToken().lastIndexOf('.')) + ".Zm9yZ2Vk"));
		assertEquals("client-alice", new ServiceUser("alice", alice).getClientId());

		ServiceConnection wrong = new ServiceConnection();
		wrong.setUsername("alice");
		wrong.setPassword(new Password("not-her-password", "alice").getAuthenticationKey());
		// A key derived from another password is refused with SERVICE_EXCEPTION_INVALID_PASSWORD.
		assertEquals(ServerException.SERVICE_EXCEPTION_INVALID_PASSWORD, assertThrows(ServerException.class, wrong::getJWT).getCode());
		// The basic token is base64 of the username, a colon and the derived key.
		assertEquals("alice:" + aliceKey, new String(java.util.Base64.getDecoder().decode(alice.getBasicAuthenticationToken())));
	}

	@Test
	void devices() throws Exception {
		ServiceDevice front = new ServiceDevice(FRONT, alice);
		assertTrue(front.getStoreOnServer());
		assertEquals("Springfield", new JSONObject(front.getAddress().toJSONString()).getString("city"));
		// The name holds quotes and a backslash, which must survive the JSON update and read back
		// intact. The old name is then restored for the other checks.
		front.setName("Back \"door\" \\ 2");
		front.update();
		assertEquals("Back \"door\" \\ 2", new ServiceDevice(FRONT, alice).getName());
		front.setName("Front door");
		front.update();

		// Filtered by role DEVICE_SUPERA and enabled status, the list holds only FRONT.
		ServiceDeviceList enabled = new ServiceDeviceList(Permission.DEVICE_SUPERA, ServiceDevice.SERVICE_DEVICE_STATUS_ENABLED, alice);
		assertEquals(1, enabled.size());
		assertEquals(FRONT, enabled.get(0).getDeviceId());
		assertTrue(enabled.get(0).getStoreOnServer());
		assertEquals("1 Main Street", new JSONObject(enabled.get(0).getAddress().toJSONString()).getString("street"));
		assertEquals(1, new ServiceDeviceList(PermissionList.ANY, ServiceDevice.SERVICE_DEVICE_STATUS_DISABLED, alice).size());

		// Once SHED is deleted it can no longer be read, and a second delete by its id returns 0.
		new ServiceDevice(SHED, alice).deleteDevice();
		assertThrows(ServerException.class, () -> new ServiceDevice(SHED, alice));
		assertEquals(0, ServiceDevice.delete(SHED, alice));
	}

	@Test
	void permissions() throws Exception {
		Permission mine = new Permission("alice", FRONT, false, alice);
		assertEquals(Permission.DEVICE_SUPERA, mine.getRoleOnDevice());
		// This permission starts without a key store; a backup-type key store is added below, and
		// that is what is read back.
		assertNull(mine.getKeyStore());
		// getJwt, called with alice's key, yields a token bound to FRONT.
		assertEquals(FRONT, new Jwt(mine.getJwt(aliceKey)).getDeviceId());

		ServiceKeyStore keyStore = new ServiceKeyStore();
		keyStore.generateKey(null, ServiceKeyStore.KEY_ENCRYPTION_ALGO_EMPTY);
		keyStore.setKeyType(ServiceKeyStore.KEY_STORE_KEY_TYPE_BACKUP);
		mine.setKeyStore(keyStore);
		mine.setNick("Al \"the\" \\ one");
		mine.update();
		Permission read = new Permission("alice", FRONT, true, alice);
		assertEquals("Al \"the\" \\ one", read.getNick());
		assertTrue(read.getKeyStore().isTypeBackUp());
		assertEquals(1, new PermissionList(Permission.PERMISSION_STATUS_ENABLED, ServiceKeyStore.KEY_STORE_KEY_TYPE_BACKUP,
				ServiceKeyStore.KEY_ENCRYPTION_ALGO_EMPTY, alice).getTotalCount());
		assertEquals(2, new PermissionList(PermissionList.ANY, Permission.PERMISSION_STATUS_ENABLED, alice).getItems().size());

		Permission bob = new Permission(alice);
		bob.setUsername("bob");
		bob.setDeviceId(GARAGE);
		bob.setNick("Bob");
		bob.setRoleOnDevice(Permission.DEVICE_USER);
		bob.setStatus(Permission.PERMISSION_STATUS_NEW);
		bob.setUserId("u-bob");
		// assign with no argument creates bob's NEW permission on GARAGE. For SHED, assign takes a
		// device initial password, and a wrong one fails with
		// SERVICE_EXCEPTION_INVALID_DEVICE_INITIAL_PASSWORD.
		bob.assign();
		assertTrue(new Permission("bob", GARAGE, false, alice).isNew());
		bob.setDeviceId(SHED);
		assertEquals(ServerException.SERVICE_EXCEPTION_INVALID_DEVICE_INITIAL_PASSWORD,
				assertThrows(ServerException.class, () -> bob.assign("00000000000000000000000000000000")).getCode());
		bob.assign("202122232425262728292A2B2C2D2E2F");

		// With every filter set to ANY, the overview holds five entries; filter then narrows that
		// set by role and status.
		PermissionOverviewList overview = new PermissionOverviewList(PermissionList.ANY, PermissionList.ANY, PermissionList.ANY, PermissionList.ANY, alice);
		assertEquals(5, overview.getElementsCount());
		assertEquals(2, overview.filter(PermissionList.DEVICE_ANY_ADMINISTRATOR, PermissionList.ANY).getElementsCount());
		assertEquals(3, overview.filter(Permission.DEVICE_USER, Permission.PERMISSION_STATUS_NEW).getElementsCount());
		assertEquals("Garage", overview.filter(Permission.DEVICE_ADMINISTRATOR, PermissionList.ANY).getItem(0).getDeviceName());

		// An object holding only a username makes the constructor throw a JSONException.
		assertThrows(JSONException.class, () -> new Permission(new JSONObject().put("username", "bob")));
		// Each delete removes one of bob's permissions, after which the GARAGE permission can no
		// longer be read.
		assertEquals(1, PermissionList.delete("bob", GARAGE, alice));
		assertEquals(1, bob.delete());
		assertThrows(ServerException.class, () -> new Permission("bob", GARAGE, false, alice));
	}

	@Test
	void certificate() throws Exception {
		X509Certificate certificate = (X509Certificate) ServiceCertificate.getCertificate("alice", alice);
		// The certificate issued for alice must carry the subject CN=alice.
		assertEquals("CN=alice", certificate.getSubjectX500Principal().getName());
	}
}
