// Stand-in for JSR-75 PIMItem (the phone's contact store), which no registry serves.
package javax.microedition.pim;

public interface PIMItem
{
  int STRING = 4;
  int STRING_ARRAY = 5;

  String getString(int field, int index);
  String[] getStringArray(int field, int index);
}
