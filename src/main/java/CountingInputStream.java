import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream
{
	public int totalBytes;
	private int bufferOffset;
	private int bufferRemaining = 0;
	private byte[] buffer = new byte[512];
	private InputStream source;
	
	public CountingInputStream(InputStream inStream) 
			throws IOException
	{
		this.source = inStream;
		this.totalBytes = 0;
	}
	
	private void fillBuffer() throws IOException 
	{
		this.bufferOffset = 0;
		this.bufferRemaining = this.source.read(this.buffer, 0, 
				this.buffer.length);

		if (this.bufferRemaining > 0)
			this.totalBytes = this.totalBytes + this.bufferRemaining;
	}

	public final int read() throws IOException 
	{
		byte r;
		if (this.bufferRemaining < 1) {
			// fill the buffer
			fillBuffer();

			// if nothing is in the buffer, suggest EOF
			if (this.bufferRemaining < 0) {
				return -1;
			}
		}

		this.bufferRemaining--;

		// return the byte
		r = this.buffer[this.bufferOffset++];
		return r & 0xFF;
	}

	public final int read(byte[] b, int offset, int length)
			throws IOException 
	{
		// calculate how much data to read
		int outputPtr = 0;
		int dataRemaining = length;

		if (this.bufferRemaining > 0) 
		{
			// determine how much data can be copied
			int amountToCopy = Math.min(this.bufferRemaining, dataRemaining);
			// copy the data
			System.arraycopy(this.buffer, this.bufferOffset, b, offset,
					amountToCopy);
			// adjust the output data pointer
			this.bufferRemaining = this.bufferRemaining - amountToCopy;
			this.bufferOffset = this.bufferOffset + amountToCopy;
			offset = offset + amountToCopy;
			dataRemaining = dataRemaining - amountToCopy;
			outputPtr = amountToCopy;
		}

		// read the data into the output buffer
		while (dataRemaining > 0) 
		{

			int amountRead = this.source.read(b, offset, dataRemaining);
			if (amountRead < 0) {
				if (outputPtr == 0) 
				{
					return -1;
				} 
				else 
				{
					return outputPtr;
				}
			}

			this.totalBytes += amountRead;
			dataRemaining = dataRemaining - amountRead;
			offset = offset + amountRead;
			outputPtr = outputPtr + amountRead;
		}

		// return how much data was returned
		return outputPtr;
	}
	
	public final boolean markSupported() 
	{
		return false;
	}


	public final void close() throws IOException 
	{
		this.source.close();
	}

	
}
