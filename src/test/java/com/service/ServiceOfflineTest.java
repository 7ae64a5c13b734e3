/*
 * Tests the service-side value types that need no server: password key derivation, JWT parsing,
 * the certificate signing request JSON, and ServiceKeyStore ciphering. part builds base64url token
 * segments without padding, the form the Jwt tests feed in. The key store tests round-trip through
 * toJSONString and the JSONObject constructor, so the JSON fields on both sides must stay in step.
 */
package com.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServiceOfflineTest {

	private static String part(String json) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void passwordDerivesKeysPerSalt() throws Exception {
		// The second constructor argument acts as a salt. The same password and name give the same
		// 64-hex-digit authentication key, another name gives a different key, and the encryption
		// key differs from the authentication key.
		Password a = new Password("secret", "alice");
		assertEquals(64, a.getAuthenticationKey().length());
		assertEquals(6, a.getAuthenticationKeyKcv().length());
		assertEquals(a.getAuthenticationKey(), new Password("secret", "alice").getAuthenticationKey());
		assertNotEquals(a.getAuthenticationKey(), new Password("secret", "bob").getAuthenticationKey());
		assertNotEquals(a.getAuthenticationKey(), a.getEncryptionKey());
		// An empty password is refused with SERVICE_EXCEPTION_INVALID_PASSWORD.
		assertEquals(ServiceException.SERVICE_EXCEPTION_INVALID_PASSWORD,
				assertThrows(ServiceException.class, () -> new Password("", "alice")).getCode());
	}

	@Test
	void jwtIsParsedAndBadTokensRefused() throws Exception {
		// The header and the claims are valid JSON but the signature segment is arbitrary, and the
		// constructor still accepts the token, so parsing here does not depend on the signature.
		String token = part("{\"typ\":\"JWT\",\"algo\":\"HS256\"}") + "."
				+ part("{\"sub\":\"alice\",\"exp\":\"1893456000000\",\"role\":\"OW\",\"device\":\"0102030405060708\"}") + ".c2ln";
		Jwt jwt = new Jwt(token);
		assertEquals("alice", jwt.getSubject());
		assertEquals("0102030405060708", jwt.getDeviceId());
		assertEquals(token, jwt.getJWTToken());
		assertFalse(jwt.isRenewalRequested());

		assertThrows(ServiceException.class, () -> new Jwt("not a token"));
		// A string with no segments is refused, and so is a token whose header is an empty JSON
		// object.
		assertThrows(ServiceException.class, () -> new Jwt(part("{}") + "." + part("{\"sub\":\"a\"}") + ".c2ln"));
	}

	@Test
	void certificateSigningRequestJson() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		JSONObject json = new JSONObject(new CertificateSigningRequest(generator.generateKeyPair()).toJSONString());
		assertEquals("secp256r1", json.getString("curve"));
		// Decoding x and signature only checks that they are valid base64; a bad value would throw
		// and fail the test.
		java.util.Base64.getDecoder().decode(json.getString("x"));
		java.util.Base64.getDecoder().decode(json.getString("signature"));
	}

	@Test
	void keyStoreAesRoundTrip() throws Exception {
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		ServiceKeyStore generated = new ServiceKeyStore();
		generated.generateKey(key, ServiceKeyStore.KEY_ENCRYPTION_ALGO_AES);
		// The clear key value is kept so that each round trip can be compared against it.
		String clear = generated.getKeyValue();

		ServiceKeyStore received = new ServiceKeyStore(new JSONObject(generated.toJSONString()));
		// The copy built from JSON must be deciphered with the same AES key before getKeyValue
		// matches the clear value.
		received.decipherKey(key);
		assertEquals(clear, received.getKeyValue());

		received.cipherKey(key);
		ServiceKeyStore again = new ServiceKeyStore(new JSONObject(received.toJSONString()));
		again.decipherKey(key);
		assertEquals(clear, again.getKeyValue());

		ServiceKeyStore wrongKey = new ServiceKeyStore(new JSONObject(generated.toJSONString()));
		// Deciphering with a different AES key throws a ServiceException.
		assertThrows(ServiceException.class, () -> wrongKey.decipherKey(new SecretKeySpec(new byte[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16}, "AES")));
	}

	@Test
	void keyStoreEccAgreement() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair device = generator.generateKeyPair();
		ServiceKeyStore generated = new ServiceKeyStore();
		generated.generateKey(device.getPublic(), ServiceKeyStore.KEY_ENCRYPTION_ALGO_ECC);

		ServiceKeyStore received = new ServiceKeyStore(new JSONObject(generated.toJSONString()));
		// For ECC the key is generated against the device's public key and recovered with its
		// private key.
		received.decipherKey(device.getPrivate());
		assertEquals(generated.getKeyValue(), received.getKeyValue());
	}

	@Test
	void keyStoreEmpty() throws Exception {
		ServiceKeyStore empty = new ServiceKeyStore();
		empty.generateKey(null, ServiceKeyStore.KEY_ENCRYPTION_ALGO_EMPTY);
		assertEquals(64, empty.getKeyValue().length());
		// With the EMPTY algorithm, getKeyValue has 64 hex digits while the keyValue field in the
		// JSON has 32.
		assertEquals("00".repeat(16), new JSONObject(empty.toJSONString()).getString("keyValue"));
		assertEquals(true, empty.isAlgoEmy());
	}
}
