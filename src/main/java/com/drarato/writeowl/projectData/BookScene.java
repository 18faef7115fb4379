/*
 * Models one scene with a required title and free-text description, content, notes, goal,
 * conflict, outcome, mood, date/time and location. Setters assign a value and then notify
 * observers. The location is kept as plain text, not as a location object. Scenes compare and hash
 * by title.
 */
package com.drarato.writeowl.projectData;

import java.io.Serializable;
import java.util.Observable;

public class BookScene extends Observable implements Serializable, Cloneable {

    private static final long serialVersionUID = 4661557226117285859L;

    /**
     * Every field except title starts null; the constructor sets the title.
     */
    private String description, title, content, notes, goal, conflict, outcome, mood, dateTime, location;

    /**
     * Sets the default title through the validating setter, which also notifies. No observer
     * exists yet, so that call reaches nobody.
     */
    public BookScene() throws Exception {
        setTitle("New Scene");
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String newLocation) {
        location = newLocation;
        setChanged();
        notifyObservers();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        setChanged();
        notifyObservers();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) throws Exception {
        // Throws a checked Exception on null or "" and leaves the title unchanged.
        if (title == null || title.isEmpty())
            throw new Exception("Title must not be empty");
        this.title = title;
        setChanged();
        notifyObservers();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        setChanged();
        notifyObservers();
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
        setChanged();
        notifyObservers();
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
        setChanged();
        notifyObservers();
    }

    public String getConflict() {
        return conflict;
    }

    public void setConflict(String conflict) {
        this.conflict = conflict;
        setChanged();
        notifyObservers();
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
        setChanged();
        notifyObservers();
    }

    public String getMood() {
        return mood;
    }

    public void setMood(String mood) {
        this.mood = mood;
        setChanged();
        notifyObservers();
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Writes the dateTime field that getDateTime returns. The value is stored as given, with no
     * date parsing.
     */
    public void setTime(String time) {
        this.dateTime = time;
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BookScene bookScene = (BookScene) o;

        // Equality is by title only: two scenes titled "New Scene" are equal, so
        // ArrayList.remove(Object) on a chapter's scene list would drop the first such scene.
        return !(title != null ? !title.equals(bookScene.getTitle()) : bookScene.getTitle() != null);

    }

    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy of the field references.
        return super.clone();
    }
}
