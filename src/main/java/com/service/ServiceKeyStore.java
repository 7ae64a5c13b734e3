/*
 * Holds one stored key record: an index, a type tag, an encryption-algorithm tag, the clear key as
 * hex, its protected form as hex, and a three-byte check value. generateKey fills the record in
 * one of three ways: it encrypts a fresh random key under an AES key, runs ECDH against a given EC
 * public key and stores the ephemeral point plus salt, or builds an "EMY" record. decipherKey
 * reverses the AES and ECC cases with the matching secret or private key and then compares check
 * values. Records round-trip through the JSONObject constructor and toJSONString, which carry the
 * protected form but never the clear key.
 */
package com.service;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceKeyStore {
	
	/**
	 * Copied from and to the JSON "idx" field; nothing else in the class reads it.
	 */
	private int idx;
	private String keyType;
	/**
	 * Holds one of the KEY_ENCRYPTION_ALGO_* tags, and selects the branch taken by generateKey,
	 * cipherKey and decipherKey.
	 */
	private String keyEncryptionAlgo;
	/**
	 * Clear key as hex, set by generation or deciphering; toJSONString never writes it.
	 */
	private String keyValue;
	/**
	 * For AES this is the hex ciphertext; for ECC it is three length-prefixed hex fields; for EMY
	 * it is the hex of a 16-byte block that was never filled.
	 */
	private String encryptedKeyValue;
	/**
	 * Hex of the first three bytes of an AES encryption of a zero block under the clear key; this
	 * is compared after deciphering.
	 */
	private String keyCheckValue;

	/**
	 * The PBKDF2 call in randomize yields 256 bits (32 bytes), so larger requests are capped here
	 * to keep the copy in bounds.
	 */
	private final static int MAX_RANDOM_LEN = 32;
	
	/**
	 * The fallback path in generateKey accepts an encoded public key only if it has exactly this
	 * many bytes.
	 */
	private final static int EC_PUBLIC_KEY_BYTE_COUNT = 311;
	/**
	 * Index of the marker byte checked by getECPoint; X starts one byte later and Y follows 32
	 * bytes after X.
	 */
	private final static int EC_PUBLIC_KEY_OFFSET = 246;
	
	public final static String KEY_STORE_KEY_TYPE_INITIAL_KEY = "INI"; 
	public final static String KEY_STORE_KEY_TYPE_BACKUP = "BAK"; 
	public final static String KEY_STORE_KEY_TYPE_EMPTY = "EMY"; 

	public final static String KEY_ENCRYPTION_ALGO_NO_ENCRYPTION = "CLR";
	public final static String KEY_ENCRYPTION_ALGO_AES = "AES";
	public final static String KEY_ENCRYPTION_ALGO_ECC = "ECD";
	public final static String KEY_ENCRYPTION_ALGO_EMPTY = "EMY";
	
	/**
	 * Reads 32 bytes each for X and Y. If the marker byte is 0x04, each value is copied behind a
	 * leading zero into a 33-byte array, so BigInteger reads it as non-negative; otherwise the
	 * 32-byte arrays are read as signed two's complement.
	 */
	private ECPoint getECPoint(byte[] encodedExKey) {
		byte[] xBytes = new byte[32];
		byte[] yBytes = new byte[33];
		
		if (0x04 == encodedExKey[EC_PUBLIC_KEY_OFFSET]) 
		{
			
			xBytes = new byte[33];
			yBytes = new byte[33];
			
			for (int i=0; i<32; i++) 
			{
				int xIndex = i + EC_PUBLIC_KEY_OFFSET + 1;
				int yIndex = xIndex + 32;
				
				xBytes[i + 1] = encodedExKey[xIndex];
				yBytes[i + 1] = encodedExKey[yIndex];
			}
		}
		else
		{
			xBytes = new byte[32];
			yBytes = new byte[32];
			
			for (int i=0; i<32; i++) 
			{
				int xIndex = i + EC_PUBLIC_KEY_OFFSET + 1;
				int yIndex = xIndex + 32;
				
				xBytes[i] = encodedExKey[xIndex];
				yBytes[i] = encodedExKey[yIndex];
			}				
		}
		
		BigInteger x = new BigInteger(xBytes);
		BigInteger y = new BigInteger(yBytes);
		
		return new ECPoint(x,y);
	}

	/**
	 * With a zero IV and one 16-byte block, CBC gives the same output as encrypting the zero block
	 * directly. Only three result bytes are kept. The key must be 16, 24 or 32 bytes; otherwise
	 * the exception is swallowed and "" is returned.
	 */
	private String calculateKeyCheckValue(byte[] key) {
		String out = "";
		SecretKeySpec secretKey = new SecretKeySpec(key, KEY_ENCRYPTION_ALGO_AES);
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			byte[] nullVector = new byte[16];
			
			byte[] iv = new byte[16];
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
		    byte[] result = cipher.doFinal(nullVector);

		    byte[] kcv = new byte[3];
		    kcv[0] = result[0];
		    kcv[1] = result[1];
		    kcv[2] = result[2];

		    out = Hex.bytesToString(kcv);
			
		} catch (InvalidKeyException | BadPaddingException |
				IllegalBlockSizeException |
				InvalidAlgorithmParameterException | NoSuchAlgorithmException |
				NoSuchPaddingException e) {
			Utils.doNothingButMakeHappyCompiler(true);
		}
		return out;
	}

	/**
	 * The hex text of the input is the PBKDF2-HMAC-SHA1 password. The salt string's bytes in the
	 * default charset are the salt, with 3 iterations. The first min(length, 32) of the 32 derived
	 * bytes are returned; for example, length 16 keeps bytes 0 to 15. Returns null on failure.
	 */
	private byte[] randomize(byte[] random, String salt, int length) {
		int len = length;
		if (len > MAX_RANDOM_LEN) len = MAX_RANDOM_LEN;
		byte[] out = null;
		try {
			String randomString = Hex.bytesToString(random);
		    PBEKeySpec spec = new PBEKeySpec(randomString.toCharArray(), salt.getBytes(), 3, 256);
		    SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		    byte[] derivedKey = skf.generateSecret(spec).getEncoded();
		    
		    out = new byte[len];
		    System.arraycopy(derivedKey, 0, out, 0, len);
		} catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
			Utils.doNothingButMakeHappyCompiler(true);
		}
		return out;
	}

	/**
	 * The stored form and check value are taken from the buffer before nextBytes overwrites it, so
	 * they do not depend on the final keyValue. keyValue is 32 bytes stretched from 16 random
	 * bytes, salted with the current time in milliseconds.
	 */
	private void generateEmptyKey() {
		byte[] keyBytes = new byte[16];
		encryptedKeyValue = Hex.bytesToString(keyBytes);
		keyCheckValue = calculateKeyCheckValue(keyBytes);

		Random r = new SecureRandom();
		r.nextBytes(keyBytes);
		
		long currentTime = System.currentTimeMillis();

	    keyBytes = randomize(keyBytes, "" + Long.toString(currentTime), 32);
	    
	    keyValue = Hex.bytesToString(keyBytes);
	}
	
	/**
	 * Does nothing when there is no stored form. Because NoPadding is used, the ciphertext must be
	 * a multiple of 16 bytes; for example, 64 hex characters give 32 bytes and two blocks. A
	 * check-value mismatch throws ServiceException, and that exception is not caught by the
	 * handler below.
	 */
	private void decipherKeyAES(SecretKey secretKey) throws ServiceException {
		if (null != encryptedKeyValue) {
			byte[] keyEncryptedBytes = Hex.stringToBytes(encryptedKeyValue);
			
	        try {
	            byte[] iv = new byte[16];
	            IvParameterSpec ivPar = new IvParameterSpec(iv);
	            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
	            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivPar);	            
	            byte[] result = cipher.doFinal(keyEncryptedBytes);
	            keyValue = Hex.bytesToString(result);

	            String newKCV = calculateKeyCheckValue(result);
	            if (0 != (keyCheckValue.compareTo(newKCV))) {
	            	throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CRYPTO_ERROR);
	            }
	        } catch (NoSuchPaddingException | InvalidKeyException 
					| InvalidAlgorithmParameterException | NoSuchAlgorithmException | 
					IllegalBlockSizeException | BadPaddingException e) {
		        keyValue = null;
		        encryptedKeyValue = null;
		        keyCheckValue = null;
	            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CRYPTO_ERROR);
	        }
		}
	}
	
	/**
	 * The inverse of decipherKeyAES: only encryptedKeyValue is rewritten, and the check value is
	 * left as it was.
	 */
	private void cipherKeyAES(SecretKey secretKey) throws ServiceException {
		if (null != keyValue) {
			byte[] keyEncryptedBytes = Hex.stringToBytes(keyValue);
			
	        try {
	            byte[] iv = new byte[16];
	            IvParameterSpec ivPar = new IvParameterSpec(iv);
	            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
	            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivPar);	            
	            byte[] result = cipher.doFinal(keyEncryptedBytes);
	            encryptedKeyValue = Hex.bytesToString(result);
	        } catch (NoSuchPaddingException | InvalidKeyException 
					| InvalidAlgorithmParameterException | NoSuchAlgorithmException | 
					IllegalBlockSizeException | BadPaddingException e) {
		        keyValue = null;
		        encryptedKeyValue = null;
		        keyCheckValue = null;
	            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CRYPTO_ERROR);
	        }
		}
	}
	
	/**
	 * 16 random bytes are stretched to 32, then encrypted as two AES blocks. The clear key, the
	 * ciphertext and a check value computed from the clear bytes are all stored together, so
	 * decipherKeyAES can verify them later.
	 */
	private void generateKeyForInit(SecretKey secretKey) throws ServiceException {

		Random r = new SecureRandom();
		byte[] keyBytes = new byte[16];
		r.nextBytes(keyBytes);
		
		long currentTime = System.currentTimeMillis();

	    keyBytes = randomize(keyBytes, "" + Long.toString(currentTime), 32);
	    
        try {
            byte[] iv = new byte[16];
            IvParameterSpec ivPar = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");            
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivPar);
            
            byte[] result = cipher.doFinal(keyBytes);
            keyValue = Hex.bytesToString(keyBytes);
            encryptedKeyValue = Hex.bytesToString(result);
            keyCheckValue = calculateKeyCheckValue(keyBytes);
        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | 
		InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
	        keyValue = null;
	        encryptedKeyValue = null;
	        keyCheckValue = null;
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CRYPTO_ERROR);
        }
	}
	
	/**
	 * Parses encryptedKeyValue as three fields. Each field is a two-hex-digit length, counted in
	 * characters, followed by that many hex characters. For example, "40" plus 64 X characters,
	 * "42" plus 66 Y characters, then "20" plus 32 salt characters; Y's length prefix sits at
	 * characters 66 to 67. The salt text itself is then used as the PBKDF2 salt string.
	 */
	private void keyAgreement(ECPrivateKey privateKey) throws ServiceException {
		if (null != encryptedKeyValue) {
			try {
				int counterL = 0;
				int counterH = 2; 
				
				int lenX = Integer.parseInt(encryptedKeyValue.substring(counterL, counterH), 16);
				
				counterL = counterH;
				counterH = counterH + lenX;
				
				String affineXString = encryptedKeyValue.substring(counterL, counterH); 
				
				
				System.out.println(">>>>>>>>>>>>>>>>>>>>> Affine X");
				System.out.println(affineXString);
				
				// A signum of 1 reads the bytes as unsigned, so a leading zero byte written by
				// toByteArray does not change the value.
				BigInteger affineX = new BigInteger(1, Hex.stringToBytes(affineXString));

				counterL = counterH;
				counterH = counterH + 2;
				
				int lenY = Integer.parseInt(encryptedKeyValue.substring(counterL, counterH), 16);
				
				counterL = counterH;
				counterH = counterH + lenY;
				
				String affineYString = encryptedKeyValue.substring(counterL, counterH);
				System.out.println(">>>>>>>>>>>>>>>>>>>>> Affine Y");
				System.out.println(affineYString);
				BigInteger affineY = new BigInteger(1, Hex.stringToBytes(affineYString));

				counterL = counterH;
				counterH = counterH + 2;
				
				int lenR = Integer.parseInt(encryptedKeyValue.substring(counterL, counterH), 16);
				
				counterL = counterH;
				counterH = counterH + lenR;
				
				String random = encryptedKeyValue.substring(counterL, counterH);
				
				// This key pair is generated only to borrow secp256r1 domain parameters for
				// rebuilding the peer point as a public key.
				KeyPairGenerator  kpg  = KeyPairGenerator.getInstance("EC");
		        ECGenParameterSpec  gps  = new ECGenParameterSpec("secp256r1");
		        kpg.initialize(gps);
		        KeyPair  apair = kpg.generateKeyPair();
		        ECPublicKey apub = (ECPublicKey)apair.getPublic();
		        ECParameterSpec aspec = apub.getParams();
		        apub.getW();
				ECPoint bpoint = new ECPoint(affineX,affineY);
				
				ECPublicKeySpec bpubs = new ECPublicKeySpec(bpoint, aspec);
				KeyFactory  kfa = KeyFactory.getInstance("EC");
				ECPublicKey  pk = (ECPublicKey)kfa.generatePublic(bpubs);
				
				
				KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");

				ecdh.init(privateKey);
				ecdh.doPhase(pk, true);

				// The shared secret is stretched exactly as generateKeyForAgreement did. It must
				// then reproduce the stored check value.
				byte[] secret = ecdh.generateSecret();
				secret = randomize(secret, random, 32);
				
				keyValue = Hex.bytesToString(secret);
				
	            String newKCV = calculateKeyCheckValue(secret);
	            if (0 != (keyCheckValue.compareTo(newKCV))) {
	            	throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CRYPTO_ERROR);
	            }
			} catch (NoSuchAlgorithmException | InvalidKeyException |
					InvalidKeySpecException | InvalidAlgorithmParameterException e) {
		        keyValue = null;
		        encryptedKeyValue = null;
		        keyCheckValue = null;
	            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CRYPTO_ERROR);
			}
		}
	}
	
	/**
	 * Makes at most two attempts. The first uses curve parameters from ECParameterSpecSupport, and
	 * the second uses the provider's AlgorithmParameters. Each attempt generates an ephemeral
	 * pair, runs ECDH with w, and stretches the secret using a 16-byte salt that is itself
	 * stretched from random bytes and the time.
	 */
	private void generateKeyForAgreement(ECPoint w) throws ServiceException {
		int round = 0;
		while (round < 2) {
			try {
				ECParameterSpec ecParameters;
				if (0 == round) {
					ecParameters = ECParameterSpecSupport.getEcParameterSpec("secp256r1");
				} else {
					AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
					parameters.init(new ECGenParameterSpec( "secp256r1" ));
					ecParameters = parameters.getParameterSpec(ECParameterSpec.class);
				}
				
				ECPublicKeySpec pkSpec = new ECPublicKeySpec(w, ecParameters);
				KeyFactory keyFactory = KeyFactory.getInstance("EC");
				PublicKey pk = keyFactory.generatePublic(pkSpec);
	
				KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC");
				ECGenParameterSpec ecsp = new ECGenParameterSpec("secp256r1");
				keyPairGen.initialize(ecsp);
	
				KeyPair pair = keyPairGen.generateKeyPair();
				
				
				KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
	
				ecdh.init(pair.getPrivate());
				ecdh.doPhase(pk, true);
	
				byte[] secret = ecdh.generateSecret();
				
				Random r = new SecureRandom();
				byte[] random = new byte[16];
				r.nextBytes(random);
				
				long currentTime = System.currentTimeMillis();
			    
			    random = randomize(random, "" + Long.toString(currentTime), 16);
			    String randomString = Hex.bytesToString(random);
			    secret = randomize(secret, randomString, 32);
	            keyValue = Hex.bytesToString(secret);
	              
			    // toByteArray is signed, so a coordinate may carry an extra leading zero byte and
			    // produce 66 hex characters instead of 64.
			    String affineX = Hex.bytesToString(((ECPublicKey)pair.getPublic()).getW().getAffineX().toByteArray());
				String affineY = Hex.bytesToString(((ECPublicKey)pair.getPublic()).getW().getAffineY().toByteArray());
	            
	            // Length-prefixed hex fields: affine X, affine Y, salt
	            encryptedKeyValue = Integer.toHexString(affineX.length() & 0xff) + affineX; 
	            encryptedKeyValue = encryptedKeyValue + Integer.toHexString(affineY.length() & 0xff) + affineY; 
	            encryptedKeyValue = encryptedKeyValue + Integer.toHexString(randomString.length() & 0xff) + randomString; 
	            
	            keyCheckValue = calculateKeyCheckValue(secret);
				// Any value of 2 or above ends the loop after a success.
				round = 3;
			} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | 
			InvalidParameterSpecException | InvalidKeySpecException e) {
		        keyValue = null;
		        encryptedKeyValue = null;
		        keyCheckValue = null;
		        // A failure on the first attempt moves to the alternative parameter source, while
		        // a failure on the second attempt is reported.
		        if (0 == round) round++;
		        else throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CRYPTO_ERROR);
			}
		}
	}
	
	/**
	 * The JSON "keyValue" field holds the protected form and goes into encryptedKeyValue. keyValue
	 * stays null until decipherKey is called. A missing field throws JSONException.
	 */
	private void fromJsonToKeyStore(JSONObject json) throws JSONException {
		setIdx(json.getInt("idx"));
		setKeyType(json.getString("keyType"));
		setKeyCheckValue(json.getString("kcv"));
		setKeyEncryptionAlgo(json.getString("keyEncryptionAlgo"));
		setEncryptedKeyValue(json.getString("keyValue"));
	}
	
	public ServiceKeyStore() {
		// Nothing to do
	}

	/**
	 * JSONException must be unchecked here, since it is rethrown from a constructor that declares
	 * nothing; the message is logged first.
	 */
	public ServiceKeyStore(JSONObject json) {
		try {
			fromJsonToKeyStore(json);
		} catch (JSONException e) {
			ServiceLogger.console(e.getMessage());
			throw e;
		}
	}
	
	public int getIdx() {
		return idx;
	}
	
	public String getKeyType() {
		return keyType;
	}

	public String getKeyEncryptionAlgo() {
		return keyEncryptionAlgo;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public String getKeyCheckValue() {
		return keyCheckValue;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public void setKeyEncryptionAlgo(String keyEncryptionAlgo) {
		this.keyEncryptionAlgo = keyEncryptionAlgo;
	}
	
	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	public void setEncryptedKeyValue(String encryptedKeyValue) {
		this.encryptedKeyValue = encryptedKeyValue;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}
	
	public void setKeyCheckValue(String keyCheckValue) {
		this.keyCheckValue = keyCheckValue;
	}
	
	/**
	 * Both the tag and the key type must match. An AES record needs a SecretKey and an ECC record
	 * needs an ECPrivateKey. Any other pairing clears all three key fields without throwing, and a
	 * null tag leaves everything unchanged.
	 */
	public void decipherKey(Key key) throws ServiceException {
		if (null != keyEncryptionAlgo) {
			if ((0 == keyEncryptionAlgo.compareTo(KEY_ENCRYPTION_ALGO_AES)) && 
					(key instanceof SecretKey)) {
				decipherKeyAES((SecretKey) key);
			} else if ((0 == keyEncryptionAlgo.compareTo(KEY_ENCRYPTION_ALGO_ECC)) && 
					(key instanceof ECPrivateKey)) {
				keyAgreement((ECPrivateKey) key);
			} else {
		        keyValue = null;
		        encryptedKeyValue = null;
		        keyCheckValue = null;
			}
		}
	}
	
	/**
	 * Only AES records can be re-encrypted. Any other tag, or a key that is not a SecretKey,
	 * clears the key fields.
	 */
	public void cipherKey(Key key) throws ServiceException {
		if (null != keyEncryptionAlgo) {
			if ((0 == keyEncryptionAlgo.compareTo(KEY_ENCRYPTION_ALGO_AES)) && 
					(key instanceof SecretKey)) {
				cipherKeyAES((SecretKey) key);
			} else {
		        keyValue = null;
		        encryptedKeyValue = null;
		        keyCheckValue = null;
			}
		}
	}
	
	/**
	 * The fields are reset first, so an unmatched tag or an unusable ECC key leaves them null
	 * without an error. For EMY the key argument is ignored. A key that is not an ECPublicKey is
	 * accepted only if its encoding has the exact expected length.
	 */
	public void generateKey(Key key, String keyEncryptionAlgo) throws ServiceException {
		this.keyEncryptionAlgo = keyEncryptionAlgo;
		keyValue = null;
        encryptedKeyValue = null;
        keyCheckValue = null;
        
		if ((0 == keyEncryptionAlgo.compareTo(KEY_ENCRYPTION_ALGO_AES)) && 
				(key instanceof SecretKey)) {
			generateKeyForInit((SecretKey) key);
		} else if (0 == keyEncryptionAlgo.compareTo(KEY_ENCRYPTION_ALGO_ECC)) {
			ECPoint w = null;
			if (key instanceof ECPublicKey) {
				BigInteger x = ((ECPublicKey)key).getW().getAffineX();
				BigInteger y = ((ECPublicKey)key).getW().getAffineY();
				w = new ECPoint(x,y);
			} else {
				byte[] encodedPublicKey = key.getEncoded();
				if (ServiceKeyStore.EC_PUBLIC_KEY_BYTE_COUNT == encodedPublicKey.length) {
					w = getECPoint(encodedPublicKey);
				}
			}
			if (null != w) generateKeyForAgreement(w);
		} else if (0 == keyEncryptionAlgo.compareTo(KEY_ENCRYPTION_ALGO_EMPTY)) {
			generateEmptyKey();
		}
	}
	
	/**
	 * Built by plain concatenation with no escaping, so null fields appear as the quoted text
	 * "null". The protected form goes under "keyValue", matching fromJsonToKeyStore.
	 */
	public String toJSONString() {
		
		return "{ " + 
				"\"idx\": " + idx + ", " +
				" \"keyType\": \"" + keyType + "\", " +
				" \"keyEncryptionAlgo\": \"" + keyEncryptionAlgo + "\", " +
				" \"keyValue\": \"" + encryptedKeyValue + "\", " +
				" \"kcv\": \"" + keyCheckValue + "\"}";
	}
	
	/**
	 * keyEncryptionAlgo must be set, or compareTo throws.
	 */
	public boolean isAlgoEmy() {
		boolean out = false;
		if (0 == keyEncryptionAlgo.compareTo(KEY_ENCRYPTION_ALGO_EMPTY)) {
			out = true;
		}
		return out;
	}
	
	/**
	 * keyType must be set, or compareTo throws.
	 */
	public boolean isTypeBackUp() {
		boolean out = false;
		if (0 == keyType.compareTo(KEY_STORE_KEY_TYPE_BACKUP)) {
			out = true;
		}
		return out;
	}
}
