/*
 * Reads facts about the running app from the Android package manager: its version name and code,
 * its package name, and its first signing certificate, parsed as X.509 into a CldSignature with
 * hex fingerprints. Results are kept in static fields, so later calls skip the package manager.
 * getSafeCode and getSafeCodeMD5 build on getSignature. Every method that needs a context takes it
 * from CldBase, except getSignature, which is passed one.
 */
package com.belbetra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.belbetra.base.CldBase;
import com.belbetra.log.CldLog;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CldPackage {
	
	/**
	 * Parsed fields of one signing certificate; each stays empty until getSignature fills it.
	 */
	public static class CldSignature {
		public String pkgName = "";	// 包名
		public String signName = "";// 签名算法
		public String pubKey = "";	// 公钥
		public String signNumber = "";
		public String subjectDN = "";
		public String issuerDN = "";
		public String SHA1 = "";	// Certificate Fingerprint
		public String MD5 = "";	// Certificate Fingerprint
	}

	/**
	 * Cache for getSignature; once it is set, the context passed on later calls is not used.
	 */
	private static CldSignature mSign = null;
	private static String mAppVersion = null;
	private static int mAppVersionCode = 0;

	/**
	 * Hashes inputBytes with the named algorithm and returns upper-case hex, two digits per byte,
	 * e.g. byte 0x0a gives "0A". With bNeedColon the bytes are joined as "AB:0C" with no trailing
	 * colon. An unknown algorithm name yields an empty string.
	 */
	public static String getDigest(byte[] inputBytes, String messageDigest, boolean bNeedColon) {
		String hexStr = "";
		try {
			MessageDigest md = MessageDigest.getInstance(messageDigest);
			md.reset();
			md.update(inputBytes);
			byte[] outputsMds = md.digest();
			int len = outputsMds.length;
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < len; i++) {
				// Masking with 0xFF makes byte -1 give "ff" rather than the sign-extended
				// "ffffffff".
				String shaHex = Integer.toHexString(outputsMds[i] & 0xFF);
				if (shaHex.length() < 2) {
					hexString.append(0);
				}
				hexString.append(shaHex);
				if (bNeedColon && i < len - 1) {
					hexString.append(":");
				}
			}
			hexStr = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hexStr.toUpperCase();
	}

	public static String getAppVersion() {
		Context ctx = CldBase.getAppContext();
		// Kept only once non-empty: a failed lookup stores "" and a null context skips the lookup,
		// so both are tried again on the next call.
		if (TextUtils.isEmpty(mAppVersion) && ctx != null) {
			try {
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				mAppVersion = pi.versionName;
				mAppVersionCode = pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				mAppVersion = "";
			}
		}
		return mAppVersion;
	}
	
	public static int getAppVersionCode() {
		// Called only to fill mAppVersionCode, which stays 0 until a lookup succeeds.
		getAppVersion();
		return mAppVersionCode;
	}

	/** 获取应用包名 : String */
	public static String getPackageName() {
		return CldBase.getAppContext().getPackageName();
	}

	/**
	 * 获取应用签名 [SHA1;pkgName]
	 */
	public static String getSafeCode() {
		CldSignature sign = getSignature(CldBase.getAppContext());
		// Fingerprint and package joined by a semicolon, e.g. "AB:CD:...;com.x".
		String safeCode = sign.SHA1 + ";" + sign.pkgName;
		return safeCode;
	}

	/**
	 * 获取应用签名串的MD5
	 */
	public static String getSafeCodeMD5() {
		String safeCode = getSafeCode();
		// Hashes the string's bytes in the platform default charset, colons of the fingerprint
		// included, and returns hex without colons.
		return getDigest(safeCode.getBytes(), "MD5", false);
	}

	/***
	 * 获取应用签名信息
	 */
	public static CldSignature getSignature(Context context) {
		if (mSign != null) {
			return mSign;
		}
		byte[] signature = null;
		CldSignature s = new CldSignature();
		try {
			s.pkgName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(s.pkgName,
					PackageManager.GET_SIGNATURES);
			Signature sign = packageInfo.signatures[0];
			signature = sign.toByteArray();

			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			if (signature == null) {
				return null;
			}
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
			s.signName = cert.getSigAlgName();
			s.pubKey = cert.getPublicKey().toString();
			
			// When the key's text has "modulus=" followed later by ",publicExponent=", only the
			// text between them is kept.
			int nStart = s.pubKey.indexOf("modulus=");
			int nEnd = s.pubKey.indexOf(",publicExponent=");
			if(nEnd > nStart+8){
				s.pubKey = s.pubKey.substring(nStart+8, nEnd);
			}
			
			s.signNumber = cert.getSerialNumber().toString();
			s.subjectDN = cert.getSubjectDN().toString();
			s.issuerDN = cert.getIssuerDN().getName().toString();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also runs when an exception was caught above, so a partly filled object can be cached
		// and returned.
		s.SHA1 = getDigest(signature, "SHA-1", true);
		s.MD5 = getDigest(signature, "MD5", true);
		
		CldLog.d("pkgName", s.pkgName);
		CldLog.d("signName", s.signName);
		CldLog.d("pubKey", s.pubKey);
		CldLog.d("signNumber", s.signNumber);
		CldLog.d("subjectDN", s.subjectDN);
		CldLog.d("issuerDN", s.issuerDN);
		CldLog.d("SHA1", s.SHA1);
		CldLog.d("MD5", s.MD5);
		
		mSign = s;
		return s;
	}
}
