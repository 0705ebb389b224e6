/*
 * Feeds MwBinReader a watch log built by MwbFile and checks the GPX text it produces. readFile
 * returns false when a read succeeds and true when it fails. writeGPx only produces output after a
 * good read, and getGpxContent must equal the written file.
 */
package com.miviria.divestory.datas.converts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.watch.MwbFile;

@RunWith(RobolectricTestRunner.class)
public class MwBinReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every file gets the same name under a fresh temporary folder, so each test may call this
     * only once.
     */
    private File write(byte[] data) throws Exception {
        File f = tmp.newFile("6553F100.mwb");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    @Test
    public void diveLogBecomesGpx() throws Exception {
        File mwb = write(MwbFile.dive(1700000000L, 7, 1800, new int[]{0, 1835, 920}, new int[]{230, 215, 221}));
        MwBinReader reader = new MwBinReader();
        // The inverted result is the contract being pinned here: false means the file was parsed.
        assertFalse("readFile answers false on success", reader.readFile(mwb.getPath()));
        File gpx = tmp.newFile("dive.gpx");
        assertTrue(reader.writeGPx(gpx.getPath()));
        String text = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
        assertTrue(text.contains("<logIndex>7</logIndex>"));
        assertTrue(text.contains("<startUtc>1700000000</startUtc>"));
        // Raw depth 1835 is expected as 18.35, so the output divides by 100; the same rule turns
        // 920 into 9.2 in the track point.
        assertTrue(text.contains("<maxDepth>18.35</maxDepth>"));
        // The lowest of the temperatures 230, 215 and 221 is 215, which is expected as 21.5, a
        // division by 10.
        assertTrue(text.contains("<minTemp>21.5</minTemp>"));
        assertTrue(text.contains("<gpxtpx:depth>9.2</gpxtpx:depth>"));
        // Counts occurrences of the tag; the -1 limit keeps trailing empty pieces, so three
        // samples give four pieces and a count of 3.
        assertEquals(3, text.split("<trkpt>", -1).length - 1);
        assertEquals(text, reader.getGpxContent());
    }

    @Test
    public void shortFileFailsAndWritesNoGpx() throws Exception {
        MwBinReader reader = new MwBinReader();
        // 100 zero bytes are too few for a log, so readFile reports failure and the reader then
        // has nothing to write.
        assertTrue(reader.readFile(write(new byte[100]).getPath()));
        assertFalse(reader.writeGPx(tmp.getRoot() + "/none.gpx"));
    }
}
