/*
 * Stand-in for the JDK's old sun.misc.BASE64Encoder (gone from the JDK's public classes): encode(byte[])
 * gives Base64 text in lines of 76 characters (57 bytes), each full line ended by "\n" (the last one
 * too when full) and a last partial line without one, as that class wrote them. The encoding itself
 * is java.util.Base64's. Compiled apart and patched into module jdk.unsupported
 * (javac --patch-module jdk.unsupported=<this source folder>, then --patch-module jdk.unsupported=<classes>).
 */
package sun.misc;

import java.util.Arrays;
import java.util.Base64;

public class BASE64Encoder {
	/** Bytes per line; 57 bytes make 76 characters. */
	private static final int LINE_BYTES = 57;

	public String encode(byte[] bytes) {
		Base64.Encoder encoder = Base64.getEncoder();
		StringBuilder out = new StringBuilder();
		for (int start = 0; start < bytes.length; start += LINE_BYTES) {
			int end = Math.min(start + LINE_BYTES, bytes.length);
			out.append(encoder.encodeToString(Arrays.copyOfRange(bytes, start, end)));
			// Only a full line is ended by a line break, the last one too when it is full.
			if (end - start == LINE_BYTES) {
				out.append('\n');
			}
		}
		return out.toString();
	}
}
