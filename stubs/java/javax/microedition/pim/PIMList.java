// Stand-in for JSR-75 PIMList (the phone's contact store), which no registry serves.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList
{
  int[] getSupportedFields();
  int[] getSupportedAttributes(int field);
  Enumeration items() throws PIMException;
  int getFieldDataType(int field);
  boolean isSupportedField(int field);
}
