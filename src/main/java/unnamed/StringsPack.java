/*
 * Holds up to maxEntries strings in one byte array as fixed-width, zero-padded slots, kept in
 * order by the caller through the positions it passes to insertEntry. Lookups turn a string into a
 * slot-sized key with toKeyBytes and compare it byte by byte with compareEntry, so indexOf scans
 * linearly while binarySearch relies on the slots already being sorted in the pack's direction.
 */
package unnamed;

public final class StringsPack
	{
	    /**
	     * maxEntries slots of entrySize bytes; slot i starts at i * entrySize, and the first count
	     * slots are in use.
	     */
	    public final byte[] data;
	    public int count;
	    
	    private final int maxEntries;
	    private final int entrySize;
	    /**
	     * Direction binarySearch assumes the slots are sorted in.
	     */
	    private final boolean ascending;
	    
	    public StringsPack(final int maxEntries, final int entrySize, final boolean ascending)
		{
			this.maxEntries = maxEntries;
			this.entrySize = entrySize;
			this.data = new byte[this.maxEntries * entrySize];
			this.ascending = ascending;
		}
	    public final String joinEntries() // join id with "," as delimiter
		{
	        final StringBuffer sb=new StringBuffer();
			for (int i = 0; i < count; i++)
			{
				sb.append(getEntry(i));
				sb.append(',');
			}
			return sb.toString();
		}
	    public final String getEntry(final int i) // with bounds check
		{
			Logger.assertTrue(i >= 0 && i < count, "getEntry: wrong indx=" + i);
			int len;
			final int idx = i * entrySize;
			// A string shorter than the slot ends at its first zero byte; one that fills the slot
			// has no terminator.
			for (len = 0; len < entrySize && data[idx + len] != 0; ++len) ;
			return new String(data, i * entrySize, len);
		}
	    public final void removeEntry(final int i) // with bounds check & moving
		{
			Logger.assertTrue(i >= 0 && i < count, "removeEntry: wrong indx=" + i + " mCurrentSize=" + count);
			// shift other items left
			final int idx = i * entrySize;
			final int offset = idx + entrySize;
			// Moves the used bytes after slot i left by one slot: with entrySize 4, count 3 and i
			// 1 it copies 4 bytes from offset 8 to offset 4.
			System.arraycopy(data, offset, data, idx, (count * entrySize) - offset);
			--count;
		}
	    public final void insertEntry(final int idx, final String item) // with bounds check & moving
		{
			final byte[] bb = item.getBytes();

			Logger.assertTrue(count < maxEntries, "addEntry: buffer overflow 2, mCurrentSize=" + count + "mMaxEntries=" + maxEntries);
			Logger.assertTrue(idx >= 0 && idx <= count, "addEntry: wrong index=" + idx + ", mCurrentSize=" + count);
			Logger.assertTrue(getUsedBytes() + bb.length <= data.length, "addEntry: buffer overflow 1, bb.length=" + bb.length + ", mEntrySize=" + entrySize + ", item=" + item + ", mCurrentSize=" + count
					+ ", mMaxEntries=" + maxEntries);

			// shift other items right
			final int pos = idx * entrySize;
			// Opens slot idx by moving every used byte from it onward one slot right; the asserts
			// above keep the move inside data.
			System.arraycopy(data, pos, data, pos + entrySize, getUsedBytes() - pos);
			for (int i = 0; i < entrySize; i++)
			{
				// Zero padding marks the end of the string for getEntry and compareEntry.
				data[pos + i] = i < bb.length ? bb[i] : 0;
			}
			++count;
	 	}
	    public final int getUsedBytes()
		{
			return count * entrySize;
		}
	    public final void readFrom(final byte[] buf) // reads 2-bytes pack count first!
		{
			// Two little-endian count bytes precede the slot bytes, and count is clamped to
			// maxEntries.
			count = StringUtil.toUnsignedByte(buf[0]) << 0 | StringUtil.toUnsignedByte(buf[1]) << 8;
			if (count > maxEntries)
			{
				count = maxEntries;
			}

			System.arraycopy(buf, 2, data, 0, getUsedBytes());
		}
	    public final int indexOf(final String item)
		{
			Logger.assertTrue(item != null, "item=null");
			final byte[] id = toKeyBytes(item);
	        for (int i = 0; i < count; i++)
	        {
	            if(compareEntry(id, i)==0) return i;
	        }
	        return -1;
		}

	    public final int compareEntry(final byte[] id, final int index) // case-insensitive for A-Z, bytes compared unsigned
		{
			Logger.assertTrue(id.length == entrySize, "StringsPack.compare: wrong id.length");
			int f;
			final int j = index * entrySize;
			for (int i = 0; i < entrySize; i++)
			{
				f = id[i];
				int g = data[j + i];
				// ASCII A-Z become a-z before comparing, so keys that differ only by case compare
				// equal.
				if (f >= 65 && f <= 90) f += 32;
	            if (g >= 65 && g <= 90) g += 32;
	            f = (f+0x100)&0xFF; g = (g+0x100)&0xFF; // convert 0..127,-128..-1 to 0..255
				if (f < g) return -1;
				else if (f > g) return 1;
				else if (f == 0) return 0;
			}
			return 0;
		}
	    public final void clear()
		{
			count = 0;
		}
	    public final byte[] toKeyBytes(final String item) // converts to required length
		{
			final byte[] bytes = item.getBytes();
			Logger.assertTrue(bytes.length <= entrySize, "StringsPack.getBytes: wrong id.length, id=" + item);
			final byte[] result = new byte[entrySize];
			// The remaining bytes stay zero, padding the key like a stored slot.
			System.arraycopy(bytes, 0, result, 0, bytes.length > entrySize ? entrySize : bytes.length);
			return result;
		}

	    /**
	     * Returns the position of an equal entry, otherwise the insertion point that keeps the
	     * order, and 0 for an empty pack.
	     */
	    public final int binarySearch(final String key) // binary search by ascending/descending keys & returns transposition index
		{
			Logger.assertTrue(key != null, "id=null");
			int result = 0;
			if (count == 0)
			{
				result = 0;
			} else
			{
				final byte[] keyb = toKeyBytes(key);
				int low = 0, high = count - 1, mid = 0;
				do
				{
					mid = (high + low) / 2;
					final int s = compareEntry(keyb, mid);
					if (s == 0)
					{
						return mid; // found
					} else if (s < 0 && ascending || s > 0 && !ascending)
					{
						if (high <= mid - 1) return mid;
						high = mid - 1;
					} else
					{
						// The key belongs after mid; with no slots left above, mid + 1 is the
						// insertion point, which is count for a key beyond every entry.
						if(low >= mid + 1) return mid + 1;
						low = mid + 1;
					}
				} while (true);
			}
			return result;
	    }		
		public static void _touch() {}		
	}
