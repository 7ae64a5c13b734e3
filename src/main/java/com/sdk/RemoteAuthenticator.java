/*
 * Holds two 128-bit AES keys for one remote authenticator object, an 8-byte transaction counter
 * and hex-string fields read back from the device. Keys come either from a pass phrase through
 * deriveKeys or from a key store file in the second constructor. Derived bytes must be saved with
 * saveKeyInKeystore before activateDerivedKeys, because activation wipes them. calculateMac and
 * verifyMac use keyObjectKid; encrypt and decrypt use keyObjectKic. All four run AES-CBC with a
 * fixed zero IV and 0x80-then-zeros padding, and syncroFields refreshes the descriptive fields
 * from a read command.
 */
package com.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RemoteAuthenticator implements Serializable {
    public static final int RAO_MAC_LEN = 8;
    public static final int RAO_AES_BLOCK_SIZE = 16;
    public static final int RAO_AES_128_KEY_BYTE_LEN = 16;
    public static final String SUPERA_INITIAL_KEY = "INITIAL_KEY_PLACEHOLDER";
    public static final String BABUINO_FILE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

    private static final String RAO_KIc_DERIVATION_STRING = "KIC_DERIVATION_PLACEHOLDER";
    private static final String RAO_KId_DERIVATION_STRING = "KID_DERIVATION_PLACEHOLDER";

    private String objectId;
    private String userOwnerID;
    private String securityDomainID;
    private String status;
    private String algo;
    private String msl;

    /**
     * Big-endian counter: getTransactionCounter increments it from the last byte, syncro
     * overwrites it with device bytes and getKeyCounter copies it out.
     */
    private final byte[] transactionCounter = new byte[8];
    private final String deviceIdentifier;

    /**
     * Null until activateDerivedKeys or the key store constructor fills them; with a null key
     * Cipher.init throws, so the MAC and cipher methods return -1 or null.
     */
    private Key keyObjectKid;
    private Key keyObjectKic;

    /**
     * Raw 32-byte PBKDF2 outputs, of which only the first 16 bytes become AES keys; null before
     * derivation succeeds and after activateDerivedKeys.
     */
    private byte[] derivedKic;
    private byte[] derivedKid;

    public static final String TAG = "0006";

    public static final String REMOTE_AUTH_CREATED = "AA";
    public static final String REMOTE_AUTH_PREPERSO = "A5";
    public static final String REMOTE_AUTH_PERSO = "5A";
    public static final String REMOTE_AUTH_OBJECT_OFF = "00";
    public static final int TRANSACTION_COUNTER_LEN = 8;


    /**
     * Keeps the first 32 characters of the hex text, and works only while derivedKic is still set,
     * before activateDerivedKeys.
     */
    protected String getDerivedKic() {
        return Util.bytesToHexString(derivedKic).substring(0, 32);
    }

    protected String getDerivedKid() {
        return Util.bytesToHexString(derivedKid).substring(0, 32);
    }


    /**
     * SecretKeySpec copies the key bytes, so wiping and dropping the derived arrays afterwards
     * leaves the active keys intact. After this call getDerivedKic, getDerivedKid and
     * saveKeyInKeystore have no bytes left to use, and status becomes the created value.
     */
    protected void activateDerivedKeys() {
        keyObjectKid = new SecretKeySpec(derivedKid, 0, 16, "AES");
        keyObjectKic = new SecretKeySpec(derivedKic, 0, 16, "AES");

        Arrays.fill(derivedKid, (byte) 0);
        Arrays.fill(derivedKic, (byte) 0);

        derivedKid = null;
        derivedKic = null;

        status = REMOTE_AUTH_CREATED;
    }


    /**
     * Each key gets its own suffix on the pass phrase, so one phrase yields two different outputs,
     * each from PBKDF2 with HMAC-SHA1, 3 iterations and a 256-bit length over the same salt array.
     * Failures are swallowed and leave the arrays as they were, null in a new object.
     */
    public  void deriveKeys( final String passPhrase ) {
        final byte[] salt	= new byte[16];


        final String kicPassPhrase	= passPhrase + RAO_KIc_DERIVATION_STRING;
        final String kidPassPhrase	= passPhrase + RAO_KId_DERIVATION_STRING;

        PBEKeySpec	spec;
        SecretKeyFactory skf;

        try {
            spec = new PBEKeySpec(kicPassPhrase.toCharArray(), salt, 3, 256);
            skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            derivedKic	= skf.generateSecret(spec).getEncoded();

            spec		= new PBEKeySpec( kidPassPhrase.toCharArray() , salt, 3, 256);
            derivedKid	= skf.generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e){
        }
    }

    /**
     * Computes a CBC-MAC by padding, encrypting the whole buffer with keyObjectKid and copying the
     * first 8 bytes of the last cipher block to mac at macOffset. Returns 0 on success and -1 on
     * any cipher failure, leaving mac untouched.
     */
    protected byte calculateMac(byte[] input, int inOffset, int len, byte[] mac, int macOffset) {
        int algoBlockSize = RAO_AES_BLOCK_SIZE;
        int macLen = RAO_MAC_LEN;


        // Padding is always 1 to 16 bytes, so the 0x80 end marker always fits. For len 20 it is 16
        // - 4 = 12, giving a 32-byte buffer; for len 16 it is a whole extra block, also 32 bytes.
        // The rest of the padding stays zero from array creation.
        int paddingSize = algoBlockSize - len % algoBlockSize;

        byte[] buffer = new byte[len + paddingSize];

        System.arraycopy(input, inOffset, buffer, 0, len);

        buffer[buffer.length - paddingSize] = (byte) Integer.parseInt("80", 16);


        byte[] iv = new byte[16];
        IvParameterSpec ivPar = new IvParameterSpec(iv);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyObjectKid, ivPar);
            cipher.doFinal(buffer, 0, buffer.length, buffer, 0);

            System.arraycopy(buffer, buffer.length - algoBlockSize, mac, macOffset, macLen);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Recomputes the MAC and compares it with the 8 bytes of rMac at macOffset, so rMac must hold
     * at least macOffset + 8 bytes. The loop breaks on the first differing byte, so i reaches 8
     * only on a full match; a failed calculateMac gives false.
     */
    protected boolean verifyMac(byte[] input, int inOffset, int inLen, byte[] rMac, int macOffset) {
        byte[] calculatedMac = new byte[8];
        boolean out = false;
        int res = calculateMac(input, inOffset, inLen, calculatedMac, 0);

        if (res >= 0) {
            int i;

            for (i = 0; i < 8; i++) {
                if (calculatedMac[i] != rMac[i + macOffset]) {
                    break;
                }
            }
            if (i >= 8) {
                out = true;
            }
        }
        return out;
    }

    /**
     * Pads like calculateMac and returns the full ciphertext under keyObjectKic, with len rounded
     * up past the next block boundary: 5 bytes give 16 and 16 bytes give 32. Returns null on a
     * cipher failure.
     */
    protected byte[] encrypt(byte[] input, int inOffset, int len) {
        int algoBlockSize = RAO_AES_BLOCK_SIZE;
        int paddingSize = algoBlockSize - len % algoBlockSize;


        byte[] buffer = new byte[len + paddingSize];
        System.arraycopy(input, inOffset, buffer, 0, len);
        buffer[buffer.length - paddingSize] = (byte) 0x80;

        byte[] iv = new byte[16];
        IvParameterSpec ivPar = new IvParameterSpec(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyObjectKic, ivPar);
            cipher.doFinal(buffer, 0, buffer.length, buffer, 0);
        } catch (Exception e) {
            return null;
        }

        return buffer;
    }

    /**
     * Only block-aligned lengths are decrypted; any other len returns null without touching the
     * cipher.
     */
    protected byte[] decrypt(byte[] input, int inOffset, int len) {
        byte[] output = null;

        if (0 == len % RAO_AES_BLOCK_SIZE) {
            byte[] buffer = new byte[len];
            byte[] iv = new byte[16];
            IvParameterSpec ivPar = new IvParameterSpec(iv);

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keyObjectKic, ivPar);
                cipher.doFinal(input, inOffset, len, buffer, 0);
            } catch (Exception e) {
                return null;
            }

            int i;

            // Scans back over trailing zeros to the last non-zero byte, which must be the 0x80
            // marker, and returns everything before it. A block decrypting to 3 data bytes, 0x80
            // and 12 zeros stops at i = 3 and returns 3 bytes. An all-zero block, empty input or
            // any other final byte gives null.
            for (i = buffer.length - 1; i >= 0; i--) {
                if (0 != buffer[i]) {
                    break;
                }
            }

            if (i < 0 || (byte) 0x80 != buffer[i]) {
                return null;
            }

            output = new byte[i];
            System.arraycopy(buffer, 0, output, 0, i);
        }

        return output;
    }

    /**
     * Stores the first 16 bytes of both derived keys, so it must run before activateDerivedKeys
     * wipes them. The device-suffixed aliases let one file hold keys for several devices and must
     * match those the key store constructor builds.
     */
    public void saveKeyInKeystore ( File keyStoreFile) throws IOException {
        String kicAlias	= "kic";
        String kidAlias	= "kid";
        if (null != deviceIdentifier) {
            kicAlias	+= deviceIdentifier;
            kidAlias	+= deviceIdentifier;
        }

        SecretKeySpec keyKid = new SecretKeySpec(derivedKid,0, 16, "AES");
        SecretKeySpec keyKic = new SecretKeySpec(derivedKic,0, 16, "AES");

        char[] password = BABUINO_FILE_PASSWORD.toCharArray();
        KeyStore.PasswordProtection pp =
                new KeyStore.PasswordProtection(password);

        FileOutputStream fos = null;
        FileInputStream fis = null;

        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // An existing file is read first so its other entries survive; if it cannot be read,
            // for example because it does not exist, the store starts empty.
            try{
                fis = new FileInputStream(keyStoreFile);
                ks.load(fis, password);
            }
            catch (IOException exc){
                ks.load(null);
            }

            ks.setKeyEntry(kicAlias, keyKic, password, null);
            ks.setKeyEntry(kidAlias, keyKid, password, null);

            // Opening the output stream truncates the file, so it has to come after the load
            // above.
            fos = new FileOutputStream(keyStoreFile);

            ks.store(fos, password);

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new IOException(e);
        }
        finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException exc) {
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (IOException exc) {
            }
        }
    }

    /**
     * Increments the counter before returning it, so each call yields a new value; getKeyCounter
     * is the plain read. Returns the first 16 characters of the hex text.
     */
    public String getTransactionCounter() {
        int carry = 1;
        byte oldValue	= (byte) -1;

        // Adds 1 to the last byte and moves left only while the byte just changed was 0xFF. For
        // example, ...00 FF becomes ...01 00, and all 0xFF wraps to all zeros. oldValue starts at
        // 0xFF, so the loop always runs at least once.
        for( int i = 7; i >= 0 && (byte) -1 == oldValue; i-- ) {
            oldValue	= transactionCounter[i];
            transactionCounter[i]	+= (byte) carry;
        }

        String transactionCounterString = Util.bytesToHexString(transactionCounter).substring(0, transactionCounter.length << 1);
        return transactionCounterString;
    }

    public void setObjectID( String raoID ) {
        objectId = raoID;
    }

    /**
     * Replaces the counter with 8 bytes from trCounter at offset, so offset + 8 must not exceed
     * trCounter's length.
     */
    public void syncro( byte[] trCounter, int offset ) {
        System.arraycopy( trCounter, offset, transactionCounter, 0, transactionCounter.length );
    }

    /**
     * Only derives the key bytes; the keys cannot be used until activateDerivedKeys, and status
     * stays null until then.
     */
    public RemoteAuthenticator (String passPhrase, String deviceId) {
        deriveKeys(passPhrase);
        deviceIdentifier = deviceId;
    }

    /**
     * Loads both keys under the same device-suffixed aliases saveKeyInKeystore writes. Any failure
     * is ignored and getKey gives null for a missing alias, so the keys may stay null and the
     * crypto methods then fail.
     */
    public RemoteAuthenticator (File keyStoreFile, String deviceId) {
        deviceIdentifier = deviceId;
        FileInputStream fis = null;
        String kicAlias	= "kic";
        String kidAlias	= "kid";
        if( null != deviceId) {
            kicAlias    += deviceId;
            kidAlias	+= deviceId;
        }
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = BABUINO_FILE_PASSWORD.toCharArray();
            fis = new FileInputStream(keyStoreFile);
            ks.load(fis, password);
            keyObjectKic = ks.getKey(kicAlias, password);
            keyObjectKid = ks.getKey(kidAlias, password);

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | IOException e) {
            ;
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (IOException exc) {
            }
        }
    }

    /**
     * Reads the object by ID and checks that tag 0x0C carries the authenticator tag before copying
     * the other values, so a mismatch throws with every field unchanged.
     */
    public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        // Each %02X part writes a tag byte as two hex digits, followed by a length byte and one ?
        // per hex digit of the value. For example, 0C 02 ???? is tag 0x0C with a 2-byte value.
        String expectedRes =
                String.format("%02X",(byte) 0x85)				+
                        "3A"			+
                        String.format("%02X",(byte) 0x88)		+
                        "08????????????????"										+
                        String.format("%02X",(byte) 0x84)		+
                        "24" 								+

                        String.format("%02X",(byte) 0x0C)	+
                        "02????"														+

                        String.format("%02X",(byte) 0x01)	+
                        "04????????"												+

                        String.format("%02X",(byte) 0x0B)	+
                        "04????????"												+

                        String.format("%02X",(byte) 0x0D)	+
                        "04????????"													+
                        String.format("%02X",(byte) 0x0E)			+
                        "01??"													+
                        String.format("%02X",(byte) 0x60)	+
                        "02????"													+
                        String.format("%02X",(byte) 0x61)	+
                        "01??86029000"											+
                        String.format("%02X",(byte) 0x82)	+
                        "08????????????????";

        Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);
        apdu.addTlv((byte) 0x01,	objectId);
        c.description				=	"Syncronizing Remote Authenticator Object: " + objectId;

        c.requester					=	requester;
        c.execute(apdu.toString(), expectedRes);

        String remoteAuthenticatorTag	= "";

        remoteAuthenticatorTag = c.getResponse((byte) 0x0C);

        if (0 != remoteAuthenticatorTag.compareTo(TAG) ) {

            ObjectException e = new ObjectException();
            e.reason = ObjectException.TAG_MISMATCH_ERROR;
            throw e;
        }

        objectId			= c.getResponse((byte) 0x01);
        securityDomainID	= c.getResponse((byte) 0x0B);
        status				= c.getResponse((byte) 0x0E);
        userOwnerID			= c.getResponse((byte) 0x0D);
        algo = c.getResponse((byte) 0x61);
        msl = c.getResponse((byte) 0x60);

    }

    public String getStatus() {
        return status;
    }

    public String getObjectId () {
        return objectId;
    }

    public String getSecurityDomain () {
        return securityDomainID;
    }

    public String getOwnerID () {
        return userOwnerID;
    }

    /**
     * Returns a copy of the counter without advancing it.
     */
    public byte[] getKeyCounter () {
        byte[] transactionCounterOut = new byte[TRANSACTION_COUNTER_LEN];
        System.arraycopy( transactionCounter, 0, transactionCounterOut, 0, transactionCounterOut.length );
        return transactionCounterOut;
    }
    public String getAlgo () {
        return algo;
    }

    public void setAlgo (String algo) {
        this.algo = algo;
    }
    public String getMsl () {
        return msl;
    }

    public void setMsl (String msl) {
        this.msl = msl;
    }
    /**
     * True only when status equals the personalized value; a null status gives false.
     */
    public boolean isRemoteAuthenticatorPersonalized ()
    {
        boolean out = false;
        if( null != status && 0 == REMOTE_AUTH_PERSO.compareTo(status) ){
            out	= true;
        }

        return out;
    }

}
