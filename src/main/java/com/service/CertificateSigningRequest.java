package com.service;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;

public class CertificateSigningRequest {

    private String curve;           // curve N for public key => secp256r1
    private byte[] x;               // public coordinate X
    private byte[] y;               // public coordinate Y
    private byte[] signature;       // CSR signature using private key

    /**
     * Constructor of an empty certificate signing request. Used when the CSR
     * object is received to be filled from a JSON string.
     *
     */
    public CertificateSigningRequest() {
    }
    
    /**
     * Constructor of a new certificate signing request associated to an 
     * asymetric key. It generates the CSR to be sent to the server to create a
     * new certificate.
     *
     * @param keyPair               asymetric key pair to generate CSR data form
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws InvalidKeyException      InvalidKeyException
     * @throws SignatureException       SignatureException
     */
    public CertificateSigningRequest(KeyPair keyPair) 
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
        this.x = publicKey.getW().getAffineX().toByteArray();
        this.y = publicKey.getW().getAffineY().toByteArray();
        this.curve = "secp256r1";
        
        Signature privateSignature = Signature.getInstance("SHA256withECDSA");
        privateSignature.initSign(keyPair.getPrivate());
        privateSignature.update(this.curve.getBytes());
        privateSignature.update(this.x);
        privateSignature.update(this.y);
        
        this.signature = privateSignature.sign();
	}
    
    
    /**
     * This method creates a string with the JSON format describing the
     * certificate. 
     *
     *
     * @return A string with the JSON formated certificate
     */
    public String toJSONString() {
        String out = "{ \"curve\": \"" + this.curve + "\", " +
                " \"x\": \"" + Base64.encode(this.x) + "\", " +
                " \"y\": \"" + Base64.encode(this.y) + "\", " +
                " \"signature\": \"" + Base64.encode(this.signature) + "\"" +
                "}";
        return out;
    } 
}
