/*
 * Holds one story item's name, description and major flag; each setter stores the value, then
 * marks the object changed and notifies its observers, so anything watching the item can refresh.
 * Equality and hashing use the name alone, so two items with the same name are equal whatever
 * their other fields hold.
 */
package com.drarato.writeowl.projectData;

import java.io.Serializable;
import java.util.Observable;

/**
 * An object of the story, identified by its name; every setter notifies observers.
 */
public class BookItem extends Observable implements Serializable, Cloneable {

    private static final long serialVersionUID = -4461786613702580212L;

    private String name, description;
    private boolean majorItem;

    /**
     * Sets the default name through setName, so it passes the same non-empty check as any later
     * name.
     */
    public BookItem() throws Exception {
        setName("New Item");
        setChanged();
        notifyObservers();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws Exception {
        // Null and "" are both refused, and the old name stays in place when this throws.
        if (name == null || name.isEmpty())
            throw new Exception("Item name must not be empty");
        this.name = name;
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

    public boolean isMajorItem() {
        return majorItem;
    }

    public void setMajorItem(boolean majorItem) {
        this.majorItem = majorItem;
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BookItem that = (BookItem) o;

        return !(name != null ? !name.equals(that.getName()) : that.getName() != null);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
