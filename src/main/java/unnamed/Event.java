/*
 * Event is a node that holds numeric fields, strings, an optional navigator table and nested child
 * and branch events. It is written to and read from a compact binary form that begins with a
 * presence bitmask, and read and write must visit the fields in the same order. Type 7 events pack
 * a 24-bit colour and a region into value and info. build turns an event into a ranked
 * MenuCommand, and copy duplicates a whole event tree.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Event
{
	
	public int type;
	public int value;
	public int code;
	public int info;
	public String label;
	public String description;
	public String subject;
	public String tag;
	public int[] navigators;
	public Event[] children;
	public Event[] branches;
	public byte hotKey;
	/**
	 * orEmpty returns this array. write compares by identity with NO_EVENTS, so it counts this
	 * array as present and writes a zero count, which readEvents turns back into NO_EVENTS.
	 */
	public static final Event[] EMPTY = new Event[0];
	
	public Event() {
	}

	public Event(int value, String label, int info, String description) {
		this.value = value;
		this.label = label;
		this.info = info;
		this.description = description;
	}
	
	public Event(int value, String label, int code) {
		try {
			this.value = value;
			this.code = code;
			this.label = label;
		} catch (RuntimeException e) {
			Logger.logError("EventObject: " + label + ", " + code);
			throw e;
		}
	}
	

	/**
	 * The rank depends on the first test that matches, so code wins over info. For example, code 2
	 * with info 11 ranks 30, not -1. Codes 5 and 8 also get fixed ranks, and any other event uses
	 * its list index.
	 */
	public final MenuCommand build(int index) {
		int rank;
		if (code == 5)
			rank = -2;
		else if (code == 2)
			rank = 30;
		else if (info == 11)
			rank = -1;
		else if (code == 8)
			rank = 100;
		else
			rank = index;
		return new MenuCommand(label, code, hotKey, rank);
	}
	
	
	 public final int getSplitColor() {
	        Logger.assertTrue(type == 7, "EventObject: must be EVT_TYPE_SPLIT_SCREEN");
	        // The low 16 bits come from value and bits 16-23 from the low byte of info. For
	        // example, value 0x1234 and info 0x0305 give 0x051234. The 0xffff mask also undoes the
	        // sign extension that read applies to value when it is 0x8000 or above.
	        int color = ((value & 0xffff) | (info << 16)) & 0xffffff;
	        if (color == 0) {
	            // fallback colour when none is stored
	            color = 4007035;
	        }
	        return color;
	    }

	    public final int getSplitRegion() {
	        Logger.assertTrue(type == 7, "EventObject: must be EVT_TYPE_SPLIT_SCREEN");
	        // info carries the region above bit 8 and colour bits 16-23 below it, as packed by
	        // setSplitScreen.
	        return info >> 8;
	    }

	    public final void setSplitScreen(String text, int color, int region) {
	        Logger.assertTrue(type == 7, "EventObject: must be EVT_TYPE_SPLIT_SCREEN");
	        label = text;
	        value = color & 0xffff;
	        // For example, colour 0x051234 with region 3 stores value 0x1234 and info 0x305.
	        info = (region << 8) | (color >> 16);
	    }
	    
	    
	    public final int getFirstNavigator() {
	    	// Returns 20 when no navigator table exists or entry 0 is zero.
	    	return getNavigator(0, 20);
	    }
	    public final int getSecondNavigator() {
	    	return getNavigator(1, 0);
	    }
	    
	    public final int getNavigatorAt(int index) {
	    	return getNavigator(index, 0);
	    }

	    public final int getNavigator(int index, int defVal) {
	    	// A stored 0 counts as unset, so it also yields defVal.
	    	int navigator = navigators == null ? defVal : StringUtil.getOrDefault(navigators, index, defVal);
	    	if (navigator == 0) {
				return defVal;
			}
	    	return navigator;
	    }
	

	public final String toString() {
		return "[Event " + type + " " + info + ", " + label + " " +
				(description == null ? "" : description + ", " + subject) + "]";
	}

	public static void writeEvents(DataOutputStream out, Event[] events) throws IOException
	{
		// The count is a single byte, so more than 255 events is truncated.
		out.writeByte(events.length);
		for (int i = 0; i < events.length; i++)
			events[i].write(out);
	}

	public static Event[] readEvents(DataInputStream in) throws IOException
	{
		// A zero count returns the shared NO_EVENTS instance rather than allocating a new array.
		int count = in.readUnsignedByte();
		if (count == 0)
			return NO_EVENTS;

		Event[] res = new Event[count];
		for (int i = 0; i < res.length; i++) {
			res[i] = new Event();
			res[i].read(in);
		}
		return res;
	}

	private static final int[] NO_NAVIGATORS = new int[0];
	public static final Event[] NO_EVENTS = new Event[0];

	public final void write(DataOutputStream out) throws IOException
	{
		// bit mask of the fields that are present
		int flag = 0;
		if (type != 0)
			flag |= 1;
		if (value != 0)
			flag |= 1 << 1;
		if (code != 0)
			flag |= 1 << 2;
		if (info != 0)
			flag |= 1 << 3;
		if (label != null)
			flag |= 1 << 4;
		if (description != null)
			flag |= 1 << 5;
		if (subject != null)
			flag |= 1 << 6;
		if (tag != null)
			flag |= 1 << 7;
		if (navigators != null && navigators != NO_NAVIGATORS)
			flag |= 1 << 9;
		if (children != null && children != NO_EVENTS)
			flag |= 1 << 11;
		if (branches != null && branches != NO_EVENTS)
			flag |= 1 << 12;
		if (this.hotKey != 0)
			flag |= 1 << 13;

		// Bits 8 and 10 are never set, and only bits 0-13 are used. read tests the same bits in
		// the same order.
		out.writeShort(flag);
		if ((flag & (1 << 0)) != 0)
			out.writeByte(type);
		if ((flag & (1 << 1)) != 0)
			out.writeShort(value);
		// The width of code depends on type. read can pick the width only because type is written
		// earlier.
		if ((flag & (1 << 2)) != 0)
			if (type == 5)
				out.writeShort(code);
			else
				out.writeByte(code);
		if ((flag & (1 << 3)) != 0)
			out.writeShort(info);
		if ((flag & (1 << 4)) != 0)
			out.writeUTF(label);
		if ((flag & (1 << 5)) != 0)
			out.writeUTF(description);
		if ((flag & (1 << 6)) != 0)
			out.writeUTF(subject);
		if ((flag & (1 << 7)) != 0)
			out.writeUTF(tag);
		if ((flag & (1 << 9)) != 0) {
			// Bit i marks a nonzero entry and bit 15 marks a 14-entry table. Only nonzero entries
			// are written. For example, an 11-entry table with entries 0 and 3 set writes marker
			// 0x0009 followed by two ints.
			int marker = 0;
			for (int i = 0; i < navigators.length; i++) 
				if (navigators[i] != 0)
					marker |= 1 << i;
			Logger.assertTrue(navigators.length == 14 || navigators.length == 11, "wrong line of mNavigators");
			if (navigators.length == 14) {
				marker |= 1 << 15;
			}
			out.writeShort(marker);
			for (int i = 0; i < navigators.length; i++) 
				if (navigators[i] != 0)
					out.writeInt(navigators[i]);
		}
		if ((flag & (1 << 11)) != 0)
			writeEvents(out, children);
		if ((flag & (1 << 12)) != 0)
			writeEvents(out, branches);
		if ((flag & (1 << 13)) != 0)
			out.writeByte(this.hotKey);
	}
	
	public final void read(DataInputStream in) throws IOException {
		int flag = in.readShort();
		if ((flag & (1 << 0)) != 0)
			type = in.readByte();
		if ((flag & (1 << 1)) != 0)
			value = in.readShort();
		if ((flag & (1 << 2)) != 0)
			if (type == 5)
				code = in.readShort();
			else
				code = in.readByte();
		if ((flag & (1 << 3)) != 0)
			info = in.readShort();
		if ((flag & (1 << 4)) != 0)
			label = in.readUTF();
		if ((flag & (1 << 5)) != 0)
			description = in.readUTF();
		if ((flag & (1 << 6)) != 0)
			subject = in.readUTF();
		if ((flag & (1 << 7)) != 0)
			tag = in.readUTF();
		if ((flag & (1 << 9)) != 0) {
			int marker = in.readShort();
			// Entries whose bit is clear stay at the array default of zero. This restores the
			// zeros that write skipped.
			navigators = new int[(marker & 0x8000) != 0 ? 14 : 11];
			for (int i = 0; i < navigators.length; i++) 
				if ((marker & (1 << i)) != 0)
					navigators[i] = in.readInt();
		}
		if ((flag & (1 << 11)) != 0)
			children = readEvents(in);
		if ((flag & (1 << 12)) != 0)
			branches = readEvents(in);
		if ((flag & (1 << 13)) != 0)
			this.hotKey = in.readByte();
	}
		
	public static final Event[] orEmpty(Event[] events) {
		return events == null ? EMPTY : events;
	}

	
	public static final char toHotKeyChar(int code) {
		Logger.assertTrue(code != -1 && code != 0, "getHotKeyChar: wrong call");
		// Codes 1 to 13 index the table from position code-1. For example, 1 gives '0', 11 gives
		// '*' and 13 gives '#'.
		return "0123456789*<#".charAt(code - 1);
	}
	
	
	public static final Event copy(Event object) {
		Logger.assertTrue(object != null, "EventObject.copy: anEvent is null");
		Event n = new Event(object.value, object.label, object.info, object.description);
		n.code = object.code;
		n.type = object.type;
		n.subject = object.subject;
		n.tag = object.tag;
		n.hotKey = object.hotKey;
		// The navigator array is copied element by element. Children and branches are copied
		// recursively, so the new tree shares no arrays with the source. Arrays that are null stay
		// null.
		if (object.navigators != null) {
			n.navigators = new int[object.navigators.length];
			for (int i = 0; i < object.navigators.length; i++) {
				n.navigators[i] = object.navigators[i];
			}
		}
		if (object.children != null) {
			n.children = new Event[object.children.length];
			for (int i = 0; i < object.children.length; i++) {
				n.children[i] = copy(object.children[i]);
			}
		}
		if (object.branches != null) {
			n.branches = new Event[object.branches.length];
			for (int i = 0; i < object.branches.length; i++) {
				n.branches[i] = copy(object.branches[i]);
			}
		}
		return n;
	}
}
