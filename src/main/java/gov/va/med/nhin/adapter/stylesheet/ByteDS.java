/*
 * Each getInputStream call returns a new stream from the first byte, so the data can be read more
 * than once; writing always fails.
 */
package gov.va.med.nhin.adapter.stylesheet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only data source over a byte array.
 */
public class ByteDS implements DataSource {
	private final byte[] data;

	public ByteDS(byte[] data) {
		// The array is kept, not copied, so later changes by the caller show through.
		this.data = data;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("ByteDS is read only");
	}

	public String getContentType() {
		return "application/octet-stream";
	}

	public String getName() {
		return "ByteDS";
	}
}
