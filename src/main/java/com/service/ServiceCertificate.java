/*
 * Fetches the certificate stored for a user from the service and turns it into a java.security
 * Certificate. The reply must be JSON with a certificate string, which is parsed as X.509.
 */
package com.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCertificate {

    public static Certificate getCertificate( String username, ServiceConnection serviceConnectionContext  ) throws ServerException, ServiceException {
        
        Certificate certificate = null;
        // The username is appended to the path without URL encoding.
        String endPointUrl = ServiceConnection.getHomeUrl() + "certificate/username/" +  username;
    
        try {
            
            URL url = new URL (endPointUrl);
            String jsonString = serviceConnectionContext.get( url, true );
    
            JSONObject json = new JSONObject( jsonString );
            String certificateString = json.getString( "certificate" );
            
            
            // getBytes uses the platform default charset; CertificateFactory accepts DER bytes or
            // Base64 PEM text between BEGIN and END lines.
            InputStream is = new ByteArrayInputStream( certificateString.getBytes() );
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            certificate = fact.generateCertificate(is);
        
        }catch (MalformedURLException e) {
            ServiceLogger.console( e.getMessage() );
            // URL, JSON and certificate failures all become ServiceException with
            // INVALID_PARAMETERS. Every catch throws, so the method never returns the initial
            // null.
            throw new ServiceException( ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS );
        }catch (JSONException e) {
            ServiceLogger.console( e.getMessage() );
            throw new ServiceException( ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS );
        } catch (CertificateException e) {
            ServiceLogger.console( e.getMessage() );
            throw new ServiceException( ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS );
        }
    
        return certificate;
    }
    
}
