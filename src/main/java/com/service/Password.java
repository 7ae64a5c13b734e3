/*
 * Turns a password and a salt into two derived keys plus a three-byte check value for each. The
 * constructor runs deriveKey twice, with a different prefix on the salt each time, then runs
 * calculateKeyCheckValue on each result. All four strings are stored once for the getters and
 * never recomputed.
 */
package com.service;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authentication password class
 */
public class Password {

    private String password;
    private String authenticationKey;
    private String encryptionKey;
    private String authenticationKeyKcv;
    private String encryptionKeyKcv;
    
    private static final String GIG_COMMON_STRING = "Cofjkewkl21978903128-9df09812hlkj4kjsdflkdl;aek090";
    private static final String GIG_AUTHENTICATION_KEY_DERIVATION_STRING = "fk40fGIOd953!;Tre12954nAderSFTLGJWSSZJ";
    private static final String GIG_ENCRYPTION_KEY_DERIVATION_STRING = "43HkRITs2#Dit9854fsdfsk4590afdklj354da/fks?>dfio";
    
    
    /**
     * Runs PBKDF2 with HMAC-SHA1 over the stored password, using 3 iterations and a 256-bit
     * output, and encodes the 32 bytes with Hex.bytesToString. The salt is converted with the
     * platform default charset. If the factory or the spec fails, the exception is swallowed and
     * the empty string is returned.
     */
    private String deriveKey(String salt) {

        String out = "";

        try {
            // Create a KEY password specification using PBKDF2 algorithm and a 
            // 32 bytes length output into a byte array.
            PBEKeySpec spec = new PBEKeySpec(this.password.toCharArray(), salt.getBytes(), 3, 256);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            // Derive the hash password byte array
            byte[] derivedPassword = skf.generateSecret(spec).getEncoded();
            out = Hex.bytesToString(derivedPassword);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException ex) {
        }

        return out;
    }
    
    
        
    /**
     * Encrypts one all-zero 16-byte block under the key with AES-CBC and a zero IV, which for a
     * single block equals plain AES of zeros, and keeps the first three bytes. Only a 64-character
     * key string is processed. Any other length, including the empty string from a failed
     * derivation, yields an empty result, as does any cipher exception.
     */
    private String calculateKeyCheckValue(String key) {

        String out = "";

        if (64 == key.length()) {
            SecretKeySpec secretKey = new SecretKeySpec(Hex.stringToBytes(key), "AES");

            try {
                // Initialize ciphering algorithm to do a CBC mode encryption with a null IV
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

                // The input is exactly one AES block, which is why NoPadding can be used here.
                byte[] nullVector = new byte[16];      // KCV null data
                byte[] iv = new byte[16];              // null initialization vector
                IvParameterSpec ivspec = new IvParameterSpec(iv);

                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
                byte[] result = cipher.doFinal(nullVector);

                byte[] kcv = new byte[3];
                kcv[0] = result[0];
                kcv[1] = result[1];
                kcv[2] = result[2];

                out = Hex.bytesToString(kcv);
            } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchPaddingException ex) {
            }
        }

        return out;
    }
    
    public Password(String password, String salt) throws ServiceException {
        
        // The salt is not checked; a null salt is concatenated as the text "null".
        if (null == password || password.isEmpty())
            // Empty password could not used
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PASSWORD);
        
        this.password = password;
        
        // Derive the authentication and encryption keys from the password
        // using the derivation strings and the salt
        this.authenticationKey = deriveKey(Password.GIG_AUTHENTICATION_KEY_DERIVATION_STRING + salt);
        this.encryptionKey = deriveKey(Password.GIG_ENCRYPTION_KEY_DERIVATION_STRING + salt);
        // The check values depend on the finished key strings, so they must be computed after both
        // derivations.
        this.authenticationKeyKcv = calculateKeyCheckValue(this.authenticationKey);
        this.encryptionKeyKcv = calculateKeyCheckValue(this.encryptionKey);
    }
    
    public boolean isStrongPassword() {
        boolean out = true;
        
        return out;
    }
    
    public String getAuthenticationKey() {
        return this.authenticationKey;
    }

    public String getEncryptionKey() {
        return this.encryptionKey;
    }

    public String getAuthenticationKeyKcv() {
        return this.authenticationKeyKcv;
    }

    public String getEncryptionKeyKcv() {
        return this.encryptionKeyKcv;
    }
}
