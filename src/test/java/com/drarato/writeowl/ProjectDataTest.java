/*
 * Checks the validation in ProjectMetaData and the Book entry classes directly, without Android.
 * Setters reject blank or illegal names, list accessors reject bad indexes and null entries, and
 * entries compare by name. error runs an action and returns the message of what it throws, so each
 * assertion pins the exact text.
 */
package com.drarato.writeowl;

import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.BookCharacter;
import com.drarato.writeowl.projectData.BookIdea;
import com.drarato.writeowl.projectData.BookItem;
import com.drarato.writeowl.projectData.BookLocation;
import com.drarato.writeowl.projectData.BookScene;
import com.drarato.writeowl.projectData.ProjectMetaData;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The checks of a project's data that the screens rely on. */
public class ProjectDataTest {

    /**
     * Returns the thrown message and fails the test if the action completes. Callable lets getters
     * that return values and setters wrapped to return null share this one helper.
     */
    private static String error(Callable<?> action) {
        try {
            action.call();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void projectFieldsRejectBlankAndIllegalValues() throws Exception {
        ProjectMetaData pmd = new ProjectMetaData();
        // Each of these nine characters, the dot included, makes the file name invalid; the dot
        // matches the rename rule in FileOperationsTest.
        for (String name : new String[] {"a:b", "a\"b", "a\\b", "a/b", "a?b", "a*b", "a.b", "a<b", "a>b"}) {
            assertEquals(name, "File Name is not valid", error(() -> { pmd.setFileName(name); return null; }));
        }
        // A name of only spaces is blank, but spaces inside a name are allowed.
        assertEquals("File Name should not be blank", error(() -> { pmd.setFileName("  "); return null; }));
        pmd.setFileName("draft v2");
        assertEquals("draft v2", pmd.getFileName());
        assertEquals("Project Name should not be blank", error(() -> { pmd.setProjectName(" "); return null; }));
        // The author rejects an empty string yet accepts spaces only, unlike the file and project
        // names.
        assertEquals("Author's Name should not be blank", error(() -> { pmd.setAuthor(""); return null; }));
        pmd.setAuthor(" ");
    }

    @Test
    public void listIndexesAreChecked() throws Exception {
        ProjectMetaData pmd = new ProjectMetaData();
        String invalid = "Invalid Index. Try again.";
        // An empty list rejects index 0, and negative indexes get the same message.
        assertEquals(invalid, error(() -> pmd.getChapter(0)));
        assertEquals(invalid, error(() -> pmd.getCharacter(-1)));
        assertEquals(invalid, error(() -> pmd.getIdea(0)));
        assertEquals(invalid, error(() -> { pmd.removeItem(0); return null; }));
        assertEquals(invalid, error(() -> { pmd.setLocation(0, new BookLocation()); return null; }));
        assertEquals("Object must not be null.", error(() -> { pmd.addChapter(null); return null; }));
        BookChapter chapter = new BookChapter();
        assertEquals(invalid, error(() -> chapter.getScene(0)));
        assertEquals(invalid, error(() -> { chapter.removeScene(0); return null; }));
    }

    @Test
    public void entriesNeedANameAndAreEqualByIt() throws Exception {
        assertEquals("Title must not be empty", error(() -> { new BookIdea().setTitle(""); return null; }));
        assertEquals("Title must not be empty", error(() -> { new BookScene().setTitle(null); return null; }));
        assertEquals("Location name must not be empty", error(() -> { new BookLocation().setNameOfLocation(""); return null; }));
        assertEquals("Item name must not be empty", error(() -> { new BookItem().setName(""); return null; }));
        assertEquals("Full name must not be empty", error(() -> { new BookCharacter().setFullName(""); return null; }));
        // BookChapter's setTitle signals an empty title with a NullPointerException rather than a
        // message.
        try {
            new BookChapter().setTitle("");
            fail();
        } catch (NullPointerException expected) {
        }

        BookItem sword = new BookItem();
        sword.setName("Sword");
        sword.setDescription("Sharp");
        BookItem other = new BookItem();
        other.setName("Sword");
        // Equality and hash code depend on the name alone, so a different description still
        // compares equal.
        assertEquals(sword, other);
        assertEquals(sword.hashCode(), other.hashCode());
        // The clone is a separate object: renaming it leaves the source's name unchanged and keeps
        // the description.
        BookItem renamed = (BookItem) sword.clone();
        renamed.setName("Axe");
        assertFalse(renamed.equals(sword));
        assertEquals("Sword", sword.getName());
        assertEquals("Sharp", renamed.getDescription());
        // Two items with no name set are equal as well.
        assertTrue(new BookItem().equals(new BookItem()));
    }
}
