/*
 * Checks the screen definition file and the readers and writers for definitions, events and text
 * formats; each method builds its own data and shares no state. The first test ties screen ids
 * named in the definition XML to loaded definitions. The others write or parse small inputs and
 * compare what comes back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DefinitionsTest {
    @Test
    public void everyScreenThatJavaOrADefinitionNamesExists() throws Exception {
        DefInfos screens = DefInfos.create(81);
        String xml = new String(Files.readAllBytes(Paths.get("src/main/defs/81.xml")), "UTF-8");
        // Matches evt, chkevt, audevt or any lower-case attribute ending in sid that has a numeric
        // value; for example, ` evt="402"` yields 402.
        Matcher m = Pattern.compile(" (?:evt|chkevt|audevt|[a-z]*sid)=\"(\\d+)\"").matcher(xml);
        int checked = 0;
        while (m.find()) {
            int id = Integer.parseInt(m.group(1));
            if (id >= 100) {
                assertEquals("screen " + id, id, screens.getSDef(id).screenId);
                checked++;
            }
        }
        // These ids do not come from the XML attributes, so they are checked by hand.
        int[] fixed = { 810, 9001, 9002, 9003, 9004, 9006, 9007, 9011, 9012 };
        for (int i = 0; i < fixed.length; i++) {
            assertEquals(fixed[i], screens.getSDef(fixed[i]).screenId);
        }
        // Guards against the pattern matching nothing, which would let the loop pass without
        // checking anything.
        assertTrue(checked > 10);
    }

    @Test
    public void childrenNamedLikeTheRootOrHoldingALikeNamedElementAreReadWhole() throws Exception {
        final StringBuilder got = new StringBuilder();
        // Each sub-element is recorded with its sequence number, so the expected string shows both
        // the order and the exact text of every element.
        PersistentStore parser = new PersistentStore(null, null, null) {
            public void onSubElement(StringBuffer sb, int seq) {
                got.append(seq).append(sb);
            }
        };
        // The root is ab; the first child's name, cab, ends with ab; the second, ci, holds xci,
        // which ends with ci; and the last is empty. All three must come out whole.
        parser.readXml(new ByteArrayInputStream("<ab><cab>x</cab><ci><xci>y</xci></ci><ci/></ab>".getBytes("UTF-8")));
        assertEquals("1<cab>x</cab>2<ci><xci>y</xci></ci>3<ci/>", got.toString());
    }

    @Test
    public void fieldsAndEventsReadBackAsWritten() throws Exception {
        // a field's choices and sub-commands parse in either order
        String[] bodies = { "<choice txt=\"A\"/><choice txt=\"B\"/><scmd txt=\"Go\" t=\"0\"/>",
                            "<scmd txt=\"Go\" t=\"0\"/><choice txt=\"A\"/><choice txt=\"B\"/>" };
        for (int i = 0; i < bodies.length; i++) {
            ScreenDef def = new ScreenDef();
            def.parseScreen("<sdef id=\"1\" t=\"2\" title=\"T\"><fld t=\"2\" txt=\"Q\">" + bodies[i] + "</fld></sdef>");
            assertEquals(2, def.getFields()[0].children.length);
            assertEquals("Go", def.getFields()[0].branches[0].label);
        }

        // a split-screen colour with bit 15 set, and 200 children, read back unchanged
        Event e = new Event();
        e.type = 7;
        e.setSplitScreen("x", 0xB4B2B4, 1);
        e.children = new Event[200];
        for (int i = 0; i < e.children.length; i++) {
            e.children[i] = new Event(i, "c", 0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        e.write(new DataOutputStream(bytes));
        // A fresh event read from the written bytes must give back the colour and all 200
        // children.
        Event back = new Event();
        back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(0xB4B2B4, back.getSplitColor());
        assertEquals(200, back.children.length);
    }

    public void textFormatsKeepEveryPart() throws Exception {
        DelimitedReader r = new DelimitedReader("a;;", ";");
        // Two parts, the second one empty: the trailing delimiter adds no third part.
        assertEquals(2, r.countParts());
        assertEquals("a", r.nextPart());
        assertEquals("", r.nextPart());
        // The backslash-n escape becomes a newline, while the backslash before t is kept as it is.
        assertEquals("C:\\temp\nx", StringUtil.getAttributeValue("<e v=\"C:\\temp\\nx\">", "v"));
        ByteBuffer b = new ByteBuffer(8);
        assertEquals("ab", b.append("ab".getBytes()).toString());
        String[] many = new String[130];
        Arrays.fill(many, "s");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 130 strings are written and must read back as an equal array.
        StringUtil.writeStrings(new DataOutputStream(out), many);
        assertArrayEquals(many, StringUtil.readStrings(new DataInputStream(new ByteArrayInputStream(out.toByteArray()))));
    }
}
