package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DefinitionsTest {
    @Test
    public void everyScreenThatJavaOrADefinitionNamesExists() throws Exception {
        DefInfos screens = DefInfos.create(81);
        String xml = new String(Files.readAllBytes(Paths.get("src/main/defs/81.xml")), "UTF-8");
        Matcher m = Pattern.compile(" (?:evt|chkevt|audevt|[a-z]*sid)=\"(\\d+)\"").matcher(xml);
        int checked = 0;
        while (m.find()) {
            int id = Integer.parseInt(m.group(1));
            if (id >= 100) {
                assertEquals("screen " + id, id, screens.getSDef2(id).screenId);
                checked++;
            }
        }
        int[] fixed = { 810, 9001, 9002, 9003, 9004, 9006, 9007, 9011, 9012 };
        for (int i = 0; i < fixed.length; i++) {
            assertEquals(fixed[i], screens.getSDef2(fixed[i]).screenId);
        }
        assertTrue(checked > 10);
    }

    @Test
    public void childrenNamedLikeTheRootOrHoldingALikeNamedElementAreReadWhole() throws Exception {
        final StringBuilder got = new StringBuilder();
        PersistentStore parser = new PersistentStore(null, null, null) {
            public void onSubElement(StringBuffer sb, int seq) {
                got.append(seq).append(sb);
            }
        };
        parser.readXml(new ByteArrayInputStream("<ab><cab>x</cab><ci><xci>y</xci></ci><ci/></ab>".getBytes("UTF-8")));
        assertEquals("1<cab>x</cab>2<ci><xci>y</xci></ci>3<ci/>", got.toString());
    }
}
