package com.cyvoria.eReader.util.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
	/** Reads the stream to its end as UTF-8 text; closes it afterwards when close is true. */
	public static String InputStreamToString(InputStream in, boolean close) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
			return out.toString("UTF-8");
		} finally {
			if (close) in.close();
		}
	}
}
