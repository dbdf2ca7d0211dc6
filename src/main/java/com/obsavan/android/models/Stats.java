/*
 * Plain holder of counts for the statistics screen: a caller fills it through the setters and the
 * screen reads the getters back. Every field starts at 0, so anything the caller leaves unset
 * reads as zero. The one derived value, the total of notes, is summed on each call rather than
 * stored, so it always matches the three state counts as they are now.
 */
package com.obsavan.android.models;

/**
 * Counts shown on the statistics screen: notes by state, reminders, notebooks, tags,
 * attachments by kind, notes with a location, and words and characters (total, largest note,
 * average). Each note is active, archived or trashed, so the total is their sum.
 */
public class Stats {

  /**
   * The three state counts that the total adds up; changing any of them changes the total at once,
   * since no total is cached.
   */
  private int notesActive;
  private int notesArchived;
  private int notesTrashed;
  /**
   * Independent counts; nothing here checks that future reminders do not exceed all reminders.
   */
  private int reminders;
  private int remindersFutures;
  private int notesChecklist;
  private int notesMasked;
  private int categories;
  private int tags;
  /**
   * The overall attachment count and the per-kind counts below are set separately; this class does
   * not make the kinds add up to it.
   */
  private int attachments;
  private int images;
  private int videos;
  private int audioRecordings;
  private int sketches;
  private int files;
  private int location;
  private int words;
  private int wordsMax;
  /**
   * Averages are stored as int, so the caller must round them: 100 words over 3 notes can only be
   * held as 33 or 34, not 33.3.
   */
  private int wordsAvg;
  private int chars;
  private int charsMax;
  private int charsAvg;
  /**
   * A long because a byte total passes the int limit once attachments exceed about 2 GB.
   */
  private long sizeOfFile;

  /**
   * Sums on each call, e.g. 10 active, 3 archived and 2 trashed notes give 15.
   */
  public int getNotesTotalNumber() {
    return notesActive + notesArchived + notesTrashed;
  }

  public int getNotesActive() {
    return notesActive;
  }

  public void setNotesActive(int notesActive) {
    this.notesActive = notesActive;
  }

  public int getNotesArchived() {
    return notesArchived;
  }

  public void setNotesArchived(int notesArchived) {
    this.notesArchived = notesArchived;
  }

  public int getNotesTrashed() {
    return notesTrashed;
  }

  public void setNotesTrashed(int notesTrashed) {
    this.notesTrashed = notesTrashed;
  }

  public int getReminders() {
    return reminders;
  }

  public void setReminders(int reminders) {
    this.reminders = reminders;
  }

  public int getRemindersFutures() {
    return remindersFutures;
  }

  public void setRemindersFutures(int remindersFutures) {
    this.remindersFutures = remindersFutures;
  }

  public int getNotesChecklist() {
    return notesChecklist;
  }

  public void setNotesChecklist(int notesChecklist) {
    this.notesChecklist = notesChecklist;
  }

  public int getNotesMasked() {
    return notesMasked;
  }

  public void setNotesMasked(int notesMasked) {
    this.notesMasked = notesMasked;
  }

  public int getCategories() {
    return categories;
  }

  public void setCategories(int categories) {
    this.categories = categories;
  }

  public int getTags() {
    return tags;
  }

  public void setTags(int tags) {
    this.tags = tags;
  }

  public int getAttachments() {
    return attachments;
  }

  public void setAttachments(int attachments) {
    this.attachments = attachments;
  }

  public int getImages() {
    return images;
  }

  public void setImages(int images) {
    this.images = images;
  }

  public int getVideos() {
    return videos;
  }

  public void setVideos(int videos) {
    this.videos = videos;
  }

  public int getAudioRecordings() {
    return audioRecordings;
  }

  public void setAudioRecordings(int audioRecordings) {
    this.audioRecordings = audioRecordings;
  }

  public int getSketches() {
    return sketches;
  }

  public void setSketches(int sketches) {
    this.sketches = sketches;
  }

  public int getFiles() {
    return files;
  }

  public void setFiles(int files) {
    this.files = files;
  }

  public int getLocation() {
    return location;
  }

  public void setLocation(int location) {
    this.location = location;
  }

  public int getWords() {
    return words;
  }

  public void setWords(int words) {
    this.words = words;
  }

  public int getWordsMax() {
    return wordsMax;
  }

  public void setWordsMax(int wordsMax) {
    this.wordsMax = wordsMax;
  }

  public int getWordsAvg() {
    return wordsAvg;
  }

  public void setWordsAvg(int wordsAvg) {
    this.wordsAvg = wordsAvg;
  }

  public int getChars() {
    return chars;
  }

  public void setChars(int chars) {
    this.chars = chars;
  }

  public int getCharsMax() {
    return charsMax;
  }

  public void setCharsMax(int charsMax) {
    this.charsMax = charsMax;
  }

  public int getCharsAvg() {
    return charsAvg;
  }

  public void setCharsAvg(int charsAvg) {
    this.charsAvg = charsAvg;
  }

  /**
   * Total size in bytes of all attachments.
   */
  public void setSizeOfFile(long sizeOfFile) {
    this.sizeOfFile = sizeOfFile;
  }
}
