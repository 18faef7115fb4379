/*
 * Holds one chapter: a title, free-text timeline and ideas, and an ordered list of scenes
 * addressed by zero-based index. Field setters mark the object changed and notify registered
 * observers. Scene edits go straight to the list and notify nobody. Equality and hashing use the
 * title alone, and cloning is shallow.
 */
package com.drarato.writeowl.projectData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

public class BookChapter extends Observable implements Serializable, Cloneable {

    /**
     * Fixed so that serialized chapters keep loading after compatible class edits. Observable is
     * not serializable, so observers are not saved with the chapter.
     */
    private static final long serialVersionUID = 144809526638851682L;

    private String title, timeline, ideas;
    private ArrayList<BookScene> sceneList;

    public BookChapter() {
        sceneList = new ArrayList<>();
        // setTitle already notifies, and so does the pair below, but both reach nobody because no
        // observer can be added before the constructor returns.
        setTitle("New Chapter");
        setChanged();
        notifyObservers();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Null or "" is rejected with an unchecked NullPointerException, so callers need not catch
        // it. A whitespace-only title passes.
        if (title == null || title.isEmpty())
            throw new NullPointerException("Title must not be empty");
        this.title = title;
        setChanged();
        notifyObservers();
    }

    public String getTimeline() {
        return timeline;
    }

    public void setTimeline(String timeline) {
        this.timeline = timeline;
        setChanged();
        notifyObservers();
    }

    public String getIdeas() {
        return ideas;
    }

    public void setIdeas(String ideas) {
        this.ideas = ideas;
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BookChapter that = (BookChapter) o;

        // Chapters are equal when their titles match or are both null. Two chapters named "Part
        // One" with different scenes count as equal, so lookups by object in a list match the
        // first of them.
        return !(title != null ? !title.equals(that.getTitle()) : that.getTitle() != null);

    }

    public void removeScene(int index) throws Exception {
        if (index < 0 || index >= sceneList.size())
            throw new Exception("Invalid Index. Try again.");
        sceneList.remove(index);
    }

    public void setScene(int index, BookScene scene) throws Exception {
        if (index < 0 || index >= sceneList.size())
            throw new Exception("Invalid Index. Try again.");
        sceneList.set(index, scene);
    }

    public ArrayList<BookScene> getSceneList() {
        return sceneList;
    }

    public void setSceneList(ArrayList<BookScene> sceneList) {
        this.sceneList = sceneList;
    }

    public BookScene getScene(int position) throws Exception {
        if (position < 0 || position >= sceneList.size())
            throw new Exception("Invalid Index. Try again.");
        return sceneList.get(position);
    }

    public void addScene(BookScene scene) {
        sceneList.add(scene);
    }

    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares sceneList, so a scene added through one chapter shows up
        // in the other.
        return super.clone();
    }
}
