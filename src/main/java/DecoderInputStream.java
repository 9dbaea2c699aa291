/*
 * Feeds bytes from a wrapped stream through a Decoder: read refills a 10240-byte buffer from the
 * stream whenever the decoder asks for input, and close closes the wrapped stream once.
 */
import java.io.IOException;
import java.io.InputStream;

public class DecoderInputStream extends InputStream {

	protected Decoder decoder;

	protected InputStream input;

	protected byte buffer[];

	protected int bufferLength;

	private int bufferSize;

	public DecoderInputStream(InputStream input, Decoder decoder) {
		this.input = input;
		bufferLength = 0;
		this.decoder = decoder;
		buffer = new byte[10240];
		bufferSize = 10240;
	}

	public int available() {
		// Số byte một có thể đọc trước không khối.
		if (decoder.isFinished())
			return 0;
		else
			return 1;
	}

	public synchronized void close() throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}
	}

	public int read(byte data[], int offset, int capacity) throws IOException {
		if (capacity == 0)
			return 0;
		int read = 0;
		// Retries until the decoder yields bytes; a dictionary request or a finished decoder
		// returns -1, and a source that ends first throws IOException.
		while ((read = decoder.inflate(data, offset, capacity)) <= 0) {
			if (decoder.needsDictionary() | decoder.isFinished())
				return -1;
			if (decoder.needsInput()) {
				bufferLength = input.read(buffer, 0, bufferSize);
				if (bufferLength < 0)
					throw new IOException("Unexpected end of deflate data");
				decoder.setInput(buffer, bufferLength);
			}
		}
		return read;
	}

	public int read() {
		return 0;
	}
}
