/*
 * Describes one character as a set of free-text traits (names, biography, internal and external
 * goals, personality, looks, dialect, costume) plus a major-character flag. Each setter stores its
 * value and notifies observers. The full name is the one required field. Identity for equals and
 * hashCode rests on the full name, and clone is shallow.
 */
package com.drarato.writeowl.projectData;

import java.io.Serializable;
import java.util.Observable;

public class BookCharacter extends Observable implements Serializable, Cloneable {

    /**
     * Fixed version id so that saved characters still deserialize after compatible changes.
     */
    private static final long serialVersionUID = -1347950229143964037L;

    private String fullName,
            shortName,
            biography,
            intGoal,
            extGoal,
            personality,
            physicalDescription,
            dialect,
            costume;
    /**
     * Defaults to false, so a new character is minor until set.
     */
    private boolean majorCharacter;

    /**
     * Declares Exception only because setFullName does. The literal name passes that check, and
     * the notification below reaches no observer yet.
     */
    public BookCharacter() throws Exception {
        setFullName("New Character");
        setChanged();
        notifyObservers();
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
        setChanged();
        notifyObservers();
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) throws Exception {
        // Null or "" is rejected with a checked Exception and the old name is kept. A blank string
        // such as " " is accepted.
        if (fullName == null || fullName.isEmpty())
            throw new Exception("Full name must not be empty");
        this.fullName = fullName;
        setChanged();
        notifyObservers();
    }

    public boolean isMajorCharacter() {
        return majorCharacter;
    }

    public void setMajorCharacter(boolean majorCharacter) {
        this.majorCharacter = majorCharacter;
        setChanged();
        notifyObservers();
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
        setChanged();
        notifyObservers();
    }

    public String getInternalGoal() {
        return intGoal;
    }

    public void setInternalGoal(String intGoal) {
        this.intGoal = intGoal;
        setChanged();
        notifyObservers();
    }

    public String getExternalGoal() {
        return extGoal;
    }

    public void setExternalGoal(String extGoal) {
        this.extGoal = extGoal;
        setChanged();
        notifyObservers();
    }

    public String getPersonality() {
        return personality;
    }

    public void setPersonality(String personality) {
        this.personality = personality;
        setChanged();
        notifyObservers();
    }

    public String getPhysicalDescription() {
        return physicalDescription;
    }

    public void setPhysicalDescription(String characterTraits) {
        this.physicalDescription = characterTraits;
        setChanged();
        notifyObservers();
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
        setChanged();
        notifyObservers();
    }

    public String getCostume() {
        return costume;
    }

    public void setCostume(String costume) {
        this.costume = costume;
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BookCharacter that = (BookCharacter) o;

        // Characters are equal when their full names match, so two entries both named "New
        // Character" compare equal whatever their other traits.
        return !(fullName != null ? !fullName.equals(that.getFullName()) : that.getFullName() != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal characters always produce the same
        // hash.
        return fullName != null ? fullName.hashCode() : 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
