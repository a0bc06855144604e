/*
 * Holds one screen definition, with its ids, title, message and arrays of Event records for
 * commands, items, fields and messages. It is filled either from an XML fragment by parseScreen or
 * from a binary stream by read, and saved by write behind a flags byte. Lookups then give
 * navigation values, binding and slot numbers, message ids matched against error text, and choice
 * label-to-value mapping. The static validateField checks a value against length, email and
 * numeric range rules kept in a field Event's navigator slots. write and read must keep the same
 * order of parts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Screen definition parsed from XML.
 */
public final class ScreenDef {
    /**
     * Serialized as a short; type and style as single bytes.
     */
    public int screenId;
    public int type;
    public int style;
    public String title;
    public String message;
    /**
     * Built from the navs element as an Event of type 2, with its evt attribute as info.
     */
    public Event navigation;
    public Event splitInfo;
    /**
     * Event types set by parseScreen: commands 3, items 4, fields 1 (choices 6, field sub-commands
     * 3), messages 5, split info 7.
     */
    public Event[] commands;
    public Event[] items;
    public Event[] fields;
    public Event[] messages;
    /**
     * Index 0 is the screen binding and index 1 the slot. Null when every parsed value was zero.
     * Stored as signed bytes.
     */
    public int[] bindings;

    /**
     * Debug string.
     */
    public final String toString() {
        return new StringBuffer().append("[SDef ").append(screenId).append(", ").append(type).append(", ").append(title).append("]").toString();
    }




    /**
     * Lookup a navigator value using this screen's navigation.
     */
    public final int lookupNav(final int key) {
        return lookupNavWithDefault(key, 0);
    }


    /**
     * Lookup a navigator value using this screen's navigation or a default.
     */
    public final int lookupNavWithDefault(int key, int def) {
        int value;
        value = (navigation == null) ? def : StringUtil.getOrDefault(navigation.navigators, key, def);
        // A stored 0 counts as unset: a navigator of 0 with def 7 gives 7.
        return ((value == 0) ? def : value);
    }

    public final int getNavEventId() {
        // The evt attribute of the navs element, or 0 without navigation.
        return (navigation == null) ? 0 : navigation.info;
    }

    /**
     * Get this screen's binding.
     */
    public final int getBindingValue() {
        return resolveBinding(null);
    }


    /**
     * Resolve a binding for this screen.
     */
    private int resolveBinding(Event variation) {
        // A zero binding falls back to the variation's navigator 8 only when a variation is
        // passed.
        int binding = StringUtil.getOrDefault(bindings, 0, 0);
        if (binding == 0) {
            if (variation != null) {
                return variation.getNavigatorAt(8);
            }
        }
        return binding;
    }

    /**
     * Get slot assignment for this screen.
     */
    public final int getSlotValue() {
        return StringUtil.getOrDefault(bindings, 1, 0);
    }






    /**
     * Look up a message identifier.
     */
    public final int findMessageCode(String message, int code) {
        // A null message array or blank text returns -1 even when the code would match.
        if (null == messages || null == StringUtil.trimToNull(message)) {
            return -1;
        }

        // An exact code match wins over any label match.
        if (code != 0) {
            for (int m = 0; m < messages.length; m++) {
                if (code == messages[m].code) {
                    return messages[m].info;
                }
            }
        }

        // Otherwise the first message, in array order, whose label occurs in the text wins. A "*"
        // label matches anything but only when no earlier entry matched. Example: labels
        // "timeout","*" and text "network timeout" give the first entry's info.
        for (int m = 0; m < messages.length; m++) {
            String key;
            if (null != (key = messages[m].label) && ((-1 != message.indexOf(key))
                                                      || "*".equals(key))) {

                return messages[m].info;
            }
        }

        return -1;
    }

    /**
     * Look up a message identifier.
     */
    public final int findMessage(String message) {
        return findMessageCode(message, 0);
    }

    /**
     * Get default message.
     */
    public final String getDefaultMessage() {
        if (null != messages) {
            for (int m = 0; m < messages.length; m++) {
                // The first message whose evt is 0 supplies the default label.
                if (messages[m].info == 0) {
                    return messages[m].label;
                }
            }
        }
        return null;
    }

    /**
     * Map a choice label to its value.
     */
    public static String mapChoiceValue(Event parent, String value) {
        // Applies only to field Events (type 1) of code 2 or 6 that have choices. Any other input,
        // or no match, returns the value unchanged.
        if ((parent != null) && (value != null)
                && (parent.type == 1)
                && ((parent.code == 2)
                    || (parent.code == 6))
                && (parent.children != null)) {
            for (int i = 0; i < parent.children.length; i++) {
                if (value.equals(parent.children[i].label)) {
                    // A choice with no val attribute maps to its own label.
                    if (parent.children[i].subject == null) {
                        return value;
                    } else {
                        return parent.children[i].subject;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Find the index of a choice by label or value.
     */
    public static int indexOfChoice(Event parent, String value) {
        if ((parent != null) && (value != null)
                && (parent.type == 1)
                && ((parent.code == 2)
                    || (parent.code == 6))
                && (parent.children != null)) {
            for (int i = 0; i < parent.children.length; i++) {
                // Unlike mapChoiceValue, either the label or the stored value can match.
                if (value.equals(parent.children[i].label)
                        || value.equals(parent.children[i].subject)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Is range rule set?
     */
    private static boolean hasRangeRule(Event f) {
        // Navigators 8 and 9 hold the range rule.
        return ((f.getNavigatorAt(8) != 0)
                || (f.getNavigatorAt(9) != 0));
    }







    /**
     * Has validation rule set?
     */
    public static boolean hasValidationRule(Event f) {
        // A rule exists when navigator 3 (minimum required) or 4 is positive, or a range rule is
        // set.
        if (null == f) {
            return false;
        } else if ((f.getNavigatorAt(3) > 0)
                   || (f.getNavigatorAt(4) > 0)
                   || hasRangeRule(f)
                  ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validate field data.
     */
    public static String validateField(Event f, final String fieldName, final String fieldValue) {
        String error = null;

        if ((f != null) && (fieldName != null)) {
            final String value = StringUtil.trimToNull(fieldValue);
            final int minReq = f.getNavigatorAt(3);
            final int maxReq = f.getNavigatorAt(4);

            // Nothing is checked unless navigator 3 or 4 is positive, and the method then returns
            // null.
            if ((minReq > 0) || (maxReq > 0)) {
                // Colons are removed from the field name before it goes into messages, so "Pin:"
                // shows as 'Pin'.
                final String field = StringUtil.trimToEmpty(StringUtil.replaceAll(fieldName, ":", ""));
                // The field type comes from the low 16 bits of navigator 1, falling back to
                // navigator 5 when those are zero. Type 1 means email and type 2 means digits.
                int type = (f.getNavigatorAt(1) & 0xFFFF);
                if (type == 0) {
                    type = f.getNavigatorAt(5);
                }

                if (type == 1) {
                    // With a requirement of 1, a single address must be valid. When only navigator
                    // 4 is 1, an empty value passes.
                    if (((minReq == 1) || ((maxReq == 1) && (value != null))) && !isValidEmail(value)) {
                        return StringUtil.replaceAll("'$field$' must contain a valid email address (e.g. name@isp.com).", "$field$", field);
                    } else if (((minReq > 1) || ((maxReq > 1) && (value != null)))) {
                        if (value != null) {
                            // Larger requirements split the value on ';' and every part must be a
                            // valid address. Email errors return at once.
                            DelimitedReader emails = new DelimitedReader(value, ";");
                            while (emails.hasMoreParts()) {
                                if (!isValidEmail(emails.nextPart())) {
                                    return StringUtil.replaceAll("'$field$' must contain one or more valid email addresses separated by ; (e.g. a@isp.com;b@isp.com).", "$field$", field);
                                }
                            }
                        } else {
                            return StringUtil.replaceAll("'$field$' must contain one or more valid email addresses separated by ; (e.g. a@isp.com;b@isp.com).", "$field$", field);
                        }
                    }
                } else {
                    final boolean intFieldOnly = (type == 2);
                    if (((minReq > 0) && ((value == null) ||  (value.length() < minReq)))
                            || ((maxReq > 0) && (value != null) && ( value.length() < maxReq))) {

                        // A requirement of 1 gives the required-field text. Otherwise the count is
                        // navigator 3, or navigator 4 when 3 is 0. Example: requirement 3, type 2
                        // and value "ab" give "'Pin' must contain at least 3 digits."
                        error = StringUtil.replaceAll(StringUtil.replaceAll(
                                                          StringUtil.replaceAll(
                                                              ((minReq == 1)
                                                               ? "'$field$' is a required field."
                                                               : "'$field$' must contain at least $numreq$ $intyp$."), "$field$", field),
                                                          "$numreq$", new StringBuffer().append("").append((minReq > 0) ? minReq : maxReq).toString()),
                                                      "$intyp$", (intFieldOnly ? "digits" : "characters"));
                    }
                    final int min = f.getNavigatorAt(6);
                    final int max = f.getNavigatorAt(7);


                    // The range check only runs for digit fields with a positive maximum in
                    // navigator 7. Its message replaces any length error, since only the last
                    // assignment is returned.
                    if (intFieldOnly && (max > 0)) {
                        // Unparsable or empty input becomes Integer.MIN_VALUE. When a value is
                        // required this falls below min and reports the range. When navigator 4
                        // alone is set it is skipped.
                        int val = StringUtil.parseIntOrDefault(value, Integer.MIN_VALUE);
                        if (((minReq > 0)
                                && ((val < min) || (val > max)))
                                || ((maxReq > 0)
                                    && (val != Integer.MIN_VALUE)
                                    && ((val < min) || (val > max)))) {
                            error = StringUtil.replaceAll(StringUtil.replaceAll(
                                        StringUtil.replaceAll(
                                            "'$field$' must be between $minval$ and $maxval$.",
                                            "$field$", field),  "$minval$", new StringBuffer().append("").append(min).toString()),
                                    "$maxval$", new StringBuffer().append("").append(max).toString());
                        }
                    }
                }
            }

        }
        return error;
    }

    /**
     * Is valid email address?
     */
    private static boolean isValidEmail(String value) {
        boolean valid = true;
        String email;
        if ((email = StringUtil.trimToNull(value)) == null) {
            valid = false;
        } else if (email.length() < 5) {
            valid = false;
        } else {
            final int at = email.indexOf('@');
            if (at < 1) {
                valid = false;
            } else if (email.indexOf('.', at) < (at + 2)) {
                valid = false;
            } else if (email.endsWith(".")) {
                valid = false;
            } else if (email.indexOf(' ') != -1) {
                valid = false;
            } else {
                valid = true;
            }
        }
        return valid;
    }



    /**
     * Cut a tag string at its first '>'.
     */
    private static String trimTagEnd(String tag) {
        int pos;
        // Keeps only the opening tag, so attribute lookups cannot reach into later elements.
        // Without a '>' the whole string is kept.
        return ((pos = tag.indexOf('>')) == -1)
               ? tag : tag.substring(0, pos);
    }




    /**
     * Parse a <screen> from an XML chunk. Use screen element as start element.
     */
    public final void parseScreen(String xml) {
        String element;
        // Screen attributes come only from the first tag of the chunk.
        element = trimTagEnd(xml);
        screenId = StringUtil.getIntAttribute(element, "id");
        type = StringUtil.getIntAttribute(element, "t");
        style = StringUtil.getIntAttribute(element, "st");
        title = StringUtil.getAttributeValue(element, "title");
        message = StringUtil.getAttributeValue(element, "msg");

        if ((element = StringUtil.getTagSegment("<bind", xml)) != null) {
            // Values are read for AppConstants.objChannelKeys; an all-zero result leaves bindings
            // null.
            bindings = StringUtil.nullIfAllZero(StringUtil.getIntAttributes(element, AppConstants.objChannelKeys));
        }

        if ((element = StringUtil.getTagSegment("<navs", xml)) != null) {
            navigation = new Event(0, "ScrnNav", StringUtil.getIntAttribute(element, "evt"), null);
            navigation.tag = StringUtil.getAttributeValue(element, "prog");
            navigation.navigators = StringUtil.nullIfAllZero(StringUtil.getIntAttributes(element, AppConstants.formKeys));
            navigation.type = 2;
        }

        if ((element = StringUtil.getTagSegment("<splitinfo", xml)) != null) {
            splitInfo = new Event();
            splitInfo.type = 7;
            splitInfo.setSplitScreen(StringUtil.getAttributeValue(element, "txt"),
                                     StringUtil.getIntAttribute(element, "fcol"),
                                     StringUtil.getIntAttribute(element, "lout"));
        }

        int pos;
        if ((pos = xml.indexOf("<cmd")) != -1) {
            // Starts one past the '<' so the first element does not begin with the delimiter. The
            // last part may run into later elements, but trimTagEnd cuts each part at its own '>'.
            DelimitedReader cmds = new DelimitedReader(xml.substring(pos + 1), "<cmd");
            commands = new Event[cmds.countParts()];
            for (int cmd = 0; cmd < commands.length; cmd++) {
                element = trimTagEnd(cmds.nextPart());
                Event cmdEvent = commands[cmd] = new Event(cmd + 1, StringUtil.getAttributeValue(element, "txt"),
                        StringUtil.getIntAttribute(element, "t"));
                cmdEvent.info = StringUtil.getIntAttribute(element, "evt");
                cmdEvent.tag = StringUtil.getAttributeValue(element, "prog");
                cmdEvent.navigators = StringUtil.nullIfAllZero(StringUtil.getIntAttributes(element, AppConstants.formKeys));
                cmdEvent.type = 3;
                final String hotKey = StringUtil.getAttributeValue(element, "hkey");
                int attr = 0;
                // hkey mapping: "none" gives -1 (no key), "auto" or absent gives 0 and takes a
                // default below, "star" gives 11, "back" gives 12, and a digit n gives n+1 ("0"
                // gives 1, "9" gives 10). Any other text makes Integer.parseInt throw
                // NumberFormatException.
                if (hotKey != null) {
                    if ("none".equalsIgnoreCase(hotKey)) {
                        /* Meaning, no key */
                        attr = -1;
                    } else if ("auto".equalsIgnoreCase(hotKey)) {
                        attr = 0;
                    } else if ("star".equalsIgnoreCase(hotKey)) {
                        attr = 11;
                    } else if ("back".equalsIgnoreCase(hotKey)) {
                        attr = 12;
                    } else {
                        attr = Integer.parseInt(hotKey) + 1;
                    }
                }

                // Defaults by code: 5 gives 1 and 2 gives 12. For any other code, an evt of 11
                // gives 10.
                if (attr == 0) {
                    switch (cmdEvent.code) {
                        case 2:
                        case 5:
                            attr = (cmdEvent.code == 5)
                                   ? 1 : 12;
                            break;
                        default:
                            if (cmdEvent.info == 11) {
                                attr = 10;
                            }
                            break;
                    }
                }
                cmdEvent.hotKey = (byte) attr;
            }
        }

        if ((pos = xml.indexOf("<itm")) != -1) {
            DelimitedReader items = new DelimitedReader(xml.substring(pos + 1), "<itm");
            this.items = new Event[items.countParts()];
            for (int item = 0; item < this.items.length; item++) {
                element = trimTagEnd(items.nextPart());
                String label = StringUtil.getAttributeValue(element, "txt");
                // A missing txt becomes an empty label.
                if (null == label) {
                    label = "";
                }

                Event itemEvent = this.items[item] = new Event(item + 1, label,
                        StringUtil.getIntAttribute(element, "evt"), StringUtil.getAttributeValue(element, "key"));
                itemEvent.subject = StringUtil.getAttributeValue(element, "val");
                itemEvent.tag = StringUtil.getAttributeValue(element, "prog");
                itemEvent.navigators = StringUtil.nullIfAllZero(StringUtil.getIntAttributes(element, AppConstants.formKeys));
                itemEvent.type = 4;
                // Same mapping as for commands, except items have no "back" key.
                final String hotKey = StringUtil.getAttributeValue(element, "hkey");
                int attr = 0;
                if (hotKey != null) {
                    if ("none".equalsIgnoreCase(hotKey)) {
                        /* Meaning, no key */
                        attr = -1;
                    } else if ("auto".equalsIgnoreCase(hotKey)) {
                        attr = 0;
                    } else if ("star".equalsIgnoreCase(hotKey)) {
                        attr = 11;
                    } else {
                        attr = Integer.parseInt(hotKey) + 1;
                    }
                }
                // Defaults: evt 11 gives 10, evt 5 or a label of "Help" (any case) gives 1, and
                // evt 7 gives -1 (no key).
                if (attr == 0) {
                    if (itemEvent.info == 11) {
                        attr = 10;
                    } else if ((itemEvent.info == 5) || itemEvent.label.equalsIgnoreCase("Help")) {
                        attr = 1;
                    } else if (itemEvent.info == 7) {
                        attr = -1;
                    }
                }
                itemEvent.hotKey = (byte) attr;

            }
        }

        if ((pos = xml.indexOf("<fld")) != -1) {
            DelimitedReader fields = new DelimitedReader(xml.substring(pos + 1), "<fld");
            this.fields = new Event[fields.countParts()];
            for (int field = 0; field < this.fields.length; field++) {
                String fieldBody = null;
                int elmEnd;
                String fieldTag = fields.nextPart();
                // The body lies between the end of the opening tag and "</fld>". A self-closing
                // field has no body and gets no choices or sub-commands.
                if ((elmEnd = fieldTag.indexOf("</fld>")) != -1) {
                    fieldBody = StringUtil.trimToNull(fieldTag.substring(fieldTag.indexOf('>') + 1, elmEnd));
                }
                element = trimTagEnd(fieldTag);
                this.fields[field] = new Event(field + 1,
                                              StringUtil.getAttributeValue(element, "txt"),
                                              0, StringUtil.getAttributeValue(element, "key"));
                this.fields[field].code = StringUtil.getIntAttribute(element, "t");

                this.fields[field].subject = StringUtil.getAttributeValue(element, "val");

                this.fields[field].navigators =
                    StringUtil.nullIfAllZero(StringUtil.getIntAttributes(element, AppConstants.fieldAttributeNames));

                if (fieldBody != null) {
                    int listStart;
                    if ((listStart = fieldBody.indexOf("<choice")) != -1) {
                        int choiceEnd;
                        // Each list runs up to the start of the other list or to the end of the
                        // body, so choices and sub-commands may come in either order.
                        if ((choiceEnd = fieldBody.indexOf("<scmd", listStart)) == -1) {
                            choiceEnd = fieldBody.length();
                        }
                        DelimitedReader choices = new DelimitedReader(fieldBody.substring(listStart + 1, choiceEnd), "<choice");
                        this.fields[field].children = new Event[choices.countParts()];
                        for (int choice = 0; choice < this.fields[field].children.length; choice++) {
                            element = trimTagEnd(choices.nextPart());
                            // Choice ids start at 0, while the other lists number from 1.
                            this.fields[field].children[choice] = new Event(choice,
                                    StringUtil.getAttributeValue(element, "txt"), 0,
                                    StringUtil.getAttributeValue(element, "key"));
                            this.fields[field].children[choice].type = 6;
                            this.fields[field].children[choice].subject = StringUtil.getAttributeValue(element, "val");
                        }
                    }

                    if ((listStart = fieldBody.indexOf("<scmd")) != -1) {
                        int scmdEnd;
                        if ((scmdEnd = fieldBody.indexOf("<choice", listStart)) == -1) {
                            scmdEnd = fieldBody.length();
                        }
                        DelimitedReader scmds = new DelimitedReader(fieldBody.substring(listStart + 1, scmdEnd), "<scmd");
                        Event[] cmds = new Event[scmds.countParts()];
                        for (int scmd = 0; scmd < cmds.length; scmd++) {
                            element = trimTagEnd(scmds.nextPart());
                            // Every sub-command takes its field's id (field + 1) and is stored in
                            // the field's branches.
                            cmds[scmd] = new Event(field + 1,
                                                   StringUtil.getAttributeValue(element, "txt"),
                                                   StringUtil.getIntAttribute(element, "t"));
                            cmds[scmd].info = StringUtil.getIntAttribute(element, "evt");
                            cmds[scmd].tag = StringUtil.getAttributeValue(element, "prog");
                            cmds[scmd].navigators = StringUtil.nullIfAllZero(StringUtil.getIntAttributes(element, AppConstants.formKeys));
                            cmds[scmd].type = 3;
                        }
                        this.fields[field].branches = cmds;
                    }
                }

                this.fields[field].type = 1;
            }
        }


        if ((pos = xml.indexOf("<msg")) != -1) {
            DelimitedReader msgs = new DelimitedReader(xml.substring(pos + 1), "<msg");
            messages = new Event[msgs.countParts()];
            for (int msg = 0; msg < messages.length; msg++) {
                element  = trimTagEnd(msgs.nextPart());
                // evt becomes info and ec becomes the code that findMessageCode matches first.
                messages[msg] = new Event(msg + 1,
                                          StringUtil.getAttributeValue(element, "txt"),
                                          StringUtil.getIntAttribute(element, "evt"), null);
                messages[msg].code = StringUtil.getIntAttribute(element, "ec");
                messages[msg].type = 5;
            }
        }
    }


    public final void write(DataOutputStream out) throws IOException {
        // One bit per optional part: 1 message, 2 navigation, 4 commands, 8 items, 16 fields, 32
        // messages, 64 bindings, 128 split info. An empty array is left out like null and reads
        // back as null.
        int flags = 0;
        if (null != message) {
            flags |= 1;
        }
        if (null != navigation) {
            flags |= 2;
        }
        if (null != splitInfo) {
            flags |= 128;
        }
        if ((null != commands) && (commands.length != 0)) {
            flags |= 4;
        }
        if ((null != items) && (items.length != 0)) {
            flags |= 8;
        }
        if ((null != fields) && (fields.length != 0)) {
            flags |= 16;
        }
        if ((null != messages) && (messages.length != 0)) {
            flags |= 32;
        }
        if ((null != bindings) && (bindings.length != 0)) {
            flags |= 64;
        }

        out.writeByte(flags);

        out.writeShort(screenId);
        out.writeByte(type);
        out.writeByte(style);
        // Written unconditionally, so title must not be null or writeUTF throws
        // NullPointerException.
        out.writeUTF(title);
        if ((flags & 1) != 0) {
            out.writeUTF(message);
        }
        if ((flags & 2) != 0) {
            navigation.write(out);
        }

        if ((flags & 128) != 0) {
            splitInfo.write(out);
        }
        if ((flags & 4) != 0) {
            Event.writeEvents(out, commands);
        }
        if ((flags & 8) != 0) {
            Event.writeEvents(out, items);
        }
        if ((flags & 16) != 0) {
            Event.writeEvents(out, fields);
        }
        if ((flags & 32) != 0) {
            Event.writeEvents(out, messages);
        }
        if ((flags & 64) != 0) {
            // The count and each binding are written as single bytes, keeping only their low 8
            // bits.
            out.writeByte(bindings.length);
            for (int i = 0; i < bindings.length; i++)
                out.writeByte(bindings[i]);
        }
    }

    public final void read(DataInputStream in) throws IOException {
        // readByte is signed, so flags with bit 128 arrive negative. The bit tests still hold:
        // -128 & 128 is 128.
        int flags = in.readByte();
        // Parts are read in exactly the order write emits them, with split info following
        // navigation.
        screenId = in.readShort();
        type = in.readByte();
        style = in.readByte();
        title = in.readUTF();
        if ((flags & 1) != 0) {
            message = in.readUTF();
        }
        if ((flags & 2) != 0) {
            navigation = new Event();
            navigation.read(in);
        }
        if ((flags & 128) != 0) {
            splitInfo = new Event();
            splitInfo.read(in);
        }
        if ((flags & 4) != 0) {
            commands = Event.readEvents(in);
        }
        if ((flags & 8) != 0) {
            items = Event.readEvents(in);
        }
        if ((flags & 16) != 0) {
            fields = Event.readEvents(in);
        }
        if ((flags & 32) != 0) {
            messages = Event.readEvents(in);
        }
        if ((flags & 64) != 0) {
            int cnt = in.readByte();
            bindings = new int[cnt];
            for (int i = 0; i < cnt; i++) {
                // Signed read: a binding written as 200 comes back as -56, so values round-trip
                // only within -128 to 127.
                bindings[i] = in.readByte();
            }
        }
    }

    public final Event[] getCommands() {
        // commands stays null when the XML had no cmd element or the stream lacked flag 4; the
        // result goes through Event.orEmpty.
        return Event.orEmpty(commands);
    }

    /**
     * Get field definitions.
     */
    public final Event[] getFields() {
        // fields stays null when no fld element or flag 16 was present; the result goes through
        // Event.orEmpty.
        return Event.orEmpty(fields);
    }
}
