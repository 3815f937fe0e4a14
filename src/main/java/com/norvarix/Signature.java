/*
 * Reads Android package signing certificates through PackageManager and parses them as X.509.
 * getMyCodeString takes this app's first signature and returns the string form of its public key.
 * It returns null if the package lookup fails, the version name is missing or parsing fails.
 * getACode hashes that string. dumpCodeAll parses every installed package's first certificate the
 * same way, keeps the fields only in locals and returns 0.
 */
package com.norvarix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class Signature {
	public static int dumpCodeAll(Context ctx) {
		PackageManager pckMan = ctx.getPackageManager();
		// GET_SIGNATURES fills each PackageInfo's signatures array, which the loop reads.
		List<PackageInfo> packs = pckMan.getInstalledPackages( PackageManager.GET_SIGNATURES );
		
		int count = packs.size();
		
		for ( int i = 0; i < count; i++ ) {
			PackageInfo pi = packs.get(i);
			
			// Skip packages without a version name
			if ( pi.versionName == null )
				continue;
			
			try {
				// Only the first signature is used; a parse error is printed and the loop moves on
				// to the next package.
				byte[] signature = pi.signatures[0].toByteArray();
				
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				X509Certificate  cert = (X509Certificate)certFactory.generateCertificate( new ByteArrayInputStream(signature) );
				
				String appName = pi.applicationInfo.loadLabel(pckMan).toString(); 
				String  issuer = cert.getIssuerDN().toString();
				String  subject = cert.getSubjectDN().toString();
				
				String publickey = cert.getPublicKey().toString();
				
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			
		}
		return 0;
	}

	private static void dumpBytes( byte[] b ) {
		String sb = "";
		for ( int i = 0; i < b.length; i++ ) {
			sb += b[i]; 
		}
	}

	public static int getACode( Context ctx ) {
		String key = getMyCodeString(ctx);
		// Uses String.hashCode, so the same key string always hashes to the same value.
		return key.hashCode();
	}
	
	
	public static String getMyCodeString(Context ctx) {
		PackageManager pckMan = ctx.getPackageManager();
		String publickey = null;
		
		PackageInfo pi;
		try {
			pi = pckMan.getPackageInfo( ctx.getPackageName(), PackageManager.GET_SIGNATURES );
		} catch (PackageManager.NameNotFoundException e1) {
			return publickey;
		}
		
		// Skip packages without a version name
		if ( pi.versionName == null )
			return publickey;
		

		try {
			byte[] signature = pi.signatures[0].toByteArray();
			
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate  cert = (X509Certificate)certFactory.generateCertificate( new ByteArrayInputStream(signature) );
			
			String appName = pi.applicationInfo.loadLabel(pckMan).toString(); 
			String  issuer = cert.getIssuerDN().toString();
			String  subject = cert.getSubjectDN().toString();
			

			// The public key is the only value returned; the other certificate fields are read but
			// not kept.
			publickey = cert.getPublicKey().toString();
			
		} catch (CertificateException e) {
		}
		
		return publickey;
	}
}
