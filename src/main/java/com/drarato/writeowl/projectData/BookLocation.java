/*
 * Records a story location: a required name plus free-text locale, characteristics, climate and
 * timeline. Every setter stores its value and then notifies observers. Equality and hashing depend
 * on the location name only.
 */
package com.drarato.writeowl.projectData;

import java.io.Serializable;
import java.util.Observable;

public class BookLocation extends Observable implements Serializable, Cloneable {

    private static final long serialVersionUID = 3018413948941237416L;

    private String nameOfLocation, locale, characteristics, climate, timeline;

    /**
     * The checked Exception comes from setNameOfLocation. With the fixed name "New Location" it is
     * never raised here.
     */
    public BookLocation() throws Exception {
        setNameOfLocation("New Location");
        setChanged();
        notifyObservers();
    }

    public String getNameOfLocation() {
        return nameOfLocation;
    }

    public void setNameOfLocation(String nameOfLocation) throws Exception {
        // Rejects null or "" before assigning, so a failed call leaves the previous name in place
        // and sends no notification.
        if (nameOfLocation == null || nameOfLocation.isEmpty())
            throw new Exception("Location name must not be empty");
        this.nameOfLocation = nameOfLocation;
        setChanged();
        notifyObservers();
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
        setChanged();
        notifyObservers();
    }

    public String getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(String characteristics) {
        this.characteristics = characteristics;
        setChanged();
        notifyObservers();
    }

    public String getClimate() {
        return climate;
    }

    public void setClimate(String climate) {
        this.climate = climate;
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

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BookLocation that = (BookLocation) o;

        // Two locations with the same name compare equal even if their climate or timeline differ.
        return !(nameOfLocation != null ? !nameOfLocation.equals(that.getNameOfLocation()) : that.getNameOfLocation() != null);

    }

    @Override
    public int hashCode() {
        return nameOfLocation != null ? nameOfLocation.hashCode() : 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow: the copy shares the same immutable String references, and setters replace
        // references, so later edits to either object stay separate.
        return super.clone();
    }
}
