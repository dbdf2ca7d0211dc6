package com.obsavan.android.db;
import android.net.Uri;
import android.util.Pair;

import com.couchbase.lite.Array;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.MutableDocument;
import com.obsavan.android.cache.DataCache;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.EventType;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Stats;
import com.obsavan.android.models.Tag;
import com.obsavan.android.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class DbHelper {

    private static final DataCache<Category> categoryCache = new DataCache<>();
    private static final DataCache<Attachment> attachmentCache = new DataCache<>();


    private Category buildCategoryFromDocument(Document doc) {
        Category c = new Category();

        String type = doc.getString("type");
        // Any document whose type is not "category" gives null, so an id that points at a tag or
        // note never becomes a Category.
        if (!"category".equals(type)) {
            return null;
        }

        c.setName(doc.getString("name"));
        c.setLocked(doc.getBoolean("locked"));
        c.setParentId(doc.getString("parent_id"));
        c.setColor(doc.getString("color"));
        c.setDescription(doc.getString("description"));

        String img = doc.getString("category_pic");
        if(img != null){
            c.setCategoryImage(getAttachment(img));
        }

        c.setId(doc.getId());

        return c;
    }

    private EventType buildEventType(Document doc){

        EventType eventType = new EventType();

        eventType.setTitle(doc.getString("title"));
        eventType.setId(doc.getId());

        eventType.setColor(doc.getString("event_type_color"));
        eventType.setCreation(doc.getLong("event_type_creation"));
        eventType.setModification(doc.getLong("event_type_modification"));

        return eventType;
    }

    /**
     * This variant sets no id, because an embedded dictionary has none of its own.
     */
    private EventType buildEventType(Dictionary doc){

        EventType eventType = new EventType();

        eventType.setTitle(doc.getString("title"));
        eventType.setColor(doc.getString("event_type_color"));

        eventType.setCreation(doc.getLong("event_type_creation"));
        eventType.setModification(doc.getLong("event_type_modification"));

        return eventType;
    }

    /**
     * The opt* getters return defaults instead of throwing on missing keys. Absent timestamps
     * become 0, and the result has no id.
     */
    public EventType buildEventTypeFromJSON(JSONObject doc){

        EventType eventType = new EventType();

        eventType.setTitle(doc.optString("title"));

        eventType.setColor(doc.optString("event_type_color"));

        eventType.setCreation(doc.optLong("event_type_creation"));
        eventType.setModification(doc.optLong("event_type_modification"));

        return eventType;
    }

    /**
     * A nested dictionary carries no document id, so the caller supplies it. Unlike the Document
     * variant, this one does not check the type field.
     */
    private Category buildCategoryFromDict(Dictionary doc, String id) {
        Category c = new Category();

        c.setName(doc.getString("name"));
        c.setLocked(doc.getBoolean("locked"));
        c.setParentId(doc.getString("parent_id"));
        c.setColor(doc.getString("color"));
        c.setDescription(doc.getString("description"));
        c.setId(id);

        String img = doc.getString("category_pic");
        if(img != null){
            c.setCategoryImage(getAttachment(img));
            // The stale image id is then dropped from the category.
            if(c.getCategoryImage() == null){    //image missing on document but id contained on category doc
                removeCategoryImage(c);
            }

        }

        return c;
    }

    public Category getCategory(String id) {
        if(id == null){
            return null;
        }

        // On a cache miss the loader reads the document. It yields null when the database is
        // unavailable, the id is unknown, or the document is not of type "category".
        return categoryCache.get(id, uuid -> {
            Document doc = getDatabase() == null ? null : getDatabase().getDocument(uuid);
            if(doc == null){ return null; }

            return buildCategoryFromDocument(doc);
        });

    }

    public Tag getTag(String id) {
        if(id == null){
            return null;
        }

        // Unlike categories, tags are read from the database on every call. buildTagFromDoc
        // returns null for documents whose type is not "tag".
        Document doc = getDatabase() == null ? null : getDatabase().getDocument(id);
        if(doc == null){ return null; }

        return buildTagFromDoc(doc);
    }

    public EventType getEventType(String id){
        if(id == null){
            return null;
        }

        Document doc = getDatabase() == null ? null : getDatabase().getDocument(id);
        if(doc == null){ return null; }

        return buildEventType(doc);
    }

    public Group getGroup(String groupId) {

        if(groupId == null){
            return null;
        }

        Document doc = getDatabase() == null ? null : getDatabase().getDocument(groupId);
        if(doc == null){ return null; }

        Group group = new Group();

        group.setName(doc.getString("name"));

        group.setColor(doc.getString("color"));
        group.setDescription(doc.getString("description"));
        group.setOwner(doc.getString("owner"));

        // Each member entry is cast to String, so a non-string entry throws ClassCastException.
        Array array1 = doc.getArray("members");

        ArrayList<String> list1 = new ArrayList<>();

        for (Object str: array1) {
            list1.add((String) str);
        }

        group.setMembers(list1);

        Array array2 = doc.getArray("pending_members");

        ArrayList<String> list2 = new ArrayList<>();

        for (Object str: array2) {
            list2.add((String) str);
        }

        group.setPendingMembers(list2);

        group.setId(doc.getId());

        return group;
    }

    public Map<String, Pair<Integer, Integer>> getCategorizedCount(List<String> allCategoriesIds, boolean includeArchived) {
        return getNotesCountByCategory(allCategoriesIds, includeArchived);
    }

    public Map<String, Integer> getGroupCount(List<String> groups) {
        return getNotesCountByGroup(groups);
    }

    public Stats getStats() {

        Stats stats = new Stats();

        stats.setCategories(getCategories().size());

        List<Note> allNotes = getAllNotes(Boolean.FALSE);

        int notesActive = 0;
        int notesTrashed = 0;
        int notesArchived = 0;
        int notesMasked = 0;
        int notesChecklist = 0;
        int tags = 0;
        int location = 0;
        int remindersFuture = 0;
        int reminders = 0;
        int words = 0;
        int wordsMax = 0;
        int characters = 0;
        int charactersMax = 0;

        for (Note note : allNotes) {

            // Each note lands in exactly one of trashed, archived or active. Trashed is checked
            // first, so a note that is both trashed and archived counts only as trashed.
            if (note.isTrashed()) {
                notesTrashed++;
            } else if (note.isArchived()) {
                notesArchived++;
            } else {
                notesActive++;
            }

            // An alarm of 0 or less means no reminder. The current time is read again for each
            // note, and an alarm at or before it counts as a past reminder.
            if (note.getAlarm() > 0) {
                if (note.getAlarm() > Calendar.getInstance().getTimeInMillis()) {
                    remindersFuture++;
                } else {
                    reminders++;
                }
            }

            if (note.isChecklist()) {
                notesChecklist++;
            }

            if (note.isLocked()) {
                notesMasked++;
            }

            tags += note.getTags().size();

            // Location is judged by longitude alone, so a note with a latitude but zero longitude
            // is not counted.
            if (note.getLongitude() != 0) {
                location++;
            }

            int count = getWords(note);
            int chars = getChars(note);

            if (count > wordsMax) {
                wordsMax = count;
            }

            if (chars > charactersMax) {
                charactersMax = chars;
            }

            words += count;
            characters += chars;
        }

        stats.setNotesActive(notesActive);
        stats.setNotesArchived(notesArchived);
        stats.setNotesTrashed(notesTrashed);

        stats.setReminders(reminders);
        stats.setRemindersFutures(remindersFuture);

        stats.setNotesChecklist(notesChecklist);

        stats.setNotesMasked(notesMasked);

        stats.setTags(tags);
        stats.setLocation(location);

        // With no notes the divisor falls back to 1, so both averages come out as 0 instead of
        // dividing by zero. Integer division truncates: 25 words over 4 notes gives an average of
        // 6.
        int count = allNotes.size() != 0 ? allNotes.size() : 1;

        int average = words / count;
        int avgChar = characters / count;

        stats.setWords(words);
        stats.setWordsMax(wordsMax);
        stats.setWordsAvg(average);
        stats.setChars(characters);
        stats.setCharsMax(charactersMax);
        stats.setCharsAvg(avgChar);

        List<Attachment> list = getAllAttachments();

        long attachSize = 0;
        int images = 0;
        int videos = 0;
        int audioRec = 0;
        int sketches = 0;
        int files = 0;

        for (Attachment attachment : list) {

            // Attachments are bucketed by exact MIME string and the first match wins. PNG counts
            // as a sketch, and anything else, including a null MIME type, counts as a file.
            if("image/jpeg".equals(attachment.getMime_type())){
                images++;
            }else if("video/mp4".equals(attachment.getMime_type())){
                videos++;
            }else if("audio/amr".equals(attachment.getMime_type())){
                audioRec++;
            }else if("image/png".equals(attachment.getMime_type())){
                sketches++;
            }else{
                files++;
            }

            // A positive original size wins over the stored size. For example, original 0 and size
            // 2048 adds 2048, while original 5000 and size 2048 adds 5000.
            attachSize += (attachment.getOriginalSize() > 0 ? attachment.getOriginalSize() : attachment.getSize());
        }

        stats.setSizeOfFile(attachSize);
        stats.setAttachments(0);
        stats.setImages(images);
        stats.setVideos(videos);
        stats.setAudioRecordings(audioRec);
        stats.setSketches(sketches);
        stats.setFiles(files);

        return stats;
    }

    /**
     * If the database is unavailable or the note does not exist, nothing is written.
     */
    public void setReminderFired(String noteId, boolean reminderFired) {
        Document doc = getDatabase() == null ? null : getDatabase().getDocument(noteId);

        if(doc != null){

            MutableDocument mDoc = doc.toMutable();
            mDoc.setBoolean("reminder_fired", reminderFired);
            saveDocToDB(mDoc);
        }
    }

    /**
     * Attachment and tag lists start empty, so callers never get null lists from a JSON note. No
     * id is read from the JSON.
     */
    public Note buildNoteFromJSON(JSONObject jobj) {

        Note note = new Note();
        List<Attachment> list = new ArrayList<>();
        List<String> list2 = new ArrayList<>();
        note.setAttachmentsList(list);
        note.setTags(list2);

        note.setTitle(jobj.optString("title"));

        note.set_deleted(jobj.optString("_deleted"));

        note.set_rev(jobj.optString("_rev"));

        note.setAddress(jobj.optString("address"));

        note.setArchived(jobj.optBoolean("archived"));

        note.setPinToTop(jobj.optBoolean("key_pin_to_top"));

        note.setChecklist(jobj.optBoolean("checklist"));

        note.setContent(jobj.optString("content"));

        note.setContentOldEditor(jobj.optString("content_old_editor"));

        note.setCreation(jobj.optLong("creation"));

        note.setLastModification(jobj.optLong("last_modification"));

        note.setTrashedOn(jobj.optLong("trashed_on"));

        // optDouble yields NaN, not 0, when the key is missing.
        note.setLatitude(jobj.optDouble("latitude"));

        note.setLinkPreviewImageUrl(jobj.optString("link_preview_image_url"));

        note.setLocked(jobj.optBoolean("locked"));

        note.setLongitude(jobj.optDouble("longitude"));

        note.setLocationReminderAddress(jobj.optString("location_reminder_address"));

        note.setLocationReminderLatitude(jobj.optDouble("location_reminder_latitude"));

        note.setLocationReminderLongitude(jobj.optDouble("location_reminder_longitude"));

        note.setLocationReminderRadius(jobj.optDouble("location_reminder_radius"));

        note.setLocationReminderFiredAt(jobj.optLong("location_reminder_fired_at"));

        note.setRecurrenceRule(jobj.optString("recurrence_rule"));

        note.setReminderFired(jobj.optBoolean("reminder_fired"));

        note.setTrashed(jobj.optBoolean("trashed"));

        note.setAlarm(jobj.optLong("alarm"));

        note.setSelectedBgColor(jobj.optInt("selected_bg_color"));

        note.setSelectedTextColor(jobj.optInt("selected_text_color"));

        note.setSelectedTextContentColor(jobj.optInt("selected_text_content_color"));

        return note;
    }

    public Category buildCategoryFromJSON(JSONObject doc){
        Category c = new Category();

        c.setName(doc.optString("name"));
        c.setLocked(doc.optBoolean("locked"));
        c.setParentId(doc.optString("parent_id"));
        c.setColor(doc.optString("color"));
        c.setDescription(doc.optString("description"));

        String img = doc.optString("category_pic");

        c.setCategoryImageId(img);

        if(img != null){
            c.setCategoryImage(getAttachment(img));
        }

        return c;
    }

    public Attachment buildAttachmentFromJSON(JSONObject doc) {

        Attachment attach = new Attachment();

        attach.setId(doc.optLong("attachment_id"));
        attach.setLength(doc.optLong("length"));
        attach.setMime_type(doc.optString("mime_type"));
        attach.setName(doc.optString("name"));
        attach.setEditorMedia(doc.optBoolean("is_editor_media"));
        attach.setEditorMediaId(doc.optString("editor_media_id"));

        attach.setCreation(doc.optLong("creation"));

        attach.setSynced(doc.optBoolean("sync"));
        attach.setBucketKey(doc.optString("bucket_key"));

        attach.setUriPath(doc.optString("uri"));

        attach.setSize(doc.optLong("size"));
        attach.setOriginalSize(doc.optLong("original_size"));

        return attach;
    }

    public Group buildGroupFromJSON(JSONObject doc){

        Group g = new Group();

        g.setName(doc.optString("name"));
        g.setColor(doc.optString("color"));
        g.setDescription(doc.optString("description"));
        g.setOwner(doc.optString("owner"));
        g.setMembers(new ArrayList<>());
        g.setPendingMembers(new ArrayList<>());

        return g;
    }

    public Tag buildTagFromJSON(JSONObject doc){

        Tag t = new Tag();

        t.setCount(doc.optLong("tag_count"));
        t.setText(doc.optString("tag_name"));
        t.setColor(doc.optString("color"));

        return t;
    }

    /**
     * The document id is kept as the db id, while the tag text comes from tag_name.
     */
    public Tag buildTagFromDoc(Document doc) {

        String type = doc.getString("type");

        if (!"tag".equals(type)) {
            return null;
        }

        Tag t = new Tag();

        t.setCount(doc.getLong("tag_count"));
        t.setText(doc.getString("tag_name"));
        t.setColor(doc.getString("color"));
        t.setDbId(doc.getId());

        return t;
    }

    /**
     * Every entry in mediaMap becomes a JPEG editor-media attachment. The map key is stored as its
     * editor media id, which keeps the link to its position in the content.
     */
    public void createNote(String title, String content, Map<Integer, String> mediaMap) {

        Note note = new Note();

        note.setTitle(title);
        note.setContent(content);

        List<Attachment> list = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : mediaMap.entrySet()) {

            Integer position = entry.getKey();
            String fileName = entry.getValue();

            File file = new File(fileName);

            Uri path = Uri.fromFile(file);

            Attachment attach = new Attachment(path, "image/jpeg");

            attach.setName("image.jpg");
            // File.length returns 0 if the file does not exist.
            attach.setSize(file.length());
            attach.setEditorMedia(true);
            // The id is the current time in milliseconds when the attachment is built.
            attach.setId(System.currentTimeMillis());
            attach.setEditorMediaId(String.valueOf(position));

            list.add(attach);
        }

        note.setAttachmentsList(list);

        createNote(note, true, false);
    }

    /**
     * Both caches are cleared and refilled from the database: attachments keyed by their db id,
     * categories by their id.
     */
    public void initializeCaches(){

        try{

            attachmentCache.clear();

            for(Attachment a : getAllAttachments()){
                attachmentCache.set(a.getDbId(), a);
            }

            categoryCache.clear();

            for(Category c : getCategories()){
                categoryCache.set(c.getId(), c);
            }

        }catch (Exception e){
            Utilities.handleException(e);
        }
    }
}
