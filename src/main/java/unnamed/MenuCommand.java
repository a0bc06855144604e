package unnamed;

/**
 * A labelled command with an opcode, default flags and a changeable state byte.
 */
public final class MenuCommand {
  public final String label;
  public final byte opcode;
  public final byte flags;
  public byte state;
  public int rank;
  
  public MenuCommand (String label, int opcode, int flags, int rank) {
    this.label = label;
    // Opcode and flags keep only the low 8 bits, so 300 becomes 44.
    this.opcode = (byte)opcode;
    this.flags = (byte)flags; // default flags
    // The state starts as the default flags and changes only through setState.
    this.state = this.flags;
    this.rank = rank;
  }
  public final String describe() {
    return String.valueOf(Event.toHotKeyChar(this.state))+' '+this.label;
  }
  public final void setState(int state) {
    this.state = (byte)state;
  }
  public final String toString() {
    return new StringBuffer().append("Command(").append(this.label).append(",").append(this.opcode).append(",").append(this.flags).append(")").toString();
  }

public static void _touch() {}
}
