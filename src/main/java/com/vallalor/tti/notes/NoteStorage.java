/*
 * Maps each note id to a folder under AppUtilities.getNotesDir that holds audio and image
 * subfolders plus location.txt and content.txt, and turns those files into note objects. loadNotes
 * gathers them into a NoteCollection, the create methods build a single text or location note, and
 * the path helpers hand out file names inside the subfolders. Resolving a note folder or listing a
 * subfolder creates it when missing, so loading an unseen id leaves empty folders behind, while
 * absent text files read as null.
 */
package com.vallalor.tti.notes;

import android.content.Context;

import com.vallalor.tti.utils.AppUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class NoteStorage {
    /**
     * Subfolder names shared by the path helpers and loadNotes, so files written and files read
     * land in the same place.
     */
    static String imageDirName = "image";
    static String audioDirName = "audio";

    /**
     * Removes the note folder and everything in it; unlike the other helpers it builds the path
     * without creating any folder.
     */
    public static void deleteNoteFolder(int noteId, Context context) {
        File dir = AppUtilities.getNotesDir(context);
        String filePath = dir.getAbsolutePath() + File.separator + noteId;
        File folder = new File(filePath);
        AppUtilities.deleteRecursively(folder);
    }

    /**
     * Builds one AudioNote per file, each with mode 1 and a duration measured by its own
     * AudioRecorder, then reverses the order listFiles returned.
     */
    private static List<AudioNote> loadAudioRows(Context context, String folder) {
        List<AudioNote> audioPaths = new ArrayList<AudioNote>();
        File[] files = listFilesInDir(folder);
        AudioRecorder recorder = new AudioRecorder();
        for (File f : files) {
            AudioNote note = new AudioNote();
            note.filePath = f.getAbsolutePath();
            note.mode = 1;
            note.duration = recorder.getDurationSeconds(context, f.getAbsolutePath());
            audioPaths.add(note);
        }
        Collections.reverse(audioPaths);
        return audioPaths;
    }

    /**
     * Returns null when the file cannot be opened; otherwise every line gets the platform
     * separator appended, so lines a and b come back as a, separator, b, separator, and an empty
     * file as an empty string.
     */
    public static String readTextFile(String fileName) {
        File file = new File(fileName);
        Scanner scanner = null;
        try {
            scanner = new Scanner(file);
        } catch (FileNotFoundException fnf) {
            return null;
        }

        if (scanner == null) return null;

        StringBuilder stringBuilder = new StringBuilder((int) file.length());
        String lineSeparator = System.getProperty("line.separator");
        try {
            while (scanner.hasNextLine()) {
                stringBuilder.append(scanner.nextLine() + lineSeparator);
            }
            return stringBuilder.toString();
        } finally {
            scanner.close();
        }
    }

    /**
     * Creates the directory when missing, so a new note yields an empty array instead of null;
     * mkdir makes only the last level.
     */
    public static File[] listFilesInDir(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdir();
        }
        return directory.listFiles();
    }

    /**
     * Gives the path of a named image in the note's image folder, creating folders as needed but
     * not the file itself.
     */
    public static String imagePath(Context context, int noteId, String fileName) {
        File dir = getNoteDir(context, noteId);
        File imageDir = new File(dir.getAbsolutePath() + File.separator + imageDirName);
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        return imageDir.getAbsolutePath() + File.separator + fileName;
    }

    private static PhotoNoteState loadImagePaths(Context context, String folder) {
        List<String> paths = new ArrayList<String>();
        File[] files = listFilesInDir(folder);
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }

        PhotoNoteState state = new PhotoNoteState();
        Collections.reverse(paths);
        state.photoPaths = paths;

        return state;
    }

    /**
     * The name comes from System.currentTimeMillis, so two calls in the same millisecond return
     * the same .wav path.
     */
    public static String newAudioPath(Context context, int noteId) {
        File dir = getNoteDir(context, noteId);
        File audioDir = new File(dir.getAbsolutePath() + File.separator + audioDirName);
        if (!audioDir.exists()) {
            audioDir.mkdir();
        }
        return audioDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".wav";
    }

    public static String newImagePath(Context context, int noteId) {
        File dir = getNoteDir(context, noteId);
        File imageDir = new File(dir.getAbsolutePath() + File.separator + imageDirName);
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        return imageDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png";
    }

    public static NoteCollection loadNotes(Context context, int noteId) {
        NoteCollection collection = new NoteCollection();

        File noteDir = getNoteDir(context, noteId);

        if (noteDir == null) return collection;

        collection.audios = loadAudioRows(context, noteDir.getAbsolutePath() + File.separator + audioDirName);
        collection.photos = loadImagePaths(context, noteDir.getAbsolutePath() + File.separator + imageDirName);

        LocationNote locationNote = new LocationNote();
        locationNote.filePath = noteDir.getAbsolutePath() + File.separator + "location.txt";
        locationNote.text = NoteStorage.readTextFile(locationNote.filePath);
        collection.locations = locationNote;

        TextNote textNote = new TextNote();
        textNote.filePath = noteDir.getAbsolutePath() + File.separator + "content.txt";
        textNote.content = NoteStorage.readTextFile(textNote.filePath);
        collection.notes = textNote;

        return collection;
    }

    /**
     * Points a TextNote at content.txt and loads any saved text; the file is not created, so
     * content stays null for a new note.
     */
    public static TextNote createTextNote(Context context, int noteId) {
        TextNote note = new TextNote();
        File noteDir = getNoteDir(context, noteId);
        note.filePath = noteDir.getAbsolutePath() + File.separator + "content.txt";
        note.content = NoteStorage.readTextFile(note.filePath);
        return note;
    }

    public static LocationNote createLocationNote(Context context, int noteId) {
        LocationNote locNote = new LocationNote();
        File noteDir = getNoteDir(context, noteId);
        locNote.filePath = noteDir.getAbsolutePath() + File.separator + "location.txt";
        locNote.text = NoteStorage.readTextFile(locNote.filePath);
        return locNote;
    }

    /**
     * Resolves notes-dir/noteId and creates it if missing; mkdir makes only this last level, so
     * the notes directory must already exist.
     */
    private static File getNoteDir(Context context, int noteId) {
        File dir = AppUtilities.getNotesDir(context);
        File noteDir = new File(dir.getAbsolutePath() + File.separator + noteId);
        if (!noteDir.exists()) {
            noteDir.mkdir();
        }
        return noteDir;
    }

}
