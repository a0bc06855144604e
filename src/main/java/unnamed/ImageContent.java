/*
 * Stores an image as a persistent record of kind 15 whose "aid" attribute ties it to an
 * attachment's cache id. getImage decodes the stored bytes and closes the stream even when
 * decoding throws, while load and store handle only the metadata. The static helpers read the
 * image format and colour depth from DefInfos entries 210 and 211, falling back to "png" and "16".
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageContent extends PersistentStore {

   public ImageContent() {
      super("image", AppConstants.aidKeys, null);
      this.inTransaction = true;
      this.kind = 15;
   }

   public final Image getImage() throws Exception {
      Logger.assertTrue(this.hasData(), "ImageContent.getImage: no data in RMS");
      InputStream in = this.openInputStream();

      Image image;
      try {
         image = Image.createImage(in);
      } finally {
         if (in != null) {
            in.close();
         }
      }

      return image;
   }

   public final boolean matches(AttachmentItem attachment) {
      return attachment.getCacheId().equals(this.getAttribute("aid"));
   }

   public static final String imageFormat() {
      return DefInfos.getStringOrDefault(210, "png");
   }

   public static final String imageColorDepth() {
      return DefInfos.getStringOrDefault(211, "16");
   }

   public final boolean load() throws Exception {
      this.loadMetadata();
      return true;
   }

   public final boolean store() throws Exception {
      this.saveMetadata();
      return true;
   }

   public static void _touch() {
   }
}
