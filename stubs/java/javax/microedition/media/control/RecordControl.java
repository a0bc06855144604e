// Stand-in for JSR-135 RecordControl (the phone's microphone), which no registry serves.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control
{
  void setRecordStream(OutputStream stream);
  String getContentType();
  void startRecord();
  void stopRecord();
  void commit() throws IOException;
  int setRecordSizeLimit(int size) throws MediaException;
}
