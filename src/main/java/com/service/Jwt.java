package com.service;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web Tokens (JWT) class
 * This class contains all the attributes of a JSON Web Token (JWT)
 * and must be instantiated following a request to the service to obtain
 * a new valid token. The rest of methods of this class allows to check
 * its validity and to get the token data.
 */
public class Jwt {
    
    // Private variables
    // 
    private String type         = "";       // Token type JWT
    private String algo         = "";       // Token signature algorithm
    private String sub;                     // Token subject (certificate ID)
    private long expiration;                // Token expiration time
    private String role;                    // Device role of certificate
    private String deviceId     = "";       // Device identifier of certificate
    private String signature;               // Signature using device JWT key
    private String token;                   // JSON Web Token
    private Long requestedTime;           // Token request time
    
    // Token validity constants.
    // They are used by the client to be able to request a new token
    // before the expiration time.
    //
    public final static long EXPIRATION_TIME_24H    = 1000L * 60L * 60L * 24L;
    public final static long RENOVAL_TIME_1M        = 1000L * 60L * 60L * 24L - 60L * 1000L;

    /**
     * Jwt object constructor. This method parse a string containing
     * a JSON Web Token to fill the object attributes.
     *
     * @param jwt           String with the JSON Web Token
     * @throws ServiceException ServiceException
     */
    public Jwt(String jwt) throws ServiceException {

        boolean isValid = Jwt.isValidJWT(jwt);
        if (!isValid) {
            // The input string does not contain a valid token format
            throw new ServiceException(ServiceException.INVALID_JWT_SERVICE_EXCEPTION);
        }
        
        this.requestedTime = System.currentTimeMillis();

        // If the jwt string has a valid JWT format, it should contain three dot separated
        // base64 data that must to be separated and decoded to get JWT attributes
        // The format is: base64(header) . base64(payload) . base64(signatture)
        //
        int p1 = jwt.indexOf(".");
        int p2 = jwt.indexOf(".", (p1+1));
        String headerString = jwt.substring(0, p1);
        String payloadString = jwt.substring(p1+1, p2);
        this.signature = jwt.substring(p2+1);
        
        // keep the received token string
        //
        this.token = jwt;

        try {
            // Get JWT header information as a JSON object
            JSONObject json = new JSONObject(new String(Base64.decode(headerString, Base64.BASE64_MQTT_SCHEME)));
            
            // Get JWT head information from JSON object
            this.type = json.getString("typ");
            this.algo = json.getString("algo");
            
            // Get JWT payload information as a JSON object
            json = new JSONObject(new String(Base64.decode(payloadString, Base64.BASE64_MQTT_SCHEME)));

            // Get JWT payload information from JSON object
            this.sub = json.getString("sub");
            this.expiration = Long.parseLong(json.getString("exp"));
            this.role = json.getString("role");
            this.deviceId = json.getString("device");
        } catch (JSONException ex) {
			// The input string does not contain a valid token format
            throw new ServiceException(ServiceException.INVALID_JWT_SERVICE_EXCEPTION);
        }

    }
    
    /**
     * This method checks if it is time to make a new request to the server to
     * get a new culd token. The time to refresh a token must be before the expiration
     * time.
     * 
     * @return true if it is time to ask the server for a new token
     */
    public boolean isRenewalRequested() {
        boolean out = false;

        Long currentTime = System.currentTimeMillis();
        
        if ((currentTime - this.requestedTime) > RENOVAL_TIME_1M)
            out = true;
        
        return out;
    }
    
    /**
     * This method returns the device identifier associated to the JSON Web Token
     * 
     * @return device identifier string
     */
    public String getDeviceId() {
        return this.deviceId;
    }
    
    /**
     * This method returns the certificate subject (client certificate ID) associated 
     * with the JSON Web Token
     * 
     * @return certificate identifier string
     */
    public String getSubject() {
        return this.sub;
    }
    
    /**
     * This method returns the JSON Web Token string.
     *
     * @return         JWT string
     */
    public String getJWTToken() {
        return this.token;
    }
    
    
    /**
     * Method to check if the input string contains a class token with a valid
     * format. DOES NOT CHECK THE VALIDITY OF THE TOKEN, IT ONLY CHECKS THE
     * FORMAT OF THE INPUT STRING.
     *
     * @param jwt           String containing the JSON Web Token to be checked.
     * @return         true if the string parameter contains a certificate with a valid format,
     *                  false otherwise.
     */
    public static boolean isValidJWT(String jwt) {
        String VALIDATION_CODE = "^([a-zA-Z0-9_\\-]+)[.]([a-zA-Z0-9_\\-]+)[.]([a-zA-Z0-9_\\-]+)$";
        Pattern pat = Pattern.compile(VALIDATION_CODE);

        if (jwt == null) {
            return false;
        }

        return pat.matcher(jwt).matches();
    }
    
    /**
     * Method to check if the input string contains a class token with a valid
     * format. DOES NOT CHECK THE VALIDITY OF THE TOKEN, IT ONLY CHECKS THE
     * FORMAT OF THE INPUT STRING.
     *
     * @param jwt           String containing the JSON Web Token to be checked.
     * @return         true if the string parameter contains a certificate with a valid format,
     *                  false otherwise.
     * @deprecated Class token format needs to be URL safe => a-zA-Z0-9_\\-
     */
    public static boolean deprecated_isValidJWT(String jwt) {
        String VALIDATION_CODE = "^([a-zA-Z0-9\\+\\/\\=]+)[.]([a-zA-Z0-9\\+\\/\\=]+)[.]([a-zA-Z0-9\\+\\/\\=]+)$";
        Pattern pat = Pattern.compile(VALIDATION_CODE);

        if (jwt == null) {
            return false;
        }

        return pat.matcher(jwt).matches();
    }
    
}
