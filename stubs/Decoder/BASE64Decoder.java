// Stand-in for Decoder.BASE64Decoder (the old sun.misc-style Base64 decoder jar), which cannot
// be had. It decodes with java.util.Base64's MIME decoder, so line breaks are tolerated.
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
