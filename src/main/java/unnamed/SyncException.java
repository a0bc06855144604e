/*
 * An IOException that can carry a cause in its own public field. toString combines the message and
 * the cause.
 */
package unnamed;

import java.io.IOException;

public final class SyncException extends IOException
{
  public Throwable cause;
  public SyncException( String msg)
  {
    super( msg);
  }

  public SyncException( String msg, Throwable cause)
  {
    super( msg);
    this.cause = cause;
  }

  public final String toString()
  {
    StringBuffer sb = new StringBuffer(256);
    String      msg;

    msg = StringUtil.trimToNull( getMessage());

    // Example: message "Upload failed" with cause X gives "Upload failed\n\nReason:\nX". Without a
    // cause, only the message or the class name is used.
    if( cause == null)
    {
      if( msg == null)
        sb.append( getClass().getName());
      else
        sb.append( msg);
    }
    else
    {
      if( msg == null)
      {
        sb.append( cause.toString());
      }
      else
      {
        sb.append( msg)
        .append( "\n\n").append( "Reason:")
        .append( "\n")
        .append( cause.toString());
      }
    }

    return sb.toString();
  }

}
