/*
 * Checks that copyFiles copies a small tree into a target directory, a top-level file and one in a
 * subfolder, with their contents intact; TemporaryFolder deletes both trees after the test.
 */
package nl.solleria.jimbo.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesADirectoryTreeIntoTheTarget() throws Exception {
        File source = folder.newFolder("source");
        // Only a path is built here; the directory itself is not created, so copyFiles has to
        // create it.
        File target = new File(folder.getRoot(), "target");
        new File(source, "sub").mkdir();
        Files.write(new File(source, "a.txt").toPath(), "a".getBytes("UTF-8"));
        Files.write(new File(source, "sub/b.txt").toPath(), "b".getBytes("UTF-8"));

        FileUtils.copyFiles(source, target, false);
        assertEquals("a", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), "UTF-8"));
        assertEquals("b", new String(Files.readAllBytes(new File(target, "sub/b.txt").toPath()), "UTF-8"));
    }
}
