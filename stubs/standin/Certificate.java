package standin;

import java.io.File;
import java.io.IOException;

/**
 * Part of the stand-ins (stubs/): a self-signed certificate for localhost, made with the JDK's
 * keytool on first use and never committed. The MQTT broker's TLS listener and the service
 * stand-in serve it, and this JVM's trust store is pointed at it, so the SDK's default TLS
 * factories trust them.
 */
public final class Certificate {
	public static final String PASSWORD = "stand-in";
	public static final File DIRECTORY = new File("target/standin");
	public static final File KEY_STORE = new File(DIRECTORY, "localhost.p12");
	public static final File TRUST_STORE = new File(DIRECTORY, "trust.p12");

	private Certificate() {
	}

	/** Makes the certificate if there is none yet and points the trust store at it. */
	public static synchronized void ensure() throws IOException {
		if (!TRUST_STORE.exists()) {
			DIRECTORY.mkdirs();
			File cer = new File(DIRECTORY, "localhost.cer");
			keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath());
			keytool("-exportcert", "-alias", "localhost", "-file", cer.getPath(), "-keystore", KEY_STORE.getPath());
			keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", cer.getPath(), "-storetype", "PKCS12", "-keystore",
					TRUST_STORE.getPath());
		}
		System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	/** A self-signed certificate for the user, in PEM form. */
	public static synchronized String forUser(String username) throws IOException {
		File pem = new File(DIRECTORY, username + ".pem");
		if (!pem.exists()) {
			DIRECTORY.mkdirs();
			File store = new File(DIRECTORY, username + ".p12");
			keytool("-genkeypair", "-alias", username, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=" + username,
					"-storetype", "PKCS12", "-keystore", store.getPath());
			keytool("-exportcert", "-rfc", "-alias", username, "-file", pem.getPath(), "-keystore", store.getPath());
		}
		return java.nio.file.Files.readString(pem.toPath());
	}

	private static void keytool(String... args) throws IOException {
		String[] command = new String[args.length + 3];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		command[args.length + 1] = "-storepass";
		command[args.length + 2] = PASSWORD;
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(p.getInputStream().readAllBytes());
			if (0 != p.waitFor()) {
				throw new IOException("keytool failed: " + output);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
