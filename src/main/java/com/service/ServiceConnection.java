/*
 * Wraps HTTPS calls to a JSON service. post, get, delete and the two put variants each open an
 * HttpsURLConnection, set a locale header and an optional Bearer header, send any JSON body as
 * UTF-8, and return the whole response body as one string with its line breaks removed.
 * Authenticated calls share the instance's jwt field. Before each attempt they call getJWT when
 * that field is null or asks for renewal. A 401, or a 400 whose JSON body carries internalCode 14,
 * clears the field and allows one more attempt with a new token. getJWT builds its URL from the
 * static home URL and the username and password set beforehand, and fetches the token through the
 * one-argument get.
 */
package com.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps to connect with server over HTTPS. It can send HTTP requests
 * and receive reply.
 *
 */
public class ServiceConnection {

    /**
     * Used as connection timeout for HTTP get, post ,put method
     */
    public static final int CONNECTION_TIMEOUT_5S = 5000;

    /**
     * Response error code
     */
    private static final int AUTHENTICATION_ERROR = 401;

    /**
     * JSON web token invalid error code
     */
    private static final String INVALID_JWT_ERROR_CODE = "14";

    /**
     * SSL context used for building HTTPS connections.
     */
    private SSLContext sslContext;
    /**
     * Login user name.
     */
    private String username;
    /**
     * JSON Web Token
     */
    private Jwt jwt;
    /**
     * Service authentication key.
     */
    private String password;
    /**
     * Service home URL .
     */
    private static String homeUrl;

    /**
     * The language and country in IETF BCP 47 language tag representation.
     */
    private String languageAndCountry = Locale.getDefault().toLanguageTag();

    /**
     * Exposes the SSL context field as it is; the request methods below do not install it on their
     * connections, so they use each connection's default socket factory.
     */
    public SSLContext getSSLContext() {
        return this.sslContext;
    }

    /**
     * Derives a socket factory from the stored SSL context, so the context must be set before this
     * is called or the dereference throws NullPointerException.
     */
    public SSLSocketFactory getSocketFactory() {
        return this.sslContext.getSocketFactory();
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Joins username and password with a colon, so user u and key k give u:k, and passes that
     * text's bytes to Base64.encode; none of the request methods here send this value.
     */
    public String getBasicAuthenticationToken() {
        // String concatenation turns a null username or password into the text null rather than
        // failing.
        String userpassword = this.username + ":" + this.password;
        // getBytes without a charset uses the platform default, so non-ASCII credentials can
        // produce different bytes on different platforms.
        return Base64.encode(userpassword.getBytes());
    }

    /**
     * This method is used to post data to server.
     *
     * @param url Server address
     * @param inJSON Input data
     * @param isAuthentication Indicate whether use JSON web token for
     * authentication
     * @return JSONObject which is returned back by server
     * @throws ServiceException Service exception
     * @throws ServerException Server exception
     */
    public String post(URL url, JSONObject inJSON, boolean isAuthentication) throws ServiceException, ServerException {
        // Collects the response body across lines; the error branches reset it before reading an
        // error body and again when a retry is chosen, so a retried call does not return text from
        // the rejected attempt.
        String jsonObjectString = "";
        // Becomes true once this call has negotiated a token itself; after that, another
        // authentication failure is thrown instead of retried, which limits the loop to two
        // passes.
        boolean isJwtFresh = false;
        // Set when an attempt is rejected with 401 or with internal code 14 on a 400; it is the
        // only condition that can cause another pass.
        boolean isAuthenticationError = false;
        // Trace with a stored token that the server rejects: pass one sends it, receives 401,
        // clears jwt and sets the error flag; no token has been negotiated yet, so the loop
        // repeats, pass two calls getJWT and marks it fresh, then either succeeds or throws on a
        // second rejection. If jwt was null on entry, pass one already negotiates, so no retry
        // happens.
        do {
            // Verify JSON web token validity (not null and not needed to be renewed)
            if (isAuthentication && ((null == this.jwt) || this.jwt.isRenewalRequested())) {
                // JSON Web Token (re)-negotiation needed
                this.getJWT();
                // Recording the renewal here is what stops the loop condition below from allowing
                // a third attempt.
                isJwtFresh = true;
            }
            // Try and negotiate an HTTPS connection
            HttpsURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream os = null;
            try {
                // Logs the full URL and request body through ServiceLogger before any connection
                // is made.
                ServiceLogger.console("POST: " + url.toString());
                ServiceLogger.console("JsonObject: " + inJSON.toString());
                // The cast needs an https URL; an http URL yields a plain HttpURLConnection and a
                // ClassCastException that no catch clause here handles.
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Assert the locale
                urlConnection.setRequestProperty("Accept-Language", this.languageAndCountry);
                urlConnection.setDoInput(true);
                // Output must be enabled before getOutputStream is called, otherwise the
                // connection refuses to provide a request body stream.
                urlConnection.setDoOutput(true);
                // Bounds only the connect phase at 5000 ms; no read timeout is set, so waiting for
                // the reply follows the connection's default.
                urlConnection.setConnectTimeout(ServiceConnection.CONNECTION_TIMEOUT_5S);
                if (isAuthentication) {
                    // The renewal check at the top of the loop guarantees jwt is filled whenever
                    // authentication is requested, so this dereference has a token to read.
                    urlConnection.setRequestProperty("Authorization", "Bearer " + this.jwt.getJWTToken());
                }
                // Opening the output stream connects the request, so every header must already be
                // set at this point; setting one afterwards would be rejected by the connection.
                os = urlConnection.getOutputStream();
                // Encodes the JSON text as UTF-8 bytes to match the charset named in the
                // Content-Type header.
                byte[] outputData = inJSON.toString().getBytes("utf-8");
                // After the body is written, getInputStream sends the request and waits for the
                // reply; any status of 400 or more makes it throw IOException, which leads to the
                // status handling in the catch block.
                os.write(outputData, 0, outputData.length);
                in = urlConnection.getInputStream();
                // The reader decodes with the platform default charset, and readLine strips line
                // terminators, so a body spread over several lines comes back joined into one
                // line.
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);
                String thisLine = br.readLine();
                while (null != thisLine) {
                    jsonObjectString = jsonObjectString + thisLine;
                    thisLine = br.readLine();
                }
                // Only a non-empty body is logged, together with its status code.
                if (0 != jsonObjectString.compareTo("")) {
                    ServiceLogger.console("statusCode = " + urlConnection.getResponseCode());
                    ServiceLogger.console("Out JSON Object: " + jsonObjectString);
                }
                br.close();

            } catch (IOException e) {
                // The status is read from the same connection to classify the failure: 400 is
                // parsed as a JSON error, 401 may lead to one retry, and any other status is
                // thrown as ServerException.
                try {
                    int statusCode = urlConnection.getResponseCode();
                    ServiceLogger.console("statusCode = " + statusCode);
                    ServiceLogger.console("Error Message: " + e.getMessage());
                    // For 400 the body is taken from the error stream, because getInputStream
                    // threw instead of giving it.
                    if (400 == statusCode) {
                        in = urlConnection.getErrorStream();
                        InputStreamReader isr = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(isr);

                        // Cleared so the error text is not appended to anything read before the
                        // failure.
                        jsonObjectString = "";
                        String thisLine = br.readLine();
                        while (null != thisLine) {
                            jsonObjectString = jsonObjectString + thisLine;
                            thisLine = br.readLine();
                        }
                        // An empty 400 body throws nothing; the error flag stays clear, so the
                        // loop ends and the call returns an empty string.
                        if (0 != jsonObjectString.compareTo("")) {
                            try {
                                // error and internalCode must be present, or getString throws
                                // JSONException, which becomes an unknown ServiceException;
                                // message is optional, and optString gives an empty string when it
                                // is missing.
                                JSONObject json = new JSONObject(jsonObjectString);
                                String error = json.getString("error");
                                String internalCode = json.getString("internalCode");
                                String message = json.optString("message");

                                ServiceLogger.console("error: " + error + " Internal-code: " + internalCode + " message: " + message);
                                // The codes are compared as text, so only exactly 14 counts as an
                                // invalid token. Any other code, or 14 right after this call
                                // negotiated a token, is thrown with both fields parsed as
                                // integers; for example, error 400 with internalCode 7 gives
                                // ServerException(400, 7, message).
                                if (0 != ServiceConnection.INVALID_JWT_ERROR_CODE.compareTo(internalCode) || isJwtFresh) {
                                    throw new ServerException(Integer.parseInt(error), Integer.parseInt(internalCode), message);
                                } else {
                                    // Handles an invalid-token reply like a 401: dropping the
                                    // token makes the next pass negotiate a new one.
                                    isAuthenticationError = true;
                                    jsonObjectString = "";
                                    this.jwt = null;
                                }

                            } catch (JSONException exc) {
                                // Logs the message of the original request failure, not that of
                                // the parse error.
                                ServiceLogger.console(e.getMessage());
                                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_UNKNOWN);
                            }
                        }
                        br.close();
                    } else if (ServiceConnection.AUTHENTICATION_ERROR != statusCode || isJwtFresh) {
                        // Any other status is thrown with internal code 0 and an empty message;
                        // 401 reaches this point only when the token was negotiated in this call.
                        ServiceLogger.console("error: " + statusCode);
                        throw new ServerException(statusCode, 0, "");
                    } else {
                        // A 401 against a token that existed before this call is treated as stale,
                        // and clearing it makes the next pass call getJWT.
                        isAuthenticationError = true;
                        this.jwt = null;
                    }

                } catch (IOException exc) {
                    // A failure while handling the error, including reading the status itself, is
                    // reported as a connection problem.
                    ServiceLogger.console(e.getMessage());
                    throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CONNECTION_PROBLEM);

                }
            }
        } while (!isJwtFresh && isAuthenticationError && isAuthentication);
        // Returns the joined body of the successful attempt, or an empty string when the body or
        // the 400 error body was empty.
        return jsonObjectString;
    }

    /**
     * This method is used to get data from server.
     *
     * @param url Server address
     * @param isAuthentication Indicate whether use JSON web token for
     * authentication
     * @return JSONObject which is returned back by server
     * @throws ServiceException Service exception
     * @throws ServerException Server exception
     */
    public String get(URL url, boolean isAuthentication) throws ServiceException, ServerException {
        // Uses the same body accumulation, retry flags and two-pass limit as post, but sends a GET
        // with no body and without Content-Type or Accept headers.
        String jsonObjectString = "";
        boolean isJwtFresh = false;
        boolean isAuthenticationError = false;
        do {
            // Verify JSON web token validity (not null and not needed to be renewed)
            if (isAuthentication && ((null == this.jwt) || this.jwt.isRenewalRequested())) {
                // JSON Web Token (re)-negotiation needed
                this.getJWT();
                isJwtFresh = true;
            }
            // Negotiate an HTTPS connection
            HttpsURLConnection urlConnection = null;
            InputStream in = null;
            try {
                ServiceLogger.console("GET: " + url.toString());

                // No request method is set, so the connection's default GET is used, and with
                // output left disabled no body is sent.
                urlConnection = (HttpsURLConnection) url.openConnection();
                // Assert the locale
                urlConnection.setRequestProperty("Accept-Language", this.languageAndCountry);
                // As in post, only the connect phase is limited to 5000 ms.
                urlConnection.setConnectTimeout(ServiceConnection.CONNECTION_TIMEOUT_5S);

                if (isAuthentication) {
                    // Filled by the renewal check at the top of the loop whenever authentication
                    // is requested.
                    urlConnection.setRequestProperty("Authorization", "Bearer " + this.jwt.getJWTToken());
                }

                in = urlConnection.getInputStream();
                // The preceding getInputStream sends the request; statuses of 400 or more throw
                // IOException into the handler below.
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);

                // Lines are joined without separators, so a pretty-printed JSON reply still parses
                // as one string.
                String thisLine = br.readLine();
                while (null != thisLine) {
                    jsonObjectString = jsonObjectString + thisLine;
                    thisLine = br.readLine();
                }
                if (0 != jsonObjectString.compareTo("")) {
                    ServiceLogger.console("statusCode = " + urlConnection.getResponseCode());
                    ServiceLogger.console("Out JSON Object: " + jsonObjectString);
                }

                br.close();

            } catch (IOException e) {
                try {
                    // Classifies the failure in the same way as post: 400 is parsed, a stale-token
                    // 401 is retried once, and everything else is thrown.
                    int statusCode = urlConnection.getResponseCode();
                    ServiceLogger.console("statusCode = " + statusCode);
                    ServiceLogger.console("Error Message: " + e.getMessage());
                    if (400 == statusCode) {
                        in = urlConnection.getErrorStream();
                        InputStreamReader isr = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(isr);
                        // Reset so that only the error body is parsed.
                        jsonObjectString = "";
                        String thisLine = br.readLine();
                        while (null != thisLine) {
                            jsonObjectString = jsonObjectString + thisLine;
                            thisLine = br.readLine();
                        }
                        if (0 != jsonObjectString.compareTo("")) {
                            try {
                                JSONObject json = new JSONObject(jsonObjectString);
                                String error = json.getString("error");
                                String internalCode = json.getString("internalCode");
                                // Unlike post, message is read with getString, so a 400 body
                                // without message fails parsing and ends as an unknown
                                // ServiceException instead of a ServerException.
                                String message = json.getString("message");

                                ServiceLogger.console("error: " + error + " Internal-code: " + internalCode + " message: " + message);
                                // Only the exact text 14 on a token this call did not just
                                // negotiate leads to a retry; anything else is thrown with its
                                // parsed codes.
                                if (0 != ServiceConnection.INVALID_JWT_ERROR_CODE.compareTo(internalCode) || isJwtFresh) {
                                    throw new ServerException(Integer.parseInt(error), Integer.parseInt(internalCode), message);
                                } else {
                                    // Dropping the token and clearing the body makes the next pass
                                    // start over with a new token.
                                    isAuthenticationError = true;
                                    jsonObjectString = "";
                                    this.jwt = null;
                                }
                            } catch (JSONException exc) {
                                ServiceLogger.console(e.getMessage());
                                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_UNKNOWN);
                            }
                        }
                        br.close();
                    } else if (ServiceConnection.AUTHENTICATION_ERROR != statusCode || isJwtFresh) {
                        ServiceLogger.console("error: " + statusCode);
                        // Non-400 statuses other than a retryable 401 carry internal code 0 and an
                        // empty message.
                        throw new ServerException(statusCode, 0, "");
                    } else {
                        isAuthenticationError = true;
                        // The stale token is discarded so that the next pass calls getJWT.
                        this.jwt = null;
                    }

                } catch (IOException exc) {
                    ServiceLogger.console(e.getMessage());
                    // Failures while reading the status or the error body are reported as
                    // connection problems.
                    throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CONNECTION_PROBLEM);
                }
            }
        } while (!isJwtFresh && isAuthenticationError && isAuthentication);
        // Returns the body of the last successful attempt, or an empty string.
        return jsonObjectString;
    }

    /**
     * This method is used to get data from server.
     *
     * @param url Server address
     * @return JSONObject which is returned back by server
     * @throws ServiceException Service exception
     * @throws ServerException Server exception
     */
    public String get(URL url) throws ServiceException, ServerException {

        // Fetches a token with no Authorization header and no retry loop, since this is the call
        // getJWT relies on and it must not depend on a token itself.
        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        // Starts empty and becomes the first response line; any further lines are never read.
        String jwt = "";
        try {
            // The path may carry the authentication key, so only the host is logged
            ServiceLogger.console("GET: " + url.getHost());
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Asks for text/html because the reply is read as a raw line, not parsed as JSON.
            urlConnection.setRequestProperty("Accept", "text/html");
            // Assert the locale
            urlConnection.setRequestProperty("Accept-Language", this.languageAndCountry);
            urlConnection.setDoInput(true);
            // Connect timeout only, as in the other requests.
            urlConnection.setConnectTimeout(ServiceConnection.CONNECTION_TIMEOUT_5S);

            in = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);

            // get first line of response which should be JSON web token
            jwt = br.readLine();
            // A reply with no lines makes readLine return null; the ServiceException thrown here
            // is not an IOException, so it leaves the method unchanged instead of entering the
            // catch below.
            if (null == jwt) {
                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_UNKNOWN);
            }
            br.close();
        } catch (IOException e) {
            try {
                int statusCode = urlConnection.getResponseCode();
                ServiceLogger.console("statusCode = " + statusCode);
                ServiceLogger.console("Error Message: " + e.getMessage());
                // Every error status ends in an exception except a 400 with an empty body, after
                // which the method falls through and returns the initial empty string.
                if (400 == statusCode) {
                    in = urlConnection.getErrorStream();
                    InputStreamReader isr = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(isr);

                    String jsonObjectString = "";
                    String thisLine = br.readLine();

                    while (null != thisLine) {
                        jsonObjectString = jsonObjectString + thisLine;
                        thisLine = br.readLine();
                    }
                    if (0 != jsonObjectString.compareTo("")) {
                        try {
                            JSONObject json = new JSONObject(jsonObjectString);
                            String error = json.getString("error");
                            String internalCode = json.getString("internalCode");
                            String message = json.getString("message");

                            ServiceLogger.console("error: " + error + " Internal-code: " + internalCode + " message: " + message);

                            // No retry branch exists here: a parsed 400 always becomes a
                            // ServerException, whatever its internal code.
                            throw new ServerException(Integer.parseInt(error), Integer.parseInt(internalCode), message);

                        } catch (JSONException exc) {
                            // Malformed error JSON, or a missing error, internalCode or message
                            // field, is reported as an unknown ServiceException.
                            ServiceLogger.console(e.getMessage());
                            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_UNKNOWN);
                        }
                    }
                    br.close();
                } else {
                    ServiceLogger.console("error: " + statusCode);
                    // 401 gets no special treatment here; any non-400 status becomes a
                    // ServerException with internal code 0.
                    throw new ServerException(statusCode, 0, "");
                }
            } catch (IOException exc) {
                ServiceLogger.console(e.getMessage());
                // Failures while reading the status or the error body count as a connection
                // problem.
                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CONNECTION_PROBLEM);

            }
        }

        // Returns the first response line unchanged; getJWT turns it into a Jwt.
        return jwt;
    }

    /**
     * This method is used to delete data from server.
     *
     * @param url Server address
     * @param isAuthentication Indicate whether use JSON web token for
     * authentication
     * @return string which is returned back by server
     * @throws ServiceException Service exception
     * @throws ServerException Server exception
     */
    public String delete(URL url, boolean isAuthentication) throws ServiceException, ServerException {
        // Same retry structure as post; a successful reply is returned as plain text, and only a
        // 400 body is parsed as JSON.
        String outString = "";
        boolean isJwtFresh = false;
        boolean isAuthenticationError = false;
        do {
            // Verify JSON web token validity (not null and not needed to be renewed)
            if (isAuthentication && ((null == this.jwt) || this.jwt.isRenewalRequested())) {
                // JSON Web Token (re)-negotiation needed
                this.getJWT();
                isJwtFresh = true;
            }
            // Negotiate an HTTPS connection
            HttpsURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream os = null;
            try {
                ServiceLogger.console("DELETE: " + url.toString());
                urlConnection = (HttpsURLConnection) url.openConnection();
                // Without this call the connection would default to GET.
                urlConnection.setRequestMethod("DELETE");

                // Assert the locale
                urlConnection.setRequestProperty("Accept-Language", this.languageAndCountry);
                // Output is enabled but no body is written; getInputStream below still sends the
                // request.
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(ServiceConnection.CONNECTION_TIMEOUT_5S);
                if (isAuthentication) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + this.jwt.getJWTToken());
                }
                // Prints the connection object to standard output, apart from the ServiceLogger
                // calls.
                System.out.println(urlConnection);
                in = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);

                // Lines of the reply are joined without separators, as in the other methods.
                String thisLine = br.readLine();
                while (null != thisLine) {
                    outString = outString + thisLine;
                    thisLine = br.readLine();
                }
                if (0 != outString.compareTo("")) {
                    ServiceLogger.console("statusCode = " + urlConnection.getResponseCode());
                    ServiceLogger.console("Out String: " + outString);
                }
                br.close();

            } catch (IOException e) {
                try {
                    // Same classification as post: 400 is parsed, a stale-token 401 is retried
                    // once, everything else is thrown.
                    int statusCode = urlConnection.getResponseCode();
                    ServiceLogger.console("statusCode = " + statusCode);
                    ServiceLogger.console("Error Message: " + e.getMessage());
                    if (400 == statusCode) {
                        in = urlConnection.getErrorStream();
                        InputStreamReader isr = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(isr);

                        // Reset so that only the error body is parsed and possibly returned.
                        outString = "";
                        String thisLine = br.readLine();
                        while (null != thisLine) {
                            outString = outString + thisLine;
                            thisLine = br.readLine();
                        }
                        if (0 != outString.compareTo("")) {
                            try {
                                JSONObject json = new JSONObject(outString);
                                String error = json.getString("error");
                                String internalCode = json.getString("internalCode");
                                // As in post, message is optional and defaults to an empty string.
                                String message = json.optString("message");

                                ServiceLogger.console("error: " + error + " Internal-code: " + internalCode + " message: " + message);
                                // Only the exact text 14 on a token not negotiated in this call
                                // leads to a retry.
                                if (0 != ServiceConnection.INVALID_JWT_ERROR_CODE.compareTo(internalCode) || isJwtFresh) {
                                    throw new ServerException(Integer.parseInt(error), Integer.parseInt(internalCode), message);
                                } else {
                                    isAuthenticationError = true;
                                    // Cleared so that a retry does not return the error text.
                                    outString = "";
                                    this.jwt = null;
                                }
                            } catch (JSONException exc) {
                                ServiceLogger.console(e.getMessage());
                                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_UNKNOWN);
                            }
                        }
                        br.close();
                    } else if (ServiceConnection.AUTHENTICATION_ERROR != statusCode || isJwtFresh) {
                        ServiceLogger.console("error: " + statusCode);
                        // Other statuses carry internal code 0 and an empty message.
                        throw new ServerException(statusCode, 0, "");
                    } else {
                        isAuthenticationError = true;
                        // Discarding the stale token makes the next pass call getJWT.
                        this.jwt = null;
                    }

                } catch (IOException exc) {
                    ServiceLogger.console(e.getMessage());
                    throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CONNECTION_PROBLEM);
                }
            }
        } while (!isJwtFresh && isAuthenticationError && isAuthentication);
        // Returns the text of the successful reply, or an empty string.
        return outString;
    }

    /**
     * This method is used to put data to server.
     *
     * @param url Server address
     * @param inJSON Input data
     * @param isAuthentication Indicate whether use JSON web token for
     * authentication
     * @return JSONObject which is returned back by server
     * @throws ServiceException Service exception
     * @throws ServerException Server exception
     */
    public String put(URL url, JSONObject inJSON, boolean isAuthentication) throws ServiceException, ServerException {
        // Same flow as post, except that a null inJSON sends a PUT with no body and skips the body
        // logging.
        String jsonObjectString = "";
        boolean isJwtFresh = false;
        boolean isAuthenticationError = false;
        do {
            // Verify JSON web token validity (not null and not needed to be renewed)
            if (isAuthentication && ((null == this.jwt) || this.jwt.isRenewalRequested())) {
                // JSON Web Token (re)-negotiation needed
                this.getJWT();
                isJwtFresh = true;
            }
            // Negotiate an HTTPS connection
            HttpsURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream os = null;
            try {
                ServiceLogger.console("PUT: " + url.toString());
                // Guards the logging, since calling toString on a null body would throw.
                if (null != inJSON) {
                    ServiceLogger.console("JsonObject: " + inJSON.toString());
                }
                urlConnection = (HttpsURLConnection) url.openConnection();
                // Must be set before the output stream is opened below, because the method cannot
                // change after the connection is made.
                urlConnection.setRequestMethod("PUT");
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Assert the locale
                urlConnection.setRequestProperty("Accept-Language", this.languageAndCountry);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(ServiceConnection.CONNECTION_TIMEOUT_5S);

                if (isAuthentication) {
                    // Filled by the renewal check at the top of the loop whenever authentication
                    // is requested.
                    urlConnection.setRequestProperty("Authorization", "Bearer " + this.jwt.getJWTToken());
                }
                // With a null body the output stream is never opened, and getInputStream alone
                // sends the request.
                if (null != inJSON) {
                    os = urlConnection.getOutputStream();
                    // UTF-8 bytes match the charset declared in Content-Type.
                    byte[] outputData = inJSON.toString().getBytes("utf-8");
                    os.write(outputData, 0, outputData.length);
                }

                in = urlConnection.getInputStream();

                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);

                String thisLine = br.readLine();
                while (null != thisLine) {
                    jsonObjectString = jsonObjectString + thisLine;
                    thisLine = br.readLine();
                }
                if (0 != jsonObjectString.compareTo("")) {
                    ServiceLogger.console("statusCode = " + urlConnection.getResponseCode());
                    ServiceLogger.console("Out JSON Object: " + jsonObjectString);
                }
                br.close();

            } catch (IOException e) {
                try {
                    // Same classification as post: 400 is parsed, a stale-token 401 is retried
                    // once, everything else is thrown.
                    int statusCode = urlConnection.getResponseCode();
                    ServiceLogger.console("statusCode = " + statusCode);
                    ServiceLogger.console("Error Message: " + e.getMessage());
                    if (400 == statusCode) {
                        in = urlConnection.getErrorStream();
                        InputStreamReader isr = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(isr);

                        jsonObjectString = "";
                        String thisLine = br.readLine();
                        while (null != thisLine) {
                            jsonObjectString = jsonObjectString + thisLine;
                            thisLine = br.readLine();
                        }
                        if (0 != jsonObjectString.compareTo("")) {
                            try {
                                JSONObject json = new JSONObject(jsonObjectString);
                                String error = json.getString("error");
                                String internalCode = json.getString("internalCode");
                                // message is optional here, as in post.
                                String message = json.optString("message");

                                ServiceLogger.console("error: " + error + " Internal-code: " + internalCode + " message: " + message);

                                // Only the exact text 14 on a token not negotiated in this call
                                // leads to a retry.
                                if (0 != ServiceConnection.INVALID_JWT_ERROR_CODE.compareTo(internalCode) || isJwtFresh) {
                                    throw new ServerException(Integer.parseInt(error), Integer.parseInt(internalCode), message);
                                } else {
                                    isAuthenticationError = true;
                                    jsonObjectString = "";
                                    this.jwt = null;
                                }

                            } catch (JSONException exc) {
                                ServiceLogger.console(e.getMessage());
                                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_UNKNOWN);
                            }
                        }
                        br.close();
                    } else if (ServiceConnection.AUTHENTICATION_ERROR != statusCode || isJwtFresh) {
                        ServiceLogger.console("error: " + statusCode);
                        throw new ServerException(statusCode, 0, "");
                    } else {
                        isAuthenticationError = true;
                        // Discarding the stale token makes the next pass call getJWT.
                        this.jwt = null;
                    }

                } catch (IOException exc) {
                    ServiceLogger.console(e.getMessage());
                    throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CONNECTION_PROBLEM);
                }
            }
        } while (!isJwtFresh && isAuthenticationError && isAuthentication);
        // Returns the body of the successful attempt, or an empty string.
        return jsonObjectString;
    }

    /**
     * This method is used to put data to server.
     *
     * @param url Server address
     * @param inJSONArray Input data
     * @param isAuthentication Indicate whether use JSON web token for
     * authentication
     * @return JSONObject which is returned back by server
     * @throws ServiceException Service exception
     * @throws ServerException Server exception
     */
    public String put(URL url, JSONArray inJSONArray, boolean isAuthentication) throws ServiceException, ServerException {
        // Identical to the JSONObject put except for the body type; the array is serialised by
        // toString, so an array holding 1 and 2 is sent as the UTF-8 bytes of [1,2].
        String jsonObjectString = "";
        boolean isJwtFresh = false;
        boolean isAuthenticationError = false;
        do {
            // Verify JSON web token validity (not null and not needed to be renewed)
            if (isAuthentication && ((null == this.jwt) || this.jwt.isRenewalRequested())) {
                // JSON Web Token (re)-negotiation needed
                this.getJWT();
                isJwtFresh = true;
            }
            // Negotiate an HTTPS connection
            HttpsURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream os = null;
            try {
                ServiceLogger.console("PUT: " + url.toString());
                // Guards the logging, since calling toString on a null array would throw.
                if (null != inJSONArray) {
                    ServiceLogger.console("JsonObject: " + inJSONArray.toString());
                }
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("PUT");
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Assert the locale
                urlConnection.setRequestProperty("Accept-Language", this.languageAndCountry);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(ServiceConnection.CONNECTION_TIMEOUT_5S);

                if (isAuthentication) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + this.jwt.getJWTToken());
                }
                // A null array sends the PUT with no body, as in the JSONObject variant.
                if (null != inJSONArray) {
                    os = urlConnection.getOutputStream();
                    byte[] outputData = inJSONArray.toString().getBytes("utf-8");
                    os.write(outputData, 0, outputData.length);
                }
                in = urlConnection.getInputStream();

                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);

                String thisLine = br.readLine();
                while (null != thisLine) {
                    jsonObjectString = jsonObjectString + thisLine;
                    thisLine = br.readLine();
                }
                if (0 != jsonObjectString.compareTo("")) {
                    ServiceLogger.console("statusCode = " + urlConnection.getResponseCode());
                    ServiceLogger.console("Out JSON Object: " + jsonObjectString);
                }
                br.close();

            } catch (IOException e) {
                try {
                    // Same classification as post: 400 is parsed, a stale-token 401 is retried
                    // once, everything else is thrown.
                    int statusCode = urlConnection.getResponseCode();
                    ServiceLogger.console("statusCode = " + statusCode);
                    ServiceLogger.console("Error Message: " + e.getMessage());
                    if (400 == statusCode) {
                        in = urlConnection.getErrorStream();
                        InputStreamReader isr = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(isr);

                        jsonObjectString = "";
                        String thisLine = br.readLine();
                        while (null != thisLine) {
                            jsonObjectString = jsonObjectString + thisLine;
                            thisLine = br.readLine();
                        }
                        if (0 != jsonObjectString.compareTo("")) {
                            try {
                                JSONObject json = new JSONObject(jsonObjectString);
                                String error = json.getString("error");
                                String internalCode = json.getString("internalCode");
                                String message = json.optString("message");

                                ServiceLogger.console("error: " + error + " Internal-code: " + internalCode + " message: " + message);
                                // Only the exact text 14 on a token not negotiated in this call
                                // leads to a retry.
                                if (0 != ServiceConnection.INVALID_JWT_ERROR_CODE.compareTo(internalCode) || isJwtFresh) {
                                    throw new ServerException(Integer.parseInt(error), Integer.parseInt(internalCode), message);
                                } else {
                                    isAuthenticationError = true;
                                    jsonObjectString = "";
                                    this.jwt = null;
                                }

                            } catch (JSONException exc) {
                                ServiceLogger.console(e.getMessage());
                                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_UNKNOWN);
                            }
                        }
                        br.close();
                    } else if (ServiceConnection.AUTHENTICATION_ERROR != statusCode || isJwtFresh) {
                        ServiceLogger.console("error: " + statusCode);
                        throw new ServerException(statusCode, 0, "");
                    } else {
                        isAuthenticationError = true;
                        // Discarding the stale token makes the next pass call getJWT.
                        this.jwt = null;
                    }

                } catch (IOException exc) {
                    ServiceLogger.console(e.getMessage());
                    throw new ServiceException(ServiceException.SERVICE_EXCEPTION_CONNECTION_PROBLEM);
                }
            }
        } while (!isJwtFresh && isAuthenticationError && isAuthentication);
        // Returns the body of the successful attempt, or an empty string.
        return jsonObjectString;
    }

    /**
     * Specify the service authentication key.
     *
     * @param password The authentication key.
     */
    public void setPassword(String password) {
        // Replaces the key but keeps the current token, so requests go on using the old token
        // until it needs renewal or is rejected; setServiceAuthenticationKey clears it instead.
        this.password = password;
    }

    /**
     * Specify the JSON Web Token.
     *
     * @param jwt Input JSON Web Token.
     */
    public void setJWT(Jwt jwt) {
        // An installed token is used by the request methods for as long as its isRenewalRequested
        // check allows.
        this.jwt = jwt;
    }

    /**
     * Specify the username.
     *
     * @param username Login user name.
     */
    public void setUsername(String username) {
        // Takes effect at the next getJWT; any existing token is kept until then.
        this.username = username;
    }

    /**
     * Specify the service authentication key; the current JWT is discarded so
     * that a new one is negotiated.
     *
     * @param serviceAuthenticationKey The authentication key.
     */
    public void setServiceAuthenticationKey(String serviceAuthenticationKey) {
        this.password = serviceAuthenticationKey;
        // Clearing the token forces the next authenticated request, or getCurrentJwtOrRenew, to
        // negotiate with the new key.
        this.jwt = null;
    }

    /**
     * Static method to set the service home URL.
     *
     * @param homeUrlIn The home URL.
     */
    public static void setHomeUrl(String homeUrlIn) {
        // Static, so the home URL is shared by every ServiceConnection instance; getJWT appends
        // paths to it directly, so it must already end with a slash.
        ServiceConnection.homeUrl = homeUrlIn;
    }

    /**
     * Static method to get home URL of the service.
     *
     * @return The home URL of the service.
     */
    public static String getHomeUrl() {
        return ServiceConnection.homeUrl;
    }

    /**
     * Negotiate a new JSON Web Token with the server.
     *
     * @return The new JSON Web Token.
     * @throws com.service.ServiceException Service exception
     * @throws com.service.ServerException Server exception
     */
    public Jwt getJWT() throws ServiceException, ServerException {
        try {
            // Builds the home URL followed by user/username/, the encoded username, /auth/, the
            // encoded password and /jwt; for example, username a b and password p+q become the
            // segments a%20b and p%2Bq.
            String getJwtUrlEndpoint = ServiceConnection.getHomeUrl() + "user/username/" + ServiceConnection.encodePathSegment(this.username)
                    + "/auth/" + ServiceConnection.encodePathSegment(this.password) + "/jwt";
            URL url = new URL(getJwtUrlEndpoint);
            // Goes through the unauthenticated one-argument get, so negotiating a token never
            // re-enters the token check; its ServerException and ServiceException pass straight to
            // the caller.
            String jwtString = this.get(url);
            // The first response line becomes the shared token that the next authenticated request
            // reads.
            this.jwt = new Jwt(jwtString);
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            // A bad home URL fails URL parsing here and is reported as invalid parameters; a null
            // home URL turns into the text null and fails the same way.
            ServiceLogger.console(e.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }
        return this.jwt;
    }

    /**
     * Percent-encode a value so that it forms a single URL path segment.
     *
     * @param value The value to encode.
     * @return The encoded path segment.
     * @throws UnsupportedEncodingException if UTF-8 is not available
     */
    private static String encodePathSegment(String value) throws UnsupportedEncodingException {
        // URLEncoder applies form encoding, which turns a space into + and a literal + into %2B,
        // so replacing + afterwards affects only spaces: a b+c becomes a+b%2Bc and then a%20b%2Bc.
        // String.valueOf makes a null value encode as the text null.
        return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }

    /**
     * Get the current Jwt, renewing if necessary.
     *
     * @return the current Jwt.
     * @throws com.service.ServerException Server exception
     * @throws com.service.ServiceException Service exception
     */
    public Jwt getCurrentJwtOrRenew() throws ServerException, ServiceException {

        // Uses the same validity test as the request methods, so a caller can obtain a usable
        // token up front; no renewal is made while the current token is still accepted.
        if ((null == this.jwt) || (this.jwt.isRenewalRequested())) {
            this.getJWT();
        }
        // Returns the shared field, which after the check above holds either the existing token or
        // the one just negotiated.
        return this.jwt;
    }
}
