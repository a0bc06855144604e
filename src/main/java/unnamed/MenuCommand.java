package unnamed;

/**
 * A labelled command with an opcode, a default hot key and the hot key it is shown with.
 */
public final class MenuCommand {
  public final String label;
  public final byte opcode;
  public final byte defaultHotKey;
  public byte hotKey;
  public int rank;
  
  public MenuCommand (String label, int opcode, int defaultHotKey, int rank) {
    this.label = label;
    // Opcode and hot key keep only the low 8 bits, so 300 becomes 44.
    this.opcode = (byte)opcode;
    this.defaultHotKey = (byte)defaultHotKey;
    // The hot key starts as the default one and changes only through setHotKey.
    this.hotKey = this.defaultHotKey;
    this.rank = rank;
  }
  public final String describe() {
    return String.valueOf(Event.toHotKeyChar(this.hotKey))+' '+this.label;
  }
  public final void setHotKey(int hotKey) {
    this.hotKey = (byte)hotKey;
  }
  public final String toString() {
    return new StringBuffer().append("Command(").append(this.label).append(",").append(this.opcode).append(",").append(this.defaultHotKey).append(")").toString();
  }

public static void _touch() {}
}
