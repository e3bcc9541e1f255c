/*
 * Formats a byte count as a short human-readable size in KB, MB, GB or TB.
 */
package com.garledor.AmazonAws.mobile.util;

public final class StringFormatUtils {
	private StringFormatUtils() {
	}

	public static String getBytesString(final long bytes, final boolean higherPrecision) {
		final String quantifiers[] = { "KB", "MB", "GB", "TB" };
		double fpBytes = bytes;
		int ix = 0;
		for (; ix < quantifiers.length; ix++) {
			fpBytes = fpBytes / 1024;
			// It divides first, so even 100 bytes shows as KB ("0.10 KB"); 614400 bytes gives 600
			// KB, which is not under 512, so it becomes "0.59 MB"; 512 TB or more returns the
			// infinity sign.
			if (fpBytes < 512) {
				return higherPrecision ? String.format("%.2f %s", fpBytes, quantifiers[ix]) : String.format("%d %s",
						Math.round(fpBytes), quantifiers[ix]);
			}
		}
		return "\u221e";
	}
}
