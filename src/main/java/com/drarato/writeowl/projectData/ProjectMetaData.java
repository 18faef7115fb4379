/*
 * Collects everything about one writing project: file name, description, project name, author and
 * creation date, plus lists of chapters, characters, locations, items and ideas. Most index-based
 * accessors check the index and throw a checked Exception with one shared message. getLocation and
 * getItem instead let ArrayList raise IndexOutOfBoundsException. List getters hand out the live
 * lists and list setters swap in the caller's list, so edits made either way change the project
 * directly. Unlike the entry classes it is not Observable, so no change here notifies anyone.
 */
package com.drarato.writeowl.projectData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectMetaData implements Serializable {

    /**
     * Fixed serial version so that saved projects deserialize across compatible edits. Serializing
     * a project also writes every entry held in its lists.
     */
    private static final long serialVersionUID = -7919640124945270225L;

    private String fileName, description, projectName, author;
    /**
     * Stays null until setDateCreated is called; the constructor sets no date.
     */
    private Date dateCreated;
    private ArrayList<BookChapter> chapterList;
    private ArrayList<BookCharacter> characterList;
    private ArrayList<BookLocation> locationList;
    private ArrayList<BookItem> itemList;
    private ArrayList<BookIdea> ideas;

    /**
     * Creates all five lists empty, so add, get and remove work on a new project without null
     * checks.
     */
    public ProjectMetaData() {
        chapterList = new ArrayList<>();
        characterList = new ArrayList<>();
        locationList = new ArrayList<>();
        itemList = new ArrayList<>();
        ideas = new ArrayList<>();
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Replaces the list reference without copying. Passing null makes later chapter calls throw
     * NullPointerException.
     */
    public void setChapterList(ArrayList<BookChapter> chapterList) {
        this.chapterList = chapterList;
    }

    public void setItemList(ArrayList<BookItem> itemList) {
        this.itemList = itemList;
    }

    public void setLocationList(ArrayList<BookLocation> locationList) {
        this.locationList = locationList;
    }

    public void setCharacterList(ArrayList<BookCharacter> characterList) {
        this.characterList = characterList;
    }

    public ArrayList<BookChapter> getChapterList() {
        return chapterList;
    }

    public ArrayList<BookItem> getItemList() {
        return itemList;
    }

    public ArrayList<BookLocation> getLocationList() {
        return locationList;
    }

    public ArrayList<BookCharacter> getCharacterList() {
        return characterList;
    }

    /**
     * Rejects indexes outside 0 to size-1. With three chapters, index 3 or -1 throws, while 0 to 2
     * return a chapter.
     */
    public BookChapter getChapter(int index) throws Exception {
        if (index < 0 || index >= chapterList.size())
            throw new Exception("Invalid Index. Try again.");
        return chapterList.get(index);
    }

    /**
     * Only chapters are null-checked on add. addCharacter, addLocation, addItem and addIdea accept
     * null.
     */
    public void addChapter(BookChapter newChapter) throws Exception {
        if (newChapter == null)
            throw new Exception("Object must not be null.");
        chapterList.add(newChapter);
    }

    public void removeChapter(int index) throws Exception {
        if (index < 0 || index >= chapterList.size())
            throw new Exception("Invalid Index. Try again.");
        chapterList.remove(index);
    }

    public void setChapter(int index, BookChapter chapter) throws Exception {
        if (index < 0 || index >= chapterList.size())
            throw new Exception("Invalid Index. Try again.");
        chapterList.set(index, chapter);
    }

    public void setCharacter(int index, BookCharacter character) throws Exception {
        if (index < 0 || index >= characterList.size())
            throw new Exception("Invalid Index. Try again.");
        characterList.set(index, character);
    }

    public void setIdea(int index, BookIdea idea) throws Exception {
        if (index < 0 || index >= ideas.size())
            throw new Exception("Invalid Index. Try again.");
        ideas.set(index, idea);
    }

    public void setLocation(int index, BookLocation location) throws Exception {
        if (index < 0 || index >= locationList.size())
            throw new Exception("Invalid Index. Try again.");
        locationList.set(index, location);
    }

    public void setItem(int index, BookItem item) throws Exception {
        if (index < 0 || index >= itemList.size())
            throw new Exception("Invalid Index. Try again.");
        itemList.set(index, item);
    }

    public BookCharacter getCharacter(int index) throws Exception {
        if (index < 0 || index >= characterList.size())
            throw new Exception("Invalid Index. Try again.");
        return characterList.get(index);
    }

    public void addCharacter(BookCharacter newCharacter) {
        characterList.add(newCharacter);
    }

    public void removeCharacter(int index) throws Exception {
        if (index < 0 || index >= characterList.size())
            throw new Exception("Invalid Index. Try again.");
        characterList.remove(index);
    }

    /**
     * No bounds check here: an out-of-range index surfaces as ArrayList's
     * IndexOutOfBoundsException, not the checked Exception used elsewhere.
     */
    public BookLocation getLocation(int index) {
        return locationList.get(index);
    }

    public void addLocation(BookLocation newLocation) {
        locationList.add(newLocation);
    }

    public void removeLocation(int index) throws Exception {
        if (index < 0 || index >= locationList.size())
            throw new Exception("Invalid Index. Try again.");
        locationList.remove(index);
    }

    public BookItem getItem(int index) {
        return itemList.get(index);
    }

    public void addItem(BookItem newItem) {
        itemList.add(newItem);
    }

    public void removeItem(int index) throws Exception {
        if (index < 0 || index >= itemList.size())
            throw new Exception("Invalid Index. Try again.");
        itemList.remove(index);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) throws Exception {
        // trim() only guards the blank check; the stored name keeps any leading or trailing
        // spaces.
        if (fileName == null || fileName.trim().isEmpty())
            throw new Exception("File Name should not be blank");
        // Reject characters that are not allowed in file names, and dots
        Pattern pattern = Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)");
        // The pattern matches any one of : " \ / ? * . < >, so "draft.v2" fails on the dot while
        // "My Novel" passes. find() searches the whole string, not just its start.
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find())
            throw new Exception("File Name is not valid");
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) throws Exception {
        // Trims before testing, so "   " is rejected. A null name throws NullPointerException from
        // trim().
        if (projectName.trim().isEmpty())
            throw new Exception("Project Name should not be blank");
        this.projectName = projectName;
    }

    public void setAuthor(String author) throws Exception {
        // Tests isEmpty() without trimming, so only "" is rejected. "  " is stored, and null
        // throws NullPointerException.
        if (author.isEmpty())
            throw new Exception("Author's Name should not be blank");
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public ArrayList<BookIdea> getIdeas() {
        return ideas;
    }

    public void setIdeas(ArrayList<BookIdea> ideas) {
        this.ideas = ideas;
    }

    /**
     * Removing shifts later ideas down by one, so an index held from before the call now points at
     * the next idea.
     */
    public void removeIdea(int index) throws Exception {
        if (index < 0 || index >= ideas.size())
            throw new Exception("Invalid Index. Try again.");
        ideas.remove(index);
    }

    public BookIdea getIdea(int index) throws Exception {
        if (index < 0 || index >= ideas.size())
            throw new Exception("Invalid Index. Try again.");
        return ideas.get(index);
    }

    public void addIdea(BookIdea idea) {
        ideas.add(idea);
    }
}
