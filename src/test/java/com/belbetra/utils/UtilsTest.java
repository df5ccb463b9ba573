/*
 * Checks the version and signature digests read through Robolectric's package manager, then pure
 * conversions: little-endian byte packing, time and size formatting, EXIF degree strings and
 * numbers spelled in Chinese.
 */
package com.belbetra.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.belbetra.base.CldBase;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Package info, and the library's conversions. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void packageVersionSignatureAndSafeCode() {
		Context ctx = CldBase.getAppContext();
		assertEquals("1.0", CldPackage.getAppVersion());
		assertEquals(1, CldPackage.getAppVersionCode());

		byte[] certificate = { 0x30, 0x03, 0x02, 0x01, 0x07 };
		// The mutable package info is what the package manager hands out, so getSignature reads
		// the signature set here.
		PackageInfo info = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
		info.signatures = new Signature[] { new Signature(certificate) };
		CldPackage.CldSignature signature = CldPackage.getSignature(ctx);
		assertEquals(CldPackage.getDigest(certificate, "SHA-1", true), signature.SHA1);
		assertEquals(CldPackage.getDigest(certificate, "MD5", true), signature.MD5);
		// An MD5 is 16 bytes; 47 characters fits two hex digits per byte with a separator between
		// each pair, 32 + 15.
		assertEquals(47, signature.MD5.length());
		// The safe code is the SHA-1 string, a ';' and a fixed suffix.
		assertEquals(signature.SHA1 + ";cld.navi.c3525.mainframe", CldPackage.getSafeCode());
		assertEquals(CldPackage.getDigest(CldPackage.getSafeCode().getBytes(), "MD5", false), CldPackage.getSafeCodeMD5());
		// An unknown algorithm name is expected to give "", not an exception.
		assertEquals("", CldPackage.getDigest(new byte[] { 1 }, "NONE", true));
	}

	@Test
	public void serializerAndChineseNumbers() {
		byte[] buffer = new byte[6];
		CldSerializer.int2byte(0x01020304, buffer, 1);
		// Low byte first from offset 1: 0x04, 0x03, 0x02, 0x01 go to indexes 1 to 4, and indexes 0
		// and 5 stay 0.
		assertArrayEquals(new byte[] { 0, 4, 3, 2, 1, 0 }, buffer);
		assertEquals(0x01020304, CldSerializer.byte2int(buffer, 1));
		// 0xFFFFFFFE read as a signed int is -2.
		assertEquals(-2, CldSerializer.byte2int(new byte[] { (byte) 0xFE, -1, -1, -1 }, 0));
		// 2^32 - 1 makes the round trip through a long with no sign loss; 0xBEEF has its top bit
		// set for the same check on 16 bits.
		assertEquals(4294967295L, CldSerializer.bytesToUint(CldSerializer.uintToBytes(4294967295L)));
		assertEquals(0xBEEF, CldSerializer.bytesToUshort(CldSerializer.ushortToBytes(0xBEEF)));

		TimeZone zone = TimeZone.getDefault();
		// Sets the default zone while formatting and restores it in finally, so later tests see
		// the host's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals("01:01:05", CldSerializer.timeFormat(3665));
			// 90061 s is 25 h 1 min 1 s; hours are not wrapped at 24.
			assertEquals("25:01:01", CldSerializer.timeFormat(90061));
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("0KB", CldSerializer.formatByteSize(0));
		assertEquals("1.50 KB", CldSerializer.formatByteSize(1536));
		assertEquals("150 KB", CldSerializer.formatByteSize(150 * 1024));
		assertEquals("5.00 MB", CldSerializer.formatByteSize(5 * 1024 * 1024));
		assertEquals("2.00 GB", CldSerializer.formatByteSize(2L * 1024 * 1024 * 1024));
		assertEquals("2.00 MB", CldSerializer.formatKBSize(2048));
		assertEquals("22/1,30/1,0/1000", CldSerializer.formatLatLongToExif(22.5));
		// 0.9375° × 60 = 56.25', and 0.25' × 60 = 15", written as 15000/1000.
		assertEquals("113/1,56/1,15000/1000", CldSerializer.formatLatLongToExif(113.9375));

		assertEquals("零", Digit2Cnchars.numberToChinese(0));
		assertEquals("拾五", Digit2Cnchars.numberToChinese(15));
		// The leading ten drops its "一" (15 gives "拾五"), and a gap of zeros gives one "零".
		assertEquals("拾一万零一佰一拾", Digit2Cnchars.numberToChinese(110110));
		assertEquals("一佰零五", Digit2Cnchars.numberToChinese(105));
		assertEquals("两仟", Digit2Cnchars.numberToChinese(2000));
		assertEquals("一佰万", Digit2Cnchars.numberToChinese(1000000));
		assertEquals("一仟零一万", Digit2Cnchars.numberToChinese(10010000));
		assertEquals("拾二万", Digit2Cnchars.numberToChinese(120000));
		assertEquals("参数错误", Digit2Cnchars.numberToChinese("12a"));
		// The decimal point is read as "点" and "km" becomes "公里"; text around the digits is kept.
		assertEquals("三点五公里", Digit2Cnchars.numberIncStrToChinese("3.5km"));
		assertEquals("两佰米", Digit2Cnchars.numberIncStrToChinese("200m"));
		assertEquals("前方五佰米", Digit2Cnchars.numberIncStrToChinese("前方500米"));
	}
}
