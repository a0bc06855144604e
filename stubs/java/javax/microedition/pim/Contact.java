// Stand-in for JSR-75 Contact (the phone's contact store), which no registry serves.
package javax.microedition.pim;

public interface Contact extends PIMItem
{
  int EMAIL = 103;
  int FORMATTED_NAME = 105;
  int NAME = 106;
  int NICKNAME = 107;
  int NOTE = 108;
  int TEL = 115;

  int NAME_FAMILY = 0;
  int NAME_GIVEN = 1;
}
