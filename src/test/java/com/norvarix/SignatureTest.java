/*
 * Checks that the app's code string is the text form of its signing certificate's public key. The
 * test installs the package with a known certificate and compares Signature.getMyCodeString with
 * the key parsed directly from that certificate. It also expects EmuNative.getACode to equal that
 * string's hashCode.
 */
package com.norvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
	/** A self-signed certificate made for this test (EC P-256, CN=tmk). */
	private static final byte[] CERT = Base64.getDecoder().decode(
			"MIIBcTCCARegAwIBAgIUekiRbZxuEBBkWdlT1XyfDHTHCFIwCgYIKoZIzj0EAwIwDjEMMAoGA1UEAwwDdG1rMB4XDTI2MTIxNTA1MTg0NVoXDTM2MTIxMjA1MTg0NVowDjEMMAoGA1UEAwwDdG1rMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETwSUpEmn7Dymhynv/hz5QvPxXcJBzKEhKtbyM3SExVnJI2OKDoN5H0P8TX1Qu+Rkpwdi8zzVzR//ouw9gQWAuKNTMFEwHQYDVR0OBBYEFL5S4+URg5Xe8mowsFjV4pQ2JX9vMB8GA1UdIwQYMBaAFL5S4+URg5Xe8mowsFjV4pQ2JX9vMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgA/kxdrRp2IXDyMSQrfGYl1/S9eL6CKkXT6GjTM6X7HwCIQCIepU2y8Nmme2zu2bC4/c/X4LyxfKHqNz1cDXh3GI6RA==");

	@Test
	public void codeComesFromSigningCertificateKey() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		// Replacing the signatures and reinstalling the PackageInfo makes the package manager
		// report this certificate for the app.
		pi.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(CERT)};
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		String key = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(CERT)).getPublicKey().toString();
		assertEquals(key, Signature.getMyCodeString(ctx));
		EmuNative.setContext(ctx);
		// The expected number is String.hashCode of the key text, so it depends on the exact
		// toString form of the key.
		assertEquals(key.hashCode(), EmuNative.getACode());

		// With a null versionName and the same signature, no code string is produced at all.
		pi.versionName = null;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		assertNull(Signature.getMyCodeString(ctx));
	}
}
