/*
 * Exercises FileOperations against plain files in the test's storage and projects folders. It
 * covers writing and reading .hoo project files, the errors read gives, folder listing and rename,
 * and the text exports. Each export's full expected text is asserted, so these layouts are the
 * format a change must keep. The empty-project case pins the message each export throws when its
 * list is empty.
 */
package com.drarato.writeowl;

import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.BookCharacter;
import com.drarato.writeowl.projectData.BookIdea;
import com.drarato.writeowl.projectData.BookItem;
import com.drarato.writeowl.projectData.BookLocation;
import com.drarato.writeowl.projectData.BookScene;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Writing, reading, listing, renaming and exporting project files. */
public class FileOperationsTest extends AppTestCase {

    /**
     * Instance used for writing, listing, renaming and exporting; read and bytes2Object are called
     * statically.
     */
    private final FileOperations fo = new FileOperations();

    /**
     * Returns the message of the exception read throws for the path. It fails the test if read
     * returns normally; the final return is never reached because fail throws.
     */
    private static String readError(String path) {
        try {
            FileOperations.read(path);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("read did not fail");
        return null;
    }

    @Test
    public void writeAndReadBackAProject() throws Exception {
        ProjectMetaData pmd = project("Saga");
        // With ideas set to null, the project read back still has a non-null, empty idea list.
        pmd.setIdeas(null);
        assertTrue(fo.write(projects.getPath(), "Saga", pmd));
        ProjectMetaData back = FileOperations.read(new File(projects, "Saga.hoo").getPath());
        assertEquals("Ann Writer", back.getAuthor());
        assertTrue(back.getIdeas().isEmpty());
        // A name containing "?" is refused: write returns false and creates no file.
        assertFalse(fo.write(projects.getPath(), "Sa?ga", pmd));
        assertFalse(new File(projects, "Sa?ga.hoo").exists());
    }

    @Test
    public void readRefusesOtherFilesAndForeignClasses() throws Exception {
        // Any path not ending in .hoo fails with this message; notes.txt is never created here.
        assertEquals("File does not end with \".hoo\" extension", readError("notes.txt"));
        File garbage = new File(storage, "garbage.hoo");
        write(garbage, "not a project");
        assertEquals("File could not be read.", readError(garbage.getPath()));
        File foreign = new File(storage, "foreign.hoo");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign))) {
            // A valid serialized object of another class gives the same generic message as garbage
            // text. bytes2Object, by contrast, lets the InvalidClassException through, so read is
            // the step that folds failures into one message.
            out.writeObject(new SimpleDateFormat("yyyy"));
        }
        assertEquals("File could not be read.", readError(foreign.getPath()));
        try {
            FileOperations.bytes2Object(java.nio.file.Files.readAllBytes(foreign.toPath()));
            fail();
        } catch (InvalidClassException expected) {
        }
    }

    @Test
    public void listsOnlyFoldersProjectsAndTextFilesAndRenamesProjects() throws Exception {
        // The listing keeps only folders and .hoo and .txt files; .png files and names starting
        // with a dot are left out.
        for (String name : new String[] {"a.hoo", "b.txt", "c.png", ".hidden.txt"}) {
            write(new File(storage, name), "");
        }
        new File(storage, "folder").mkdir();
        fo.initializeList(storage);
        List<String> names = new ArrayList<>();
        for (File f : fo.getList()) {
            names.add(f.getName());
        }
        // getList's order is not what is checked here, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(Arrays.asList("a.hoo", "b.txt", "folder"), names);
        // A new name containing a dot is refused. A plain name keeps the .hoo extension, so a.hoo
        // becomes renamed.hoo.
        assertFalse(fo.renameFile(new File(storage, "a.hoo"), storage.getPath(), "x.y"));
        assertTrue(fo.renameFile(new File(storage, "a.hoo"), storage.getPath(), "renamed"));
        assertTrue(new File(storage, "renamed.hoo").exists());
    }

    @Test
    public void exportsWriteEachListAsText() throws Exception {
        ProjectMetaData pmd = project("Saga");
        BookChapter chapter = new BookChapter();
        chapter.setTitle("Dawn");
        chapter.setTimeline("Day 1");
        chapter.setIdeas("Start");
        for (String title : new String[] {"Wake", "Walk"}) {
            BookScene scene = new BookScene();
            scene.setTitle(title);
            scene.setContent(title + "s.");
            chapter.addScene(scene);
        }
        pmd.addChapter(chapter);
        BookCharacter ada = new BookCharacter();
        ada.setFullName("Ada King");
        ada.setShortName("Ada");
        ada.setMajorCharacter(true);
        pmd.addCharacter(ada);
        BookLocation port = new BookLocation();
        port.setNameOfLocation("Port");
        port.setClimate("Wet");
        pmd.addLocation(port);
        BookItem sword = new BookItem();
        sword.setName("Sword");
        pmd.addItem(sword);
        BookItem ring = new BookItem();
        ring.setName("Ring");
        ring.setMajorItem(true);
        pmd.addItem(ring);
        BookIdea idea = new BookIdea();
        idea.setTitle("Dragons");
        pmd.addIdea(idea);
        String root = storage.getPath();

        fo.exportAsTxt(root, "book", pmd);
        // The book export prints the project name in upper case, a "by" author line, and each
        // chapter title in upper case. Scene contents follow, joined by a "#" line, and scene
        // titles are left out.
        assertEquals("SAGA\nby Ann Writer\n\nDAWN\n\nWakes.\n#\nWalks.", read(new File(storage, "book.txt")));
        fo.exportChapters(root, "chapters", pmd);
        // Each chapter lists its timeline, ideas and scene titles, and ends with a line of "="
        // signs.
        assertEquals("SAGA - CHAPTER LIST\n\nDAWN\n\nTimeline: Day 1\n\nIdeas: Start\n\nScene List:\n\nWake\nWalk"
                + "\n============================", read(new File(storage, "chapters.txt")));
        fo.exportCharacters(root, "characters", pmd);
        // Only the start is checked; unset fields print as the text null.
        assertTrue(read(new File(storage, "characters.txt")).startsWith(
                "SAGA - CHARACTER LIST\n\nAda King, AKA: Ada\nIs a primary character.\n\nBiography: null"));
        fo.exportLocations(root, "locations", pmd);
        assertEquals("SAGA - LOCATION LIST\n\nPort\n\nLocale: null\n\nTimeline: null\n\nCharacteristics: null"
                + "\n\nClimate: Wet", read(new File(storage, "locations.txt")));
        fo.exportItems(root, "items", pmd);
        // Items are separated by the "=" line. setMajorItem chooses "primary" over "secondary".
        assertEquals("SAGA - ITEM LIST\n\nSword\nIs a secondary item.\n\nDescription: null"
                + "\n============================\n\nRing\nIs a primary item.\n\nDescription: null",
                read(new File(storage, "items.txt")));
        fo.exportIdeas(root, "ideas", pmd);
        assertEquals("SAGA - IDEA LIST\n\nDragons\n", read(new File(storage, "ideas.txt")));
    }

    @Test
    public void exportsOfEmptyListsFail() throws Exception {
        ProjectMetaData pmd = project("Empty");
        String root = storage.getPath();
        // The messages follow the switch cases; case 2, exportChapters, has the same message as
        // exportAsTxt in case 0.
        String[] expected = {"No chapters found.", "No characters found.", "No chapters found.",
                "No locations found.", "No items found.", "No ideas found."};
        for (int i = 0; i < expected.length; i++) {
            // fail throws an AssertionError, which is not an Exception, so an export that does not
            // throw still fails the test rather than being caught.
            try {
                switch (i) {
                    case 0: fo.exportAsTxt(root, "x", pmd); break;
                    case 1: fo.exportCharacters(root, "x", pmd); break;
                    case 2: fo.exportChapters(root, "x", pmd); break;
                    case 3: fo.exportLocations(root, "x", pmd); break;
                    case 4: fo.exportItems(root, "x", pmd); break;
                    default: fo.exportIdeas(root, "x", pmd); break;
                }
                fail(expected[i]);
            } catch (Exception e) {
                assertEquals(expected[i], e.getMessage());
            }
        }
    }
}
