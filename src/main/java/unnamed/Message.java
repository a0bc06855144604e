/*
 * Parses a message element from XML into attributes, recipient lists, content parts in children
 * slot 0 and attachments in slot 1, then derives display values from them. The XML constructor
 * discards record store errors raised while parsing. countAttachmentTypes writes per-type counts
 * that hasAudio and getDisplayName read later, and getAttributeMapped serves computed keys for the
 * message text, dates and a one-line header.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class Message extends PersistentStore {
   /**
    * Looks the type up in the reply action pairs and falls back to "Reply" when it is absent.
    */
   public static String getReplyText(String type) {
      String text;
      if ((text = StringUtil.lookupPair(AppConstants.replyActionTypes, type, 0, 1)) == null) {
         text = "Reply";
      }

      return text;
   }

   public Message() {
      super(null, AppConstants.messageFieldKeys, AppConstants.contactKeys);
      this.tagName = "m";
      this.attrMap = AppConstants.messageFieldMappings;
      this.kind = 5;
   }

   public Message(String xml) {
      this();

      try {
         this.parseAttributes(xml);
      } catch (RecordStoreException e) {
      }

   }

   /**
    * Cuts the input to just after the "<" of the first "<m", so the base parser sees the element's
    * attributes. It then extracts the to, cc and bcc lists, marks the message unread, splits the
    * content elements and collects the attachments.
    */
   public final void parseAttributes(String xml) throws RecordStoreException {
      int start;
      if ((start = xml.indexOf("<m")) != -1) {
         xml = xml.substring(start + 1, xml.length());
      }

      super.parseAttributes(xml);
      this.setAttribute("to", extractRecipients(xml, "<rc t=\"to\">"));
      this.setAttribute("cc", extractRecipients(xml, "<rc t=\"cc\">"));
      this.setAttribute("bcc", extractRecipients(xml, "<rc t=\"bcc\">"));
      this.setAttribute("unr", "1");
      int elementStart = xml.indexOf("<c ");
      Vector items = new Vector();
      String messageId = this.getAttribute("id");

      int next;
      while(elementStart != -1) {
         String header = null;
         String cdata = null;
         int end;
         int following = xml.indexOf("<c ", elementStart + 1);
         // Each content element runs from its "<c " to the next one; a CDATA section, if present
         // before the next one, becomes its text.
         if ((next = xml.indexOf("<![CDATA[", elementStart)) != -1 && (following == -1 || next < following)) {
            header = xml.substring(elementStart, next);
            // Without a closing "]]>", the CDATA runs to the end of the input and the loop stops
            // after this element.
            if ((end = xml.indexOf("]]>", next + 1)) == -1) {
               cdata = xml.substring(next + "<![CDATA[".length());
               next = -1;
            } else {
               cdata = xml.substring(next + "<![CDATA[".length(), end);
               next = xml.indexOf("<c ", end + 1);
            }
         } else {
            // Without CDATA, the header ends at the next "<c ", or at the end of the input for the
            // last element.
            header = xml.substring(elementStart, (end = following) == -1 ? xml.length() : end);
            next = end;
         }

         PersistentStore element;
         (element = parseElement(header, cdata)).setAttribute("id", messageId);
         items.addElement(element);
         elementStart = next;
      }

      // The content parts fill slot 0; the vector is then emptied and reused for the attachments.
      this.children[0] = new PersistentStore[items.size()];
      items.copyInto(this.children[0]);
      items.setSize(0);

      for(elementStart = xml.indexOf("<ac "); elementStart != -1; elementStart = xml.indexOf("<ac ", next)) {
         // Each attachment element ends at the first "/>" after its start, and next moves past it
         // so the search resumes after this element.
         next = (next = xml.indexOf("/>", elementStart + "<ac ".length())) + "/>".length();
         String attachmentXml = xml.substring(elementStart, next);
         items.addElement(new AttachmentItem(attachmentXml));
      }

      this.children[1] = new PersistentStore[items.size()];
      items.copyInto(this.children[1]);
   }

   /**
    * Builds a part with the phone key set from a header: its attributes, the id of a nested "<ph"
    * element stored under "ph", and the CDATA text under "cdata". An empty header yields a part
    * with no attributes set.
    */
   public static PersistentStore parseElement(String header, String cdata) throws RecordStoreException {
      PersistentStore element = new PersistentStore(null, AppConstants.phoneKeys, null);
      if (!StringUtil.isEmpty(header)) {
         element.parseAttributes(header);
         int phoneStart;
         if ((phoneStart = header.indexOf("<ph")) != -1) {
            element.setAttribute("ph", StringUtil.getAttributeValue(header.substring(phoneStart), "id"));
         }

         element.setAttribute("cdata", cdata);
      }

      return element;
   }

   /**
    * Returns the text between "<el>" and the next "</el>" after the marker, trimmed, or null when
    * the marker or list is missing or the text is blank: "<el> x </el>" gives "x".
    */
   private static String extractRecipients(String xml, String marker) {
      String recipients = null;
      int markerStart;
      int listStart;
      if ((markerStart = xml.indexOf(marker)) != -1 && (listStart = xml.indexOf("<el>", markerStart)) != -1) {
         recipients = xml.substring(listStart + "<el>".length(), xml.indexOf("</el>", listStart));
      }

      return StringUtil.trimToNull(recipients);
   }

   /**
    * Counts attachments by type index 0 to 3 and writes the counts under "t", "a", "i" and "x";
    * slot 0 gets one extra whenever the attachment array is not the shared EMPTY_CHILDREN array.
    */
   public final void countAttachmentTypes() {
      PersistentStore[] attachments;
      Logger.assertTrue((attachments = this.getChildren(1)) != null, "Message.getNumAudio: attaches=null");
      int[] counts = new int[4];

      for(int i = 0; i < attachments.length; ++i) {
         ++counts[((AttachmentItem)attachments[i]).getAttachType()];
      }

      if (this.getChildren(1) != PersistentStore.EMPTY_CHILDREN) {
         ++counts[0];
      }

      for(int type = 0; type < 4; ++type) {
         this.setAttribute(attachTypes[type], Integer.toString(counts[type]));
      }

   }

   /**
    * True when the "t" count exceeds 1 or the "a", "i" and "x" counts add up to more than zero.
    */
   public final boolean hasAudio() {
      if (this.getAttributeInt("t", 0) > 1) {
         return true;
      } else {
         return this.getAttributeInt("a", 0) + this.getAttributeInt("i", 0) + this.getAttributeInt("i", 0) + this.getAttributeInt("x", 0) > 0;
      }
   }

   public final PersistentStore getTextPart() {
      PersistentStore[] parts = this.getChildren(0);
      // Looks up the part keyed "t" among the content parts, matching on the field at the position
      // of "t" in the phone keys.
      return findChild("t", parts, StringUtil.indexOfExact(AppConstants.phoneKeys, "t"));
   }

   /**
    * True while the body is not held locally: the inbox stores only the header, and the content
    * parts arrive when the message is fetched.
    */
   public final boolean isTruncated() {
      return this.getChildCount(0) == 0;
   }

   public final boolean isUnread() {
      return "1".equals(this.getAttribute("unr"));
   }

   /**
    * Same result as isUnread.
    */
   public final boolean isReadOnly() {
      return this.isUnread();
   }

   /**
    * Returns an icon path rather than a name: the podcast icon when a "podcast" attribute exists,
    * otherwise the read or unread icon in its audio or text form.
    */
   public final String getDisplayName() {
    if (this.getAttribute("podcast") != null)
        return "/images/podcast.png";
      boolean audio = this.hasAudio();
      if (this.isUnread()) {
         if (audio) {
          return "/images/unreadaud.png";
        } else {
          return "/images/unreadtxt.png";
        }
      } else {
         if (audio) {
          return "/images/readaud.png";
        } else {
          return "/images/readtxt.png";
        }
      }
   }

   /**
    * "$textcnt$" joins the CDATA of every part whose "t" attribute is "t", with a blank line
    * between parts, and returns null when there is none. "$datfmt1$" and "$datfmt2$" format the
    * date attribute, read as seconds and multiplied by 1000, with formatTime's flag true for the
    * first and false for the second, and return null at zero. "$hdrdesc$" builds "date from -
    * subject" from whichever fields exist and cuts it to 100 characters; other keys go to the base
    * class.
    */
   public final String getAttributeMapped(String key) {
      if ("$textcnt$".equals(key)) {
         PersistentStore[] parts;
         if ((parts = this.getChildren(0)) != null) {
            StringBuffer text = new StringBuffer(256);

            for(int i = 0; i < parts.length; ++i) {
               if ("t".equals(parts[i].getAttribute("t"))) {
                  String cdata;
                  if ((cdata = parts[i].getAttribute("cdata")) != null) {
                     if (text.length() > 0) {
                        text.append("\n\n");
                     }

                     text.append(cdata);
                  }
               }
            }

            return StringUtil.trimToNull(text.toString());
         } else {
            return null;
         }
      } else {
         boolean longFormat = "$datfmt1$".equals(key);
         // A missing date, or one parseLongOrDefault cannot read, falls back to 0.
         long time = 1000L * StringUtil.parseLongOrDefault(this.getAttributeChecked(dateKey), 0L);
         if (!longFormat && !"$datfmt2$".equals(key)) {
            if ("$hdrdesc$".equals(key)) {
               StringBuffer header = new StringBuffer(100);
               String date = StringUtil.formatTime(time, false);
               String from = this.getAttributeChecked(fromKey);
               String subject = this.getAttributeChecked(subjectKey);
               if (date != null) {
                  header.append(date);
                  header.append(' ');
               }

               if (from != null) {
                  header.append(from);
                  header.append(' ');
               }

               if (subject != null) {
                  header.append("- ");
                  header.append(subject);
               }

               // cap the header at 100 characters
               if (header.length() > 100) {
                  header.setLength(100);
               }
               return header.toString();
            } else {
               return super.getAttributeMapped(key);
            }
         } else {
            return time > 0L ? StringUtil.formatTime(time, longFormat) : null;
         }
      }
   }

   public final String getSortKey() {
      return this.getAttributeAt(sortKey);
   }

   public final AttachmentItem findAttachment(String id) {
      return (AttachmentItem)findChild(id, this.children[1], indexOf(AppConstants.attachmentKeys, "id"));
   }

   public static void _touch() {
   }

   /**
    * Field positions in messageFieldKeys, resolved once when the class loads.
    */
   private static final int fromKey = StringUtil.indexOfOrFail(AppConstants.messageFieldKeys, "f");
   private static final int subjectKey = StringUtil.indexOfOrFail(AppConstants.messageFieldKeys, "s");
   private static final int dateKey = StringUtil.indexOfOrFail(AppConstants.messageFieldKeys, "d");
   private static final int sortKey = StringUtil.indexOfExact(AppConstants.messageFieldKeys, "d");
   /**
    * Attribute names for the four attachment type counts, in type-index order.
    */
   private static final String[] attachTypes = new String[]{"t", "a", "i", "x"};
}
