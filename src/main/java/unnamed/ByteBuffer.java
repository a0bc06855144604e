/*
 * A growable byte array that tracks how many bytes are in use (dataLen) apart from its capacity
 * (data.length). Appends grow the backing array as needed, and reads are checked against dataLen
 * rather than capacity. Both fields are public, so callers may read or change them directly.
 */
package unnamed;

public final class ByteBuffer {
	public ByteBuffer() {
		this(512);
	}

	public ByteBuffer(int size) {
		data = new byte[size];
		dataLen = 0;
	}

	/**
	 * Clamps to the current capacity, so this can shorten or lengthen the used region but never
	 * grows the array; lengthening exposes whatever bytes are still in data.
	 */
	public final void setLength(int newLength) {
		dataLen = Math.min(newLength, data.length);
	}

	public final void clear() {
		dataLen = 0;
	}

	/**
	 * Only the upper bound is checked here; a negative index still fails through the array access
	 * itself.
	 */
	public final byte byteAt(int index) {
		if (index >= dataLen)
			throw new ArrayIndexOutOfBoundsException("ByteBuffer");
		return data[index];
	}

	public final byte[] toByteArray() {
		byte[] ret = new byte[dataLen];
		if (dataLen > 0)
			System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	public final ByteBuffer append(byte[] bytes) {
		if (bytes != null)
			append(bytes, 0, bytes.length);
		return this;
	}

	private ByteBuffer append(byte[] bytes, int start, int len) {
		if (bytes == null || len <= 0)
			return this;
		int newLen = dataLen + len;
		if (newLen > data.length)
			grow(newLen);
		System.arraycopy(bytes, start, data, dataLen, len);
		dataLen = newLen;
		return this;
	}

	public final ByteBuffer append(byte b) {
		int newLen = dataLen + 1;
		if (newLen > data.length)
			grow(newLen);
		data[dataLen++] = b;
		return this;
	}

	public final void ensureCapacity(int newCapacity) {
		if (newCapacity > data.length)
			grow(newCapacity);
	}

	/**
	 * The new size is twice the old capacity plus two, or the requested length if that is larger.
	 * Example: capacity 512 and need 600 gives (513<<1) = 1026; need 3000 gives 3000. Only the
	 * first dataLen bytes are carried over.
	 */
	private void grow(int dataLength) {
		int newSize = (data.length + 1) << 1;
		if (dataLength > newSize)
			newSize = dataLength;
		byte[] newData = new byte[newSize];
		System.arraycopy(data, 0, newData, 0, dataLen);
		data = newData;
	}

	public final String toString() {
		// Decodes the bytes up to dataLen.
		return new String(data, 0, dataLen);
	}

	public byte[] data;
	public int dataLen;
}
