/*
 * Stores a titled free-text idea whose title must be non-empty. Equality, hashing and the shallow
 * clone follow the title only.
 */
package com.drarato.writeowl.projectData;

import java.io.Serializable;
import java.util.Observable;

public class BookIdea extends Observable implements Serializable, Cloneable {

    private static final long serialVersionUID = 5603495798899156032L;

    private String title, idea;

    /**
     * Only the constructor calls setChanged and notifyObservers. setTitle and setIdea change
     * fields silently, so observers hear of no later edits.
     */
    public BookIdea() throws Exception {
        setTitle("New Idea");
        setChanged();
        notifyObservers();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) throws Exception {
        if (title == null || title.isEmpty())
            throw new Exception("Title must not be empty");
        this.title = title;
    }

    public String getIdea() {
        return idea;
    }

    public void setIdea(String idea) {
        this.idea = idea;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BookIdea bookIdea = (BookIdea) o;

        // Ideas are equal when their titles match or are both null. The idea text is ignored.
        return !(title != null ? !title.equals(bookIdea.getTitle()) : bookIdea.getTitle() != null);

    }

    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
