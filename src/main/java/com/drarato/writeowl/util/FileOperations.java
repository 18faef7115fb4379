/*
 * Saves and loads writing projects as Java-serialized ProjectMetaData in .hoo files, lists
 * candidate project files from a local folder or a Dropbox folder, and exports parts of a project
 * as plain-text reports. Reading from a file or from a byte array goes through a filtered
 * ObjectInputStream that refuses classes outside the app package, java.lang and java.util. The two
 * listings are static lists filled by the initializeList overloads and handed out by getList and
 * getDropboxList, so a caller must run initializeList before reading a list. Each export writes to
 * root/fileName.txt and throws when the chosen section is empty.
 */
package com.drarato.writeowl.util;

import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FileSharingInfo;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.FolderSharingInfo;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.BookCharacter;
import com.drarato.writeowl.projectData.BookIdea;
import com.drarato.writeowl.projectData.BookItem;
import com.drarato.writeowl.projectData.BookLocation;
import com.drarato.writeowl.projectData.BookScene;
import com.drarato.writeowl.projectData.ProjectMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileOperations {
	private static ArrayList<File> listOfFiles;
	private static ArrayList<Metadata> listOfDropboxFiles;

	/**
	 * Because both lists are static, constructing any instance replaces the lists that earlier
	 * instances handed out through getList and getDropboxList.
	 */
	public FileOperations() {
		listOfFiles = new ArrayList<File>();
		listOfDropboxFiles = new ArrayList<Metadata>();
	}

	/**
	 * Returns true only when the object was fully written. A failed folder creation, an illegal
	 * name or any IOException gives false, and the exception is printed, not thrown. mkdir creates
	 * only the last path segment, so the parent of directory must already exist.
	 */
	public boolean write(String directory, String fname, ProjectMetaData mData) {
		boolean written = false;
		File folder = new File(directory);
		boolean success = true;
		if (!folder.exists()) {
			success = folder.mkdir();
		}
		if (success) {
			File file;
			FileOutputStream fout;
			ObjectOutputStream oos;

			try {
				// Rejects colon, double quote, backslash, slash, question mark, asterisk, dot,
				// less-than and greater-than. For example "Draft.2" fails on the dot, while "Draft
				// 2" is saved as "Draft 2.hoo".
				Pattern illegal = Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)");
				Matcher containsIllegal = illegal.matcher(fname);
				if (containsIllegal.find()) {
					throw new IOException(fname + "\n" + "The file name is not valid.");
				}
				file = new File(directory, fname + ".hoo");
				fout = new FileOutputStream(file);
				// The inner finally closes the file stream even when writeObject fails, and the
				// IOException still reaches the outer catch.
				try {
					oos = new ObjectOutputStream(fout);
					oos.writeObject(mData);
					oos.close();
				} finally {
					fout.close();
				}
				written = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return written;
	}

	/**
	 * The suffix check looks only at the string; callers pass a full path. A class rejected by the
	 * filter raises InvalidClassException, which is an IOException, so it surfaces as "File could
	 * not be read." rather than "File is corrupted."
	 */
	public static ProjectMetaData read(String fname) throws Exception {
		if (!fname.endsWith(".hoo")) {
			throw new Exception("File does not end with \".hoo\" extension");
		}

		try (FileInputStream fin = new FileInputStream(fname)) {
			ObjectInputStream ois = projectInputStream(fin);
			ProjectMetaData pmd = (ProjectMetaData) ois.readObject();
			ois.close();
			// Each null list is replaced with an empty one so the export methods and other callers
			// can iterate without null checks.
			if (pmd.getIdeas() == null) {
				pmd.setIdeas(new ArrayList<BookIdea>());
			}
			if (pmd.getItemList() == null) {
				pmd.setItemList(new ArrayList<BookItem>());
			}
			if (pmd.getCharacterList() == null) {
				pmd.setCharacterList(new ArrayList<BookCharacter>());
			}
			if (pmd.getChapterList() == null) {
				pmd.setChapterList(new ArrayList<BookChapter>());
			}
			if (pmd.getLocationList() == null) {
				pmd.setLocationList(new ArrayList<BookLocation>());
			}
			return pmd;
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("File could not be read.");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new Exception("File is corrupted.");
		}
	}

	/**
	 * Rebuilds the local listing from scratch. Only the direct children of parentDir are examined;
	 * subfolders are added as entries but not descended into.
	 */
	public void initializeList(File parentDir) {

		listOfFiles.clear();
		getListFiles(parentDir);
	}

	public ArrayList<File> getList() {
		return listOfFiles;
	}

	public ArrayList<Metadata> getDropboxList() {
		return listOfDropboxFiles;
	}

	private void getListFiles(File parentDir) {
		// listFiles and list are called separately and paired by index, so names[i] is taken to
		// describe files[i]. A null from either call (not a directory, or an I/O error) leaves the
		// list empty.
		File[] files = parentDir.listFiles();
		String [] names = parentDir.list();
		if(files != null && names != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Hidden entries and anything the app cannot both read and write are skipped.
				// Directories are kept so the user can browse into them.
				if (!names[i].startsWith(".") && file.canRead() && file.canWrite()) {
					if (file.isDirectory()
							|| file.getName().endsWith(".hoo")
							|| file.getName().endsWith(".txt")) {
						listOfFiles.add(file);
					}
				}
			}
		}
	}
	/**
	 * Produces the byte form that bytes2Object reverses; it is used to pass a project through an
	 * Android Bundle.
	 */
	public byte[] object2Bytes (ProjectMetaData pmd) throws IOException {
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 ObjectOutputStream oos = new ObjectOutputStream(baos);
		 oos.writeObject(pmd);
		 oos.close();
		 return baos.toByteArray();
	}
	/**
	 * Deserializes with the same class filter as read but returns a plain Object without null-list
	 * normalization, so callers cast the result.
	 */
	public static Object bytes2Object (byte[] raw) throws IOException, ClassNotFoundException {
		 ByteArrayInputStream bais = new ByteArrayInputStream(raw);
		 ObjectInputStream ois = projectInputStream(bais);
		 return ois.readObject(); 
	}

	/**
	 * resolveClass runs for every class descriptor in the stream, including the types of nested
	 * fields. Any object graph holding an unlisted class therefore fails before that class is
	 * loaded.
	 */
	private static ObjectInputStream projectInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isProjectClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in project data");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Array descriptors are unwrapped first. "[[I" becomes "I", a one-letter primitive code, and
	 * passes. "[Ljava.lang.String;" becomes "java.lang.String" and is checked by prefix like a
	 * plain class name.
	 */
	private static boolean isProjectClass(String name) {
		String n = name;
		boolean isArray = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		return n.startsWith("com.drarato.writeowl.")
				|| n.startsWith("java.lang.")
				|| n.startsWith("java.util.");
	}
	/**
	 * Applies the same character rule as write and only then attempts the rename, so an illegal
	 * name returns false without touching the file. The new file always gets the .hoo suffix
	 * inside rootFile.
	 */
	public boolean renameFile(File fileSelected, String rootFile, String fname) {
		Pattern illegal = Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)");
		Matcher containsIllegal = illegal.matcher(fname);
		return (!containsIllegal.find())
				&& (fileSelected.renameTo(new File(rootFile, fname + ".hoo")));
	}

	/**
	 * Writes the full manuscript: the uppercased project name and the author, then each chapter
	 * title uppercased followed by the contents of its scenes. Scenes are separated by a line
	 * holding "#", with none after the last one, so scenes A and B give "\nA\n#\nB".
	 */
	public void exportAsTxt(String root, String fileName, ProjectMetaData pmd) throws Exception {
		File rootFile = new File(root);
		File txtFile = new File(rootFile, fileName + ".txt");
		FileWriter writer = new FileWriter(txtFile);
		
		//Adding author name and book title
		writer.write(pmd.getProjectName().toUpperCase() + "\n" + "by " + pmd.getAuthor());
		
		ArrayList<BookChapter> chapterList = pmd.getChapterList();
		if(!chapterList.isEmpty()) {
			for(int i = 0; i < chapterList.size(); i++) {
				BookChapter tempChapter = chapterList.get(i);
				writer.append("\n\n" + tempChapter.getTitle().toUpperCase() + "\n");
				ArrayList<BookScene> sceneList = tempChapter.getSceneList();
				for(int j = 0; j < sceneList.size(); j++) {
					BookScene tempScene = sceneList.get(j);
					writer.append("\n" + tempScene.getContent());
					if(j != sceneList.size() - 1){
						writer.append("\n#");
					}
				}
			} 
		} else {
			// FileWriter has already created or truncated the target file, so a project with no
			// chapters leaves an empty .txt behind when this exception is thrown.
			writer.close();
			throw new Exception("No chapters found.");
		}
		writer.flush();
		writer.close();
	}

	/**
	 * Lists a Dropbox folder page by page, following the cursor with listFolderContinue while
	 * getHasMore is true, so folders too large for one response are still fully collected.
	 */
	public void initializeList(DbxClientV2 api, String rootDir) throws DbxException, NullPointerException {
		boolean isReadOnly;
		ListFolderResult localResults = api.files().listFolder(rootDir);
		listOfDropboxFiles.clear();

		while (true) {
			for (Metadata file : localResults.getEntries()) {
				String name = file.getName();
				Log.d("DbxClass", file.getClass().toString());
				Log.d("DbxFileName", file.getName());
				boolean isFolder = file instanceof FolderMetadata;
				// Reset for each entry. Missing sharing info means the entry is not shared and is
				// treated as writable.
				isReadOnly = false;
				Log.d("isFolder", Boolean.toString(isFolder));
				Log.d("isFile", Boolean.toString(file instanceof FileMetadata));
				if (file instanceof FileMetadata) {
					FileMetadata fileMd = (FileMetadata) file;
					FileSharingInfo info = fileMd.getSharingInfo();
					if (info != null) {
						isReadOnly = info.getReadOnly();
					}
				} else if (isFolder) {
					FolderMetadata folderMd = (FolderMetadata) file;
					FolderSharingInfo folderInfo = folderMd.getSharingInfo();
					if (folderInfo != null) {
						isReadOnly = folderInfo.getReadOnly();
					}
				}
				// Same filter as the local listing, with the read-only sharing flag taking the
				// place of the permission check. Entries that are neither file nor folder metadata
				// pass on their name alone.
				if (!name.startsWith(".") && !isReadOnly && (isFolder || name.endsWith(".hoo") || name.endsWith(".txt"))) {
					listOfDropboxFiles.add(file);
				}
			}
			if (localResults.getHasMore()) {
				localResults = api.files().listFolderContinue(localResults.getCursor());
			} else {
				break;
			}
		}
	}

	/**
	 * Writes one block per character: full and short names, primary or secondary role, and seven
	 * text fields. The separator line goes between characters, not after the last.
	 */
	public void exportCharacters(String root, String fileName, ProjectMetaData pmd) throws Exception {
		File rootFile = new File(root);
		File txtFile = new File(rootFile, fileName + ".txt");
		FileWriter writer = new FileWriter(txtFile);
		
		writer.write(pmd.getProjectName().toUpperCase() + " - CHARACTER LIST");
		
		ArrayList<BookCharacter> characterList = pmd.getCharacterList();
		if (!characterList.isEmpty()) {
			for (int i = 0; i < characterList.size(); i++) {
				BookCharacter tempCharacter = characterList.get(i);
				writer.append("\n\n" + tempCharacter.getFullName() + ", AKA: " + tempCharacter.getShortName() +"\nIs a ");
				if(!tempCharacter.isMajorCharacter()){
					writer.append("secondary character.\n\n");
				} else{
					writer.append("primary character.\n\n");
				}
				writer.append("Biography: " + tempCharacter.getBiography() + "\n\n");
				writer.append("Physical Description: " + tempCharacter.getPhysicalDescription() + "\n\n");
				writer.append("Costume Description: " + tempCharacter.getCostume() + "\n\n");
				writer.append("Personality: " + tempCharacter.getPersonality() + "\n\n");
				writer.append("Dialect: " + tempCharacter.getDialect() + "\n\n");
				writer.append("Internal Goal: " + tempCharacter.getInternalGoal() + "\n\n");
				writer.append("External Goal: " + tempCharacter.getExternalGoal());
				if(i != characterList.size() - 1){
					writer.append("\n====================================");
				}
			}
		} else {
			writer.close();
			throw new Exception("No characters found.");
		}
		writer.flush();
		writer.close();
	}

	/**
	 * For each chapter writes the uppercased title, timeline, ideas and the titles of its scenes.
	 * The separator is written after the last scene of each chapter, so a chapter with no scenes
	 * gets none.
	 */
	public void exportChapters(String root, String fileName, ProjectMetaData pmd) throws Exception {
		File rootFile = new File(root);
		File txtFile = new File(rootFile, fileName + ".txt");
		FileWriter writer = new FileWriter(txtFile);
		
		writer.write(pmd.getProjectName().toUpperCase() + " - CHAPTER LIST");
		
		ArrayList<BookChapter> chapterList = pmd.getChapterList();
		if(!chapterList.isEmpty()) {
			for(int i = 0; i < chapterList.size(); i++) {
				BookChapter tempChapter = chapterList.get(i);
				writer.append("\n\n" + tempChapter.getTitle().toUpperCase() + "\n\n");
				writer.append("Timeline: " + tempChapter.getTimeline() + "\n\n");
				writer.append("Ideas: " + tempChapter.getIdeas() + "\n\n");
				writer.append("Scene List:\n");
				ArrayList<BookScene> sceneList = tempChapter.getSceneList();
				for(int j = 0; j < sceneList.size(); j++){
					BookScene tempScene = sceneList.get(j);
					writer.append("\n" + tempScene.getTitle());
					if(j == sceneList.size() - 1){
						writer.append("\n============================");
					}
				}
			} 
		} else {
			writer.close();
			throw new Exception("No chapters found.");
		}
		writer.flush();
		writer.close();
	}

	/**
	 * Uses the same layout rule as the character export: five fields per location, with separators
	 * between entries only.
	 */
	public void exportLocations(String root, String fileName, ProjectMetaData pmd) throws Exception {
		File rootFile = new File(root);
		File txtFile = new File(rootFile, fileName + ".txt");
		FileWriter writer = new FileWriter(txtFile);
		
		writer.write(pmd.getProjectName().toUpperCase() + " - LOCATION LIST");
		
		ArrayList<BookLocation> locationList = pmd.getLocationList();
		if(!locationList.isEmpty()) {
			for(int i = 0; i < locationList.size(); i++) {
				BookLocation tempLocation = locationList.get(i);
				writer.append("\n\n" + tempLocation.getNameOfLocation() + "\n\n");
				writer.append("Locale: " + tempLocation.getLocale() + "\n\n");
				writer.append("Timeline: " + tempLocation.getTimeline() + "\n\n");
				writer.append("Characteristics: " + tempLocation.getCharacteristics() + "\n\n");
				writer.append("Climate: " + tempLocation.getClimate());
				if(i != locationList.size() - 1){
					writer.append("\n============================");
				}
			} 
		} else {
			writer.close();
			throw new Exception("No locations found.");
		}
		writer.flush();
		writer.close();
	}

	public void exportItems(String root, String fileName, ProjectMetaData pmd) throws Exception {
		File rootFile = new File(root);
		File txtFile = new File(rootFile, fileName + ".txt");
		FileWriter writer = new FileWriter(txtFile);
		
		writer.write(pmd.getProjectName().toUpperCase() + " - ITEM LIST");
		
		ArrayList<BookItem> itemList = pmd.getItemList();
		if(!itemList.isEmpty()) {
			for(int i = 0; i < itemList.size(); i++) {
				BookItem tempItem = itemList.get(i);
				writer.append("\n\n" + tempItem.getName() + "\nIs a ");
				if(tempItem.isMajorItem()){
					writer.append("primary item.\n\n");
				} else{
					writer.append("secondary item.\n\n");
				}
				writer.append("Description: " + tempItem.getDescription());
				if(i != itemList.size() - 1){
					writer.append("\n============================");
				}
			} 
		} else {
			writer.close();
			throw new Exception("No items found.");
		}
		writer.flush();
		writer.close();
	}

	public void exportIdeas(String root, String fileName, ProjectMetaData pmd) throws Exception {
		File rootFile = new File(root);
		File txtFile = new File(rootFile, fileName + ".txt");
		FileWriter writer = new FileWriter(txtFile);
		
		writer.write(pmd.getProjectName().toUpperCase() + " - IDEA LIST");
		
		ArrayList<BookIdea> ideaList = pmd.getIdeas();
		if(!ideaList.isEmpty()) {
			for(int i = 0; i < ideaList.size(); i++) {
				BookIdea tempItem = ideaList.get(i);
				writer.append("\n\n" + tempItem.getTitle() + "\n");
				// Idea text is optional. A null is skipped because Writer.append would otherwise
				// write the word "null".
				if(tempItem.getIdea() != null) {
					writer.append(tempItem.getIdea());
				}
				if(i != ideaList.size() - 1){
					writer.append("\n============================");
				}
			} 
		} else {
			writer.close();
			throw new Exception("No ideas found.");
		}
		writer.flush();
		writer.close();
	}

}
