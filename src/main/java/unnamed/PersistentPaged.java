/*
 * Keeps an ordered, size-limited list of child stores in a MIDP record store, holding only one
 * page of them in memory. Each position has a record id in recordIds plus an id and a sort key in
 * the two parallel StringsPacks, so lookups and ordering work without deserializing records. Edits
 * need a session opened by openStore and ended by closeStore; the outermost closeStore rereads the
 * page and rewrites the metadata store when something changed. Page navigation opens its own
 * short-lived store, so it must run outside a session.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class PersistentPaged extends PersistentStore
    {
        /**
         * Returned by addChild after an insertion that hands back no old element, so callers can
         * tell it apart from null.
         */
        public static final PersistentStore emptyChild=new PersistentStore(null, null, null);
        public static void resetGlobals()
		{
		}
        public final int maxSize;
        /**
         * RMS record id for each position 0..count-1, kept in step with the idPack and keyPack
         * entries at the same position.
         */
        private final int[] recordIds;
        /**
         * Index into the inherited children array whose slot holds the in-memory page.
         */
        public final int childSlot;
        /**
         * Number of stored elements; addChild and loadMetadata keep it at or below maxSize.
         */
        public int count;
        public final StringsPack idPack;
        public final StringsPack keyPack; // sort keys, in ascending or descending order
        public final int pageSize;
        /**
         * Position of the first element in the in-memory page; removals before it decrement it so
         * the page keeps its first element.
         */
        public int pageStart;
        /**
         * Cursor for hasNextElement, nextElement and deleteCurrentElement, reset to 0 by the
         * outermost openStore.
         */
        private int elementPosition;
        /**
         * Set by any change during a session; closeStore uses it to reread the page and rewrite
         * metadata.
         */
        private boolean modified;
        /**
         * Non-null only between an outermost openStore and its closeStore.
         */
        private RecordStore recordStore = null;
        /**
         * Nesting depth of openStore calls.
         */
        private int lockCount = 0;

        public PersistentPaged(String storeName, String[] attrNames, String[] childNames, int pageSize, int maxSize, int idSize, int keySize, boolean ascending, int childSlot)
		{
			super(storeName, attrNames, childNames);
			Logger.assertTrue(pageSize > 0 && maxSize > 0, "PersistentPaged: pageSize & maxSize can't be 0");
			this.pageSize = pageSize;
			this.maxSize = maxSize;
			// Each pack has one fixed-width slot per possible element; ids are always packed
			// ascending, which only matters to binarySearch on idPack.
			this.idPack = new StringsPack(maxSize, idSize, true);
			this.keyPack = new StringsPack(maxSize, keySize, ascending);
			this.childSlot = childSlot;
			recordIds = new int[this.maxSize];
			// The page array has pageSize slots whatever count is; only the first getPageCount()
			// are meaningful.
			children[childSlot] = new PersistentStore[pageSize];
			pageStart = 0;
			count = 0;
		}
        public final int getPageCount()
		{
			// Elements from pageStart to the end, capped at pageSize: with pageSize 10, count 25
			// and pageStart 20 this gives 5. It is zero or negative when removals leave pageStart
			// at or past count.
			final int currentPageSize = count - pageStart;
	        return currentPageSize > pageSize ? pageSize : currentPageSize;
		}
        public final boolean isPaged()
		{
			return count > pageSize;
		}
        public final boolean hasPrevPage()
		{
			return pageStart > 0;
		}
        public final boolean hasNextPage()
		{
			return pageStart + pageSize < count;
		}
        public final boolean isInPage(int idx)
		{
			return idx >= pageStart && idx < pageStart + pageSize;
		}
        /**
         * Requires an open session. An existing id with an unchanged key is overwritten in place;
         * otherwise any old entry is removed and the child inserted where its sort key belongs.
         * Returns the old or dropped element when forceGetReplaced found one, emptyChild after an
         * insertion with nothing handed back, and null when serialization fails, when the key
         * sorts past the last allowed position, or after an in-place overwrite without
         * forceGetReplaced.
         */
        public final PersistentStore addChild(final PersistentStore child, final boolean forceGetReplaced) throws RecordStoreException
		{
			Logger.assertTrue(recordStore != null, "addChild: mRS=null");

	        final String childId = child.getAttribute("id");
	        Logger.assertTrue(childId != null, "addChild: id=null");
	        PersistentStore replaced = null;
	        final byte[] childData;
	        try
			{
				// Serializing first means a failure returns before the store or the packs are
				// touched.
				childData = serialize(child);
			} 
			catch (Exception ex) 
			{
				Logger.logErrorWith("Can't serialize: " + child, ex);
				return null;
			}
	        final String childKey = child.getSortKey();
	        // if we already have element with this id, then replace its value
	        int idx;
	        if ((idx = idPack.indexOf(childId)) != -1)
	        {
				// if we need ordering, then remove old record and add new
				if (forceGetReplaced)
				{
					replaced = deserialize(recordStore.getRecord(recordIds[idx]));
				}
				// Same key means the position stays valid, so the record is rewritten under its
				// existing record id.
				if (keyPack.getEntry(idx).equals(child.getSortKey()))
				{
					setRecord(recordStore, recordIds[idx], childData);
					modified = true;
					return replaced;
				}
				// A changed key can move the element, so it is removed here and inserted afresh
				// below.
				removeChildAt(idx);
	        }
	        // Insertion point for the key: with ascending keys [a, c, e], key b gives 1 and key f
	        // gives 3.
	        idx = keyPack.binarySearch(childKey);
			// we've found where we should put new record
			if (idx != -1 && idx < maxSize)
			{
				if (replaced == null)
				{
					replaced = emptyChild;
				}
				// if no place, then drop the last record
				if (count >= maxSize)
				{
					if(forceGetReplaced)
					{
						replaced = getChild(maxSize - 1);
					}
					removeChildAt(maxSize - 1);
				}
	            idPack.insertEntry(idx, childId);
	            keyPack.insertEntry(idx, childKey);
				// Shifts the record ids right by one to open slot idx, matching the shift the
				// packs just made.
				System.arraycopy(recordIds, idx, recordIds, idx + 1, count - idx);
				recordIds[idx] = addRecord(recordStore, childData);
				count++;
				modified = true;
				return replaced;	
			}
			return null; // child not placed
		}
        /**
         * Runs addChild in its own session, so closeStore runs even when addChild throws, and an
         * outermost close saves the change.
         */
        public final PersistentStore addChildSafely(final PersistentStore element, final boolean getReplaced) throws RecordStoreException
		{
			try
			{
				openStore(true);
				return addChild(element, getReplaced);
			} finally
			{
				closeStore();
			}
		}
        // can remove any record
        public final void removeChild(final String id) throws RecordStoreException
		{
			Logger.assertTrue(id != null, "id=null");
			Logger.assertTrue(recordStore != null, "mRS=null");
			int i;
			if ((i = idPack.indexOf(id)) == -1)
			{
				return;
			}
			removeChildAt(i);
		}
        public final void removeChildAt(int indx) throws RecordStoreException
		{
			// The in-memory page is not rebuilt here; closeStore rereads it because modified is
			// set.
			Logger.assertTrue(indx >= 0 && indx < count, "wrong idx");
			Logger.assertTrue(recordStore != null, "mRS=null");
			recordStore.deleteRecord(this.recordIds[indx]);
			--count;
			// Removing an element before the page moves the start back one, so the page still
			// begins with the same element.
			if (pageStart > indx)
			{
				--pageStart;
			}
			// count is already decremented, so count - indx is exactly the number of entries after
			// indx.
			System.arraycopy(recordIds, indx + 1, recordIds, indx, count - indx);
			idPack.removeEntry(indx);
			keyPack.removeEntry(indx);
			modified = true;
		}
        public final void resetStore()
		{
			// Must run outside a session; positions and packs are cleared even when deleting the
			// data fails.
			Logger.assertTrue(recordStore == null, "mRS!=null");
			try
			{
				deleteAllData();
			} catch (final Exception ex)
			{
				Logger.logThrowable(ex);
			}
			pageStart = 0;
			count = 0;
			idPack.clear();
			keyPack.clear();
		}
        public final void prevPage()
		{
	        // Clamps at 0, so from pageStart 5 with pageSize 10 it goes to 0; the assert flags a
	        // call made at the start.
	        int newStart=pageStart-pageSize;
	        if(newStart<0) newStart=0;
			Logger.assertTrue(pageStart != newStart, "not expected call of Persistent.prevPage");
			pageStart = newStart;
			loadCurrentPage();
		}
        public final void nextPage()
		{
			// Not bounded by count; hasNextPage tells whether a following page exists.
			final int newStart = pageStart + pageSize;
			Logger.assertTrue(pageStart != newStart, "not expected call of Persistent.nextPage");
			pageStart = newStart;
			loadCurrentPage();
		}
        public final void skipEmptyPage()
		{
			// A page left empty by removals, with pageStart at or past count, steps back one page;
			// at page 0 nothing changes.
			if (getPageCount() <= 0)
			{
				if (pageStart > 0)
				{
					prevPage();
				}
			}
		}
        public final void seekPage(int number)
		{
	        // Rounds the element index down to its page start: with pageSize 10, number 27 gives
	        // 20; the page is reloaded only when that start differs.
	        int newStart=pageSize*(number/pageSize);
			if (newStart != pageStart)
			{
				pageStart = newStart;
				loadCurrentPage();
			}
		}
        private void loadCurrentPage()
		{
			// Opens its own store instance, so it must not overlap a session; errors are logged
			// and slots that were not reread keep their old elements.
			Logger.assertTrue(recordStore == null, "loadPage when RS session in progress");
            RecordStore tempRecordStore=null;
			
			try
			{
	            tempRecordStore=RecordStore.openRecordStore(getDataStoreName(), true);
				readPage(tempRecordStore);
			} catch (RecordStoreException ex)
			{
				Logger.logErrorWith("I/O probem with RMS", ex);
			} catch (Exception ex)
			{
				Logger.logErrorWith("serialization problem", ex);
			} finally
			{
				if (tempRecordStore != null)
				{
					try 
					{
						tempRecordStore.closeRecordStore();
					} catch (RecordStoreException ex)
					{
						Logger.logErrorWith("can't close RS", ex);
					}
				}
			}
		}
        private void readPage(RecordStore rs)
		{
			// This local count shadows the field and is the number of slots on this page; a record
			// that fails to load leaves its slot's previous element.
			int count = getPageCount();
			for (int i = 0; i < count; i++)
			{
				int recId = pageStart + i;
				try
				{
					setPageChild(deserialize(rs.getRecord(recordIds[recId])), i);
				} catch (Exception ex)
				{
					Logger.logErrorWith("invalid mRecidIndex[" + recId + "]", ex);
				}
			}
		}

        public final void updatePageInfo()
		{
	        // Builds 1-based inclusive ranges: with pageSize 10, count 25 and pageStart 10 the
	        // captions are 1-10 for the previous page, 21-25 for the next and 11-20 for the
	        // current. A caption stays null when that page is absent or the list fits on one page.
	        String prevCaption=null,nextCaption=null,caption=null;
	        final StringBuffer sb=new StringBuffer(10);
	        if(hasPrevPage())
			{
		         int prevStart=pageStart-pageSize;
		         if(prevStart<0) prevStart=0;
		         
		         sb.append(prevStart + 1);
		         sb.append('-');
		         sb.append(pageStart);
		         prevCaption=sb.toString();
			}
	        if(hasNextPage())
			{
				 final int nextStart = pageStart + pageSize;
				 int nextEnd = nextStart + pageSize;
				 if (nextEnd > count)
				 {
					 nextEnd = count;
				 }
				 sb.setLength(0);
		         sb.append(nextStart + 1);
		         sb.append('-');			         
		         sb.append(nextEnd);
		         nextCaption=sb.toString();
			}
	        if(isPaged())
			{
	             sb.setLength(0);
			     sb.append(pageStart+1);
			     sb.append('-');
				 sb.append(pageStart + getPageCount());
				 caption=sb.toString();		   
			}
	        setGlobal("$prevpageinf$", prevCaption);
	        setGlobal("$nextpageinf$", nextCaption);
	        setGlobal("$pageinf$", caption);
		}
        public abstract byte[] serialize(PersistentStore element);
        public abstract PersistentStore deserialize(byte[] buf);
		public final PersistentStore getPageChild(final int indx)
		{
	        // indx is relative to pageStart, from 0 to pageSize - 1.
	        return children[childSlot][indx];
		}  

        private final void setPageChild(final PersistentStore element, final int indx)
		{
	        children[childSlot][indx] = element;
		}
       /**
        * return XML for "loaded" elements only!
        */
        public final String childrenToXml()
		{
	        // return XML for "loaded" elements only
			return super.childrenToXml();
		}

		public final PersistentStore[] getChildren(final int slot)
		{
			Logger.assertTrue(!(children == null || slot < 0 || slot >= children.length), "getChildren: wrong call");
	        // The paged slot returns a copy of the loaded entries only, or null when the page is
	        // empty; other slots use the inherited behaviour.
	        if(slot==childSlot)
			{
		        final int numChildren=getPageCount();
		        if (numChildren==0) return null;
		        final PersistentStore[] result=new PersistentStore[numChildren];
		        System.arraycopy(children[childSlot], 0, result, 0, numChildren);
		        return result;			
			}
			return super.getChildren(slot);
		}

    	public final boolean load() throws Exception
		{
			// Positions are reset first, so a missing metadata store leaves an empty list; true is
			// returned whatever loadMetadata reports.
			count = 0;
			pageStart = 0;
			loadMetadata();
			loadCurrentPage();			
			return true;
		}

    	public final boolean store() throws Exception
    	{
    		// Writes nothing; metadata is written by saveMetadata when the outermost closeStore
    		// ends a changed session.
    		return true;
    	}
		/**
		 * Fill obj with data, got from RecordStore respresented as this
		 */
		public final boolean loadMetadata() throws Exception
		{
			RecordStore rs = null;
			try
			{
				// Opened without creating, so a missing metadata store lands in the not-found
				// branch and returns false.
				rs = RecordStore.openRecordStore(storeName, false);
				byte[] buf;
				final ByteBuffer recordBuffer = new ByteBuffer();
				attributes = StringUtil.deserializeStrings(readRecord(1, rs, recordBuffer));
				if (attributes == null && attrNames != null)
				{
					attributes = new String[attrNames.length];
				}
				// Record 4 holds count as two little-endian bytes: bytes 0x2C and 0x01 give 44 +
				// 256 = 300, which is then clamped to maxSize.
				Logger.assertTrue((buf = rs.getRecord(4)) != null && buf.length == 2, "PersistentPaged.readAttributes: wrong buf.length");
				count = StringUtil.toUnsignedByte(buf[0]) << 0 | StringUtil.toUnsignedByte(buf[1]) << 8;
				if (count > maxSize)
				{
					count = maxSize;
				}
				// Pack counts are set directly and their raw slot bytes copied from records 5 and
				// 6, the layout saveMetadata writes; this is skipped when there are no elements.
				idPack.count = count;
				keyPack.count = count;

				if(count>0)
				{
	                System.arraycopy(rs.getRecord(5), 0, idPack.data, 0, idPack.getUsedBytes());
	                System.arraycopy(rs.getRecord(6), 0, keyPack.data, 0, keyPack.getUsedBytes());
		            StringUtil.readIntArray(rs.getRecord(2), 0, recordIds, 0, count);
				}
				extra = StringUtil.deserializeStrings(readRecord(3, rs, recordBuffer));
				return getAttributeValues() != null;
			} catch (final RecordStoreNotFoundException ex)
			{
				return false;
			} finally
			{
				closeStore(rs);
			}
		}
		/**
		 * Save obj at RMS record store (replaces old store).
		 */
		public final void saveMetadata() throws RecordStoreException
		{
			// The store is rebuilt from scratch so the records get ids 1 to 6 in the order added
			// below, the ids loadMetadata reads: attributes, record ids, extra, count, id pack,
			// key pack.
			if (exists(storeName))
			{
				deleteStore(storeName);
			}
			RecordStore rs = null;
			try
			{
				final ByteBuffer recordBuffer = new ByteBuffer();
				rs = RecordStore.openRecordStore(storeName, true);
	            checkFreeSpace(rs);
				StringUtil.serializeStrings(attributes, recordBuffer);
				addRecord(rs, recordBuffer);
				recordBuffer.clear();
				
				// Four bytes per record id, for positions 0..count-1 only.
				final byte[] recIds = new byte[count * 4];
				StringUtil.writeIntArray(recIds, 0, recordIds, count);
				addRecord(rs, recIds);
				
				StringUtil.serializeStrings(extra, recordBuffer);
				addRecord(rs, recordBuffer);
				// Only the low 16 bits of count are stored.
				addRecord(rs, new byte[] { (byte) (count >> 0 & 0xFF), (byte) (count >> 8 & 0xFF) });
				
	            // write used parts of the packs
	            addRecord(rs, idPack.data, idPack.getUsedBytes());
	            addRecord(rs, keyPack.data, keyPack.getUsedBytes());
			} finally
			{
				closeStore(rs);
			}
		}
    	public final boolean hasNextElement()
			{
			    Logger.assertTrue(recordStore != null, "mRS=null");
			    return elementPosition < count;
			}
		public final void openStore(boolean forWriting) throws RecordStoreFullException, RecordStoreException
		{
			// Nested openStore/closeStore calls are counted. Only the outermost open opens the store,
			// and only the outermost close releases it and persists changes.
			if (++lockCount > 1)
			{
				return;
			}
			// Opens the element data store named by getDataStoreName, creating it if absent.
			recordStore = RecordStore.openRecordStore(getDataStoreName(), true);
			if (forWriting)
			{
				checkFreeSpace(recordStore);
			}
			// set pointer to the beginning
			elementPosition = 0;
			modified = false;
		}
		public final void closeStore() throws RecordStoreFullException, RecordStoreException
			{
				Logger.assertTrue(lockCount > 0, "mRSlockCounter<=0");
				--lockCount;
				if (lockCount > 0)
				{
					return;
				}
		        // The page is reread while the store is still open, so changes made during the
		        // session show in memory.
		        if(modified)
				{
		            readPage(recordStore);
				}
				try
				{
					if (recordStore != null)
					{
						recordStore.closeRecordStore();
					}
				} catch (final RecordStoreException ex)
				{ // let we just not close it
				}
				recordStore = null;
		        if(modified)
				{
		            // Metadata is saved after the store is closed and recordStore is null, so a
		            // throw here still leaves the session ended.
		            saveMetadata();
				}
				modified = false;
			}
    	public final PersistentStore nextElement()
		{
			// Returns the element at the cursor, from the page when it is loaded there, and
			// advances; hasNextElement tells whether one remains.
			return getChild(elementPosition++);
		}
		public final PersistentStore readElement(final int indx)
		{
			// Always deserializes from the open store, even for page elements; failures are logged
			// and give null.
			Logger.assertTrue(indx >= 0 && indx < count, "getChild: wrong indx");
			Logger.assertTrue(recordStore != null, "mRS=null");
	        try
			{
	        	byte [] buf;
				Logger.assertTrue((buf = recordStore.getRecord(recordIds[indx])) != null, "PersistentPaged.nextElement: wrong recid " + indx);
				return deserialize(buf);
			} catch (final Exception ex)
			{
				Logger.logErrorWith("Broken RS", ex);
			}
			return null;
		}

    	public final PersistentStore getChild(final int indx)
		{
			Logger.assertTrue(indx >= 0 && indx < count, "getChild: wrong indx");
			Logger.assertTrue(recordStore != null, "mRS=null");
			// Page elements come from memory; all others are deserialized on each call.
			if (isInPage(indx))
			{
				return getPageChild(indx - pageStart);
			}
			return readElement(indx);
		}
    	public final PersistentStore getChildSafely(int indx) throws Exception
		{
			PersistentStore result = null;
			try
			{
				openStore(true);
				result = getChild(indx);
			} finally
			{
				closeStore();
			}
			return result;
		}
    	// this find page element (for this.childSlot only)
    	public final PersistentStore findChild(final String id)
		{
			Logger.assertTrue(id != null, "id=null");
			// Looks only at the loaded page, comparing ids case-insensitively for A-Z through
			// compareEntry.
			final int count = getPageCount();
		    final byte[] idBuf=idPack.toKeyBytes(id);
			for (int i = 0; i < count; i++)
			{
	            if(idPack.compareEntry(idBuf, pageStart + i)==0)
	            {
	            	return getPageChild(i);
	            }
			}
	        Logger.logError("findChild: can't find id="+id);
			return null;
		}
    	public final String getIdForKey(final String key)
		{
	        // Linear, case-insensitive key match; the id comes from the same position because the
	        // packs stay parallel.
	        final int idx=keyPack.indexOf(key);
	        if(idx<0) return null;
	        return idPack.getEntry(idx);
		}
    	public final String getIdAt(final int idx)
		{
			return idPack.getEntry(idx);
		}

    	public final int indexOfKey(final String key)
		{
	        // Never -1: gives the matching position or the insertion point for the key.
	        return keyPack.binarySearch(key);
		}
        public final void deleteCurrentElement()
		{
			// Targets the element last returned by nextElement.
			final int indx = elementPosition - 1;
			Logger.assertTrue(indx >= 0 && indx < count, "PersistentPaged.deleteCurrentElement: wrong mElementPosition");
	        try
	        {
	            // A failed record delete is only logged; the position is still removed from the
	            // ids and the packs.
	            recordStore.deleteRecord(recordIds[indx]);
	        } catch (final RecordStoreException ex)
	        {
	            Logger.logErrorWith("PersistentPaged.deleteCurrentElement: ", ex);
	        }
	        // shift all other records ids back:
	        System.arraycopy(recordIds, indx + 1, recordIds, indx, count - indx - 1);
	        idPack.removeEntry(indx);
	        keyPack.removeEntry(indx);

	        --count;
	        if (pageStart > indx)
	        {
		        --pageStart;
	        }
	        // Stepping the cursor back makes the next nextElement return the element that moved
	        // into the freed position.
	        --elementPosition;
			modified = true;
		}

    	public final boolean isFull()
		{
			return count >= maxSize;
		}
    	public final String getIdList()
		{
			// Each id is followed by a comma, so ids a and b give a,b,.
			return idPack.joinEntries();
		}
    	public final PersistentStore findFirstChild(final String id) throws Exception
    	    {
    	        PersistentStore result = null;
    	        try {
    	            openStore(true);
    	            final int indx;
    	            // Searches every element by id, not only the page.
    	            if ((indx = idPack.indexOf(id)) > -1) {
    	                result = getChild(indx);
    	            }
    	        } finally {
    	            closeStore();
    	        }
    	        return result;
    	    }
		
		public static void _touch() {}		    
	}
