// Stand-in for JSR-75 PIMException (the phone's contact store), which no registry serves.
package javax.microedition.pim;

public class PIMException extends Exception
{
  public PIMException(String message)
  {
    super(message);
  }
}
