package DOND;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the screens rest on: amounts, the saved record, the font, the packs and string tables. */
public class RulesTest {
    @Test
    public void amountsShowAsPoundsWithCommasOrAsPence() throws Throwable {
        Emu.start();
        assertEquals("£500", Emu.call("formatCurrency", "£500"));
        assertEquals("£1,000", Emu.call("formatCurrency", "£1000"));
        assertEquals("£100,000", Emu.call("formatCurrency", "£100000"));
        // The board's label of case 1 follows the amount index it holds: the first three are pence.
        int[] amountOfCase = (int[]) Emu.get("caseAmountIndex");
        String[] helpLines = {"1P", "50P", "£1", "£1,000", "£100,000"};
        int[] indices = {0, 2, 3, 15, 21};
        for (int i = 0; i < indices.length; i++) {
            amountOfCase[0] = indices[i];
            assertEquals(helpLines[i], Emu.call("prizeLabel", 0, 0));
        }
    }

    @Test
    public void recordRoundTripAndAShortRecord() throws Throwable {
        Emu.start();
        int[] values = (int[]) Emu.get("recentWinnings");
        for (int i = 0; i < 20; i++) {
            values[i] = i * 53;
        }
        values[19] = 1000;
        int[] saved = values.clone();
        Emu.call("accessRecords", true);
        Arrays.fill(values, 0);
        Emu.call("accessRecords", false);
        assertArrayEquals(saved, values);
        // A record of two values sets those two; the others keep what they held.
        RecordStore store = RecordStore.openRecordStore("AMT", false);
        store.setRecord(1, new byte[] {11, 0, 0, 0, 11, 0, 0, 0, 12, 0, 0, 0, 12, 0, 0, 0}, 0, 16);
        store.closeRecordStore();
        Arrays.fill(values, 99);
        Emu.call("accessRecords", false);
        assertEquals(11, values[0]);
        assertEquals(12, values[1]);
        assertEquals(99, values[2]);
        assertEquals(99, values[19]);
    }

    @Test
    public void fontMeasuresAndWrapsToAWidthAndAtCarets() throws Throwable {
        Emu.start();
        Emu.toMenu();
        Object font = Emu.get("font");
        int ab = width(font, "AB");
        assertEquals(ab, width(font, "A") + width(font, "B"));
        assertEquals(ab, width(font, "ab"));
        // A character without a glyph takes the space's width.
        assertEquals(width(font, " "), width(font, "~"));
        int w = width(font, "AAA BBB");
        assertEquals(Arrays.asList("AAA BBB", "CCC"), wrap(font, "AAA BBB CCC", w));
        assertEquals(Arrays.asList("AAA", "BBB", "CCC"), wrap(font, "AAA BBB CCC", w - 1));
        assertEquals(Arrays.asList("ONE", "TWO THREE"), wrap(font, "ONE^TWO THREE", 240));
        assertEquals(Arrays.asList("X", "LONGWORD", "Y"), wrap(font, "X LONGWORD Y", width(font, "X")));
    }

    static int width(Object font, String s) throws Exception {
        return (Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, s);
    }

    static Object wrap(Object font, String s, int width) throws Exception {
        return Arrays.asList((String[]) font.getClass().getMethod("wrapText", String.class, int.class).invoke(font, s, width));
    }

    @Test
    public void packAndStringTableReaders() throws Throwable {
        Emu.start();
        // Past the loading screens, which share the pack reader's tables.
        Emu.toMenu();
        // A pack of 3 entries (300 bytes, none, 2 bytes) and a table of 3 strings, on the classpath.
        File dir = new File(RulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        byte[] pack = new byte[2 + 16 + 302];
        int[] head = {4, 0, 0, 0, 0, 0, 44, 1, 0, 0, 44, 1, 0, 0, 46, 1, 0, 0};
        for (int i = 0; i < head.length; i++) {
            pack[i] = (byte) head[i];
        }
        for (int i = 0; i < 300; i++) {
            pack[18 + i] = (byte) i;
        }
        pack[318] = 7;
        pack[319] = 8;
        write(new File(dir, "t.pack"), pack);
        char[] long300 = new char[300];
        Arrays.fill(long300, 'A');
        String[] texts = {"£5", new String(long300), "©"};
        byte[] table = new byte[2 + 6 + 2 + 300 + 1];
        table[0] = 3;
        int p = 2;
        for (String text : texts) {
            table[p++] = (byte) text.length();
            table[p++] = (byte) (text.length() >> 8);
            for (char c : text.toCharArray()) {
                table[p++] = (byte) c;
            }
        }
        write(new File(dir, "t.str"), table);
        // The emulator's class loader serves the game's resources; it is shown the test's too.
        ClassLoader loader = Emu.canvas.getClass().getClassLoader();
        loader.getClass().getMethod("addURL", URL.class).invoke(loader, dir.toURI().toURL());

        Emu.call("loadResourceFile", "/t.pack");
        byte[] first = (byte[]) Emu.call("getResource", 0);
        assertEquals(300, first.length);
        assertEquals((byte) 299, first[299]);
        assertNull(Emu.call("getResource", 1));
        assertArrayEquals(new byte[] {7, 8}, (byte[]) Emu.call("getResource", 2));
        Emu.call("finishLoad");
        // After finishLoad, and after a pack that is not there, there are no entries to get.
        Emu.call("loadResourceFile", "/none.pack");
        try {
            Emu.call("getResource", 0);
            fail();
        } catch (InvocationTargetException expected) {
        }
        assertArrayEquals(texts, (String[]) Emu.call("loadStringTable", "/t.str"));
        assertNull(Emu.call("loadStringTable", "/none.str"));
    }

    static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
