package com.obsavan.android.db;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.couchbase.lite.Array;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.Where;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.commons.models.BaseTag;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class DbHelper {

    private final SharedPreferences prefs = ObsaVan.getSharedPreferences();

    /**
     * Builds an Attachment from its stored document. docId is kept as dbId, separate from the
     * numeric attachment_id.
     */
    public Attachment buildAttachmentFromDoc(Document rec, String docId) {

        Array channelsJsonArr = rec.getArray("channels");
        List<Object> channels = new ArrayList<>();
        if (channelsJsonArr != null) {
            // The unchecked cast assumes every channel is a string. A non-string entry would fail
            // with a ClassCastException inside the loop.
            List<String> channels1 = (List<String>) (List) channelsJsonArr.toList();
            for (String ch : channels1) {
                // Channels that start with "channel:group" are dropped, so the model keeps only
                // the document's other channels.
                if (!ch.startsWith("channel:group")) {
                    channels.add(ch);
                }
            }
        }

        Attachment attachment = new Attachment();
        attachment.setChannels(channels);
        attachment.setId(rec.getLong("attachment_id"));
        attachment.setLength(rec.getLong("length"));
        attachment.setMime_type(rec.getString("mime_type"));
        attachment.setName(rec.getString("name"));
        attachment.setEditorMedia(rec.getBoolean("is_editor_media"));
        attachment.setEditorMediaId(rec.getString("editor_media_id"));
        attachment.setCreation(rec.getLong("creation"));
        attachment.setSynced(rec.getBoolean("sync"));
        attachment.setBucketKey(rec.getString("bucket_key"));
        attachment.setUriPath(rec.getString("uri"));
        attachment.setSize(rec.getLong("size"));
        attachment.setOriginalSize(rec.getLong("original_size"));
        attachment.setNoteId(rec.getString("note_id"));
        attachment.setAttachedToType(rec.getString("attached_to_type"));
        attachment.setAttachedToId(rec.getString("attached_to_id"));
        attachment.setDbId(docId);

        return attachment;
    }

    public List<Note> getNotes(Where where, boolean isMinimizedContent, final String qryColumnName, final String qryColumnOrder) {
        return getNotes(where, isMinimizedContent, qryColumnName, qryColumnOrder, true);
    }

    public List<Note> getNotes(Where where, boolean isMinimizedContent, final String qryColumnName, final String qryColumnOrder, boolean fullLoad) {
        boolean showTagsInList = Utilities.isShowTagsInListEnabled();
        String order = qryColumnOrder;
        String column = qryColumnName;
        // If either the column or the order is null, both come from navigation and preferences,
        // and any order the caller passed is ignored.
        if (column == null || order == null) {

            // Navigation 2 always sorts by alarm. Navigation 4 prefers its own trashed sorting
            // column and falls back to the general one.
            if (Navigation.checkNavigation(2)) {
                column = "alarm";
            } else {
                column = prefs.getString("sorting_column", "creation");
                if (Navigation.getNavigation() == 4) {
                    column = prefs.getString("sorting_column_trashed", column);
                }
            }

            boolean isText = "title".equals(column) || "alarm".equals(column);
            // The stored default has spaces around it (" ASC "), so the comparison below trims it.
            // Title and alarm default to ascending; every other column defaults to descending.
            order = prefs.getString("sorting_order", isText ? " ASC " : " DESC ");
        }

        Query qry;
        // Any order other than ASC, compared case-insensitively after trimming, sorts descending.
        // Pinned notes always come first, whichever way the chosen column is sorted.
        if (order.trim().equalsIgnoreCase("ASC")) {
            qry = where.orderBy(Ordering.property("key_pin_to_top").descending(), Ordering.property(column).ascending());
        } else {
            qry = where.orderBy(Ordering.property("key_pin_to_top").descending(), Ordering.property(column).descending());
        }


        List<Note> notes = new ArrayList<>();
        Map<String, Category> categories = new HashMap<>();
        try {
            ResultSet rs = qry.execute();
            for (final Result result : rs) {


                // The query must select the whole note under the "obsavan-notes" name and
                // the document id as "id" (read further down); otherwise rec is null and the note
                // id is missing.
                final Dictionary rec = result.getDictionary("obsavan-notes");

                // Skip results flagged as removed
                boolean isRemoved = result.getBoolean("_removed");

                if (isRemoved)
                    continue;

                final Note note = new Note();

                boolean needsCategoryUpdate = false;
                if (fullLoad) {
                    // find all attachments of each note
                    List<Attachment> attachmentsList = new ArrayList<>();
                    List<BaseTag> tagsList = new ArrayList<>();

                    if (rec.getArray("attachments") != null) {

                        List<String> attachments = (List<String>) (List) rec.getArray("attachments").toList();
                        if (attachments != null) {
                            for (String s : attachments) {

                                if (s == null) {
                                    continue;
                                }
                                Attachment attachment = getAttachment(s);
                                if (attachment != null) {
                                    attachmentsList.add(attachment);

                                    // In minimized mode the loop stops after the first attachment
                                    // that is not editor media. Editor media found before it are
                                    // kept, so the list can hold several items.
                                    if (!attachment.isEditorMedia() && isMinimizedContent) {
                                        break;
                                    }
                                }

                            }
                        }

                    }

                    if (rec.getArray("tags") != null) {

                        List<String> tagIds = (List<String>) (List) rec.getArray("tags").toList();
                        List<String> tagIdsNonNull = new ArrayList<>();
                        if (tagIds != null) {
                            for (String s : tagIds) {
                                if (s == null) {
                                    continue;
                                }
                                tagIdsNonNull.add(s);
                            }

                            note.setTagIds(tagIdsNonNull);
                        }

                        // Each tag id costs one document read per note, with no caching. Tag ids
                        // whose document no longer exists are left out of tagsList but stay in
                        // tagIds.
                        if (showTagsInList && tagIds != null) {
                            for (String s : tagIds) {
                                if (s == null) {
                                    continue;
                                }

                                Document tagDoc = getDatabase() == null ? null : getDatabase().getDocument(s);
                                if (tagDoc != null) {
                                    Array channelsJsonArr1 = tagDoc.getArray("channels");
                                    List<Object> tagsChannels = new ArrayList<>();

                                    if (channelsJsonArr1 != null) {
                                        List<String> channels = (List<String>) (List) channelsJsonArr1.toList();
                                        for (String ch : channels) {
                                            if (!ch.startsWith("channel:group")) {
                                                tagsChannels.add(ch);
                                            }
                                        }
                                    }

                                    BaseTag tag = new Tag();
                                    tag.setChannels(tagsChannels);
                                    tag.setColor(tagDoc.getString("color"));
                                    tag.setCount(tagDoc.getLong("tag_count"));
                                    tag.setText(tagDoc.getString("tag_name"));
                                    tag.setDbId(s);

                                    tagsList.add(tag);
                                }

                            }
                        }
                    }

                    String categoryId = rec.getString("category_id");
                    if (categoryId != null) {
                        // This map caches categories for this call only. It also supplies the
                        // categories passed to the parent/child locking step after the loop.
                        Category category = categories.containsKey(categoryId) ? categories.get(categoryId) : null;
                        if (category == null) {
                            category = getCategory(categoryId);
                            if (category == null) {
                                // The category lookup is put off until the note is fully populated
                                // (see the end of this loop), so updateNoteCategory receives a
                                // complete note. A missing category is not cached, so each note
                                // with that id looks it up again.
                                needsCategoryUpdate = true;
                            } else {
                                categories.put(categoryId, category);
                                note.setCategory(category);
                            }
                        } else {
                            note.setCategory(category);
                        }
                    }
                    // skip notes of other users' groups that the current user has not joined

                    Group group = getGroup(rec.getString("group_id"));
                    if (group != null) {
                        if (isOtherUserGroupAndNotJoined(group)) {
                            continue;
                        }
                        note.setGroup(group);
                    }
                    note.setAttachmentsList(attachmentsList);
                    note.setTags(tagsList);
                }

                // A failure here is only logged. The note is still built and returned, and
                // non-string revision entries are ignored.
                try {
                    note.setLinkedNoteId(rec.getString("linked_note_id"));
                    Array versionArray = rec.getArray("version_nos");
                    List<String> revisions = new ArrayList<>();
                    if (versionArray != null) {
                        for (Object obj : versionArray.toList()) {
                            if (obj instanceof String)
                                revisions.add((String) obj);
                        }
                    }
                    note.setRevisions(revisions);
                } catch (Exception exception) {
                    Utilities.handleException(exception);
                }

                note.setTitle(rec.getString("title"));
                note.set_deleted(rec.getString("_deleted"));
                note.set_noteid(result.getString("id"));
                note.set_rev(rec.getString("_rev"));
                note.setAddress(rec.getString("address"));
                note.setArchived(rec.getBoolean("archived"));
                note.setPinToTop(rec.getBoolean("key_pin_to_top"));
                note.setChecklist(rec.getBoolean("checklist"));
                if (!isMinimizedContent)
                    note.setContent(rec.getString("content"));
                else {
                    // In minimized mode the content is shortened by TextHelper.limitContent.
                    note.setContent(TextHelper.limitContent(rec.getString("content")));
                }
                note.setContentOldEditor(rec.getString("content_old_editor"));
                note.setCreation(rec.getLong("creation"));
                note.setLastModification(rec.getLong("last_modification"));
                note.setLastAccessed(rec.getLong("last_accessed"));
                note.setTrashedOn(rec.getLong("trashed_on"));
                note.setLatitude(rec.getDouble("latitude"));
                note.setLinkPreviewImageUrl(rec.getString("link_preview_image_url"));
                note.setLocked(rec.getBoolean("locked"));
                note.setLongitude(rec.getDouble("longitude"));
                note.setLocationReminderAddress(rec.getString("location_reminder_address"));
                note.setLocationReminderLatitude(rec.getDouble("location_reminder_latitude"));
                note.setLocationReminderLongitude(rec.getDouble("location_reminder_longitude"));
                note.setLocationReminderRadius(rec.getDouble("location_reminder_radius"));
                note.setLocationReminderFiredAt(rec.getLong("location_reminder_fired_at"));
                note.setRecurrenceRule(rec.getString("recurrence_rule"));
                note.setReminderFired(rec.getBoolean("reminder_fired"));
                note.setTrashed(rec.getBoolean("trashed"));
                note.setAlarm(rec.getLong("alarm"));

                note.setSelectedBgColor(rec.getInt("selected_bg_color"));
                note.setSelectedTextColor(rec.getInt("selected_text_color"));
                note.setSelectedTextContentColor(rec.getInt("selected_text_content_color"));

                note.setMinimizedContent(isMinimizedContent);

                if (needsCategoryUpdate) {
                    updateNoteCategory(note, false);
                }

                notes.add(note);

            }

        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }

        try {
            if (fullLoad)
                Utilities.setLockedCategoriesBasedOnParent(Utilities.populateChildCategories(categories, true));
        } catch (Exception exception) {
            Utilities.handleException(exception);
        }

        return notes;


    }

    /**
     * Returns null for a null id, a missing database or a missing document.
     */
    public Event getEvent(String eventId) {

        if (eventId == null) {
            return null;
        }


        Document eventDoc = getDatabase() == null ? null : getDatabase().getDocument(eventId);

        Event event = null;
        if (eventDoc != null) {
            event = buildEvent(eventDoc.toMutable());
            event.setDbId(eventId);
        }

        return event;

    }

    /**
     * Uses the same result layout as getNotes: the event fields under "obsavan-notes" and
     * the document id under "id".
     */
    public List<Event> getEvents(Query query) {
        List<Event> events = new ArrayList<>();

        try {
            ResultSet result = query.execute();
            for (final Result r : result) {

                final Dictionary rec = r.getDictionary("obsavan-notes");

                // Skip results flagged as removed
                boolean isRemoved = r.getBoolean("_removed");

                if (isRemoved)
                    continue;

                Event event = buildEvent(rec);

                event.setDbId(r.getString("id"));

                events.add(event);

            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }

        return events;
    }

    /**
     * This overload and the Document overload map the same fields; keep them in step.
     */
    private Event buildEvent(Dictionary rec) {
        Event event = new Event();
        event.setCalendarId(rec.getLong("event_calendar_id"));
        event.setTitle(rec.getString("title"));
        event.setAllDay(rec.getBoolean("event_is_all_day"));
        event.setChannels(rec.getArray("channels") != null ? rec.getArray("channels").toList() : new ArrayList<>());
        event.setCreation(rec.getLong("event_creation"));
        event.setDescription(rec.getString("description"));
        event.setId(rec.getLong("event_id"));
        event.setModification(rec.getLong("event_modification"));
        event.setNote_id(rec.getString("note_id"));
        event.setTimeZone(rec.getString("event_timezone"));
        event.setLocation(rec.getString("event_location"));
        event.setEventType(rec.getString("event_type"));
        event.setAlarm1(rec.getLong("event_alarm_one"));
        event.setAlarm2(rec.getLong("event_alarm_two"));
        event.setAlarm3(rec.getLong("event_alarm_three"));
        event.setRecurrenceRule1(rec.getString("event_recurrence_one"));
        event.setRecurrenceRule2(rec.getString("event_recurrence_two"));
        event.setRecurrenceRule3(rec.getString("event_recurrence_three"));

        long start = rec.getLong("event_start");
        long end = rec.getLong("event_end");

        // Start and end are applied only when positive. A missing or zero value leaves the event's
        // own calendar value unchanged.
        if (start > 0) {
            event.getLocalStart().setTimeInMillis(start);
        }
        if (end > 0) {
            event.getLocalEnd().setTimeInMillis(end);
        }
        if (!TextUtils.isEmpty(event.getEventType())) {
            event.setEventTypeObj(getEventType(event.getEventType()));
        }
        return event;
    }


    private Event buildEvent(Document rec) {
        Event event = new Event();
        event.setCalendarId(rec.getLong("event_calendar_id"));
        event.setTitle(rec.getString("title"));
        event.setAllDay(rec.getBoolean("event_is_all_day"));
        event.setChannels(rec.getArray("channels") != null ? rec.getArray("channels").toList() : new ArrayList<>());
        event.setCreation(rec.getLong("event_creation"));
        event.setDescription(rec.getString("description"));
        event.setId(rec.getLong("event_id"));
        event.setModification(rec.getLong("event_modification"));
        event.setNote_id(rec.getString("note_id"));
        event.setTimeZone(rec.getString("event_timezone"));
        event.setLocation(rec.getString("event_location"));
        event.setEventType(rec.getString("event_type"));
        event.setAlarm1(rec.getLong("event_alarm_one"));
        event.setAlarm2(rec.getLong("event_alarm_two"));
        event.setAlarm3(rec.getLong("event_alarm_three"));
        event.setRecurrenceRule1(rec.getString("event_recurrence_one"));
        event.setRecurrenceRule2(rec.getString("event_recurrence_two"));
        event.setRecurrenceRule3(rec.getString("event_recurrence_three"));

        long start = rec.getLong("event_start");
        long end = rec.getLong("event_end");

        if (start > 0) {
            event.getLocalStart().setTimeInMillis(start);
        }
        if (end > 0) {
            event.getLocalEnd().setTimeInMillis(end);
        }
        if (!TextUtils.isEmpty(event.getEventType())) {
            event.setEventTypeObj(DbHelper.getInstance().getEventType(event.getEventType()));
        }
        return event;
    }


    /**
     * No channels are read from JSON. Missing string keys become "" rather than null, and missing
     * numbers become 0. An empty event_type therefore skips the type lookup.
     */
    public Event buildEventFromJson(JSONObject rec) {
        Event event = new Event();
        event.setCalendarId(rec.optLong("event_calendar_id"));
        event.setTitle(rec.optString("title"));
        event.setAllDay(rec.optBoolean("event_is_all_day"));
        event.setCreation(rec.optLong("event_creation"));
        event.setDescription(rec.optString("description"));
        event.setId(rec.optLong("event_id"));
        event.setModification(rec.optLong("event_modification"));
        event.setNote_id(rec.optString("note_id"));
        event.setTimeZone(rec.optString("event_timezone"));
        event.setLocation(rec.optString("event_location"));
        event.setEventType(rec.optString("event_type"));
        event.setAlarm1(rec.optLong("event_alarm_one"));
        event.setAlarm2(rec.optLong("event_alarm_two"));
        event.setAlarm3(rec.optLong("event_alarm_three"));
        event.setRecurrenceRule1(rec.optString("event_recurrence_one"));
        event.setRecurrenceRule2(rec.optString("event_recurrence_two"));
        event.setRecurrenceRule3(rec.optString("event_recurrence_three"));

        long start = rec.optLong("event_start");
        long end = rec.optLong("event_end");

        if (start > 0) {
            event.getLocalStart().setTimeInMillis(start);
        }
        if (end > 0) {
            event.getLocalEnd().setTimeInMillis(end);
        }
        if (!TextUtils.isEmpty(event.getEventType())) {
            event.setEventTypeObj(DbHelper.getInstance().getEventType(event.getEventType()));
        }
        return event;
    }


    public int getNotesCount(Query query) {
        try {
            ResultSet res = query.execute();
            if (res != null)
                for (Result r : res) {
                    if (r != null) {
                        // Returns "$1", the first unaliased select expression, from the first
                        // non-null row. An empty result or a query error gives 0.
                        return r.getInt("$1");
                    }
                }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
        return 0;
    }


    /**
     * True only if the group is not writable, a user is logged in, and that user's email is not
     * among the members. With no logged-in user it is false, so the note is kept.
     */
    private boolean isOtherUserGroupAndNotJoined(Group group) {
        return group != null && !Utilities.isGroupWriteFound(group) && ObsaVan.getInstance().getLoggedInUser() != null && !group.getMembers().contains(ObsaVan.getInstance().getLoggedInUser().getEmail());
    }

    public void archiveNote(Note note, boolean archive) {
        note.setArchived(archive);
        updateNoteArchive(note, false);
    }

    public void trashNote(Note note, boolean trash) {
        note.setTrashed(trash);
        // The timestamp is in milliseconds. Restoring a note resets it to 0.
        if (trash)
            note.setTrashedOn(Calendar.getInstance().getTimeInMillis());
        else
            note.setTrashedOn(0L);

        updateNoteTrashed(note, false);
    }

    public boolean deleteNote(Note note) {
        return deleteNote(note, false);
    }

    /**
     * The count cache is cleared and attachments are deleted only if the document delete
     * succeeded. Editor drafts keep their attachments.
     */
    public boolean deleteNote(Note note, boolean isEditorDraft) {
        if (note == null || note.get_id() == null) {
            return false;
        }

        boolean result = deleteNote(note.get_id());
        if (result) {
            invalidateCountCache(note);

            // delete associated attachments
            if (note.getAttachmentsList() != null && !isEditorDraft) {
                // The loop runs over a copy, so it is not affected if the note's list changes
                // while attachments are being deleted.
                List<Attachment> deletedAttachments = new ArrayList<>(note.getAttachmentsList());
                for (Attachment a : deletedAttachments) {
                    deleteAttachment(a);
                }
            }
        }

        return result;
    }


    /**
     * Returns true when the id is null, the database is missing or no document exists. Only an
     * exception during lookup or delete returns false.
     */
    public boolean deleteNote(String id) {
        try {

            Document doc = id != null && getDatabase() != null ? getDatabase().getDocument(id) : null;
            if (doc != null) {
                getDatabase().delete(doc);

            }
        } catch (Exception e) {
            Utilities.handleException(e);
            return false;
        }
        return true;
    }


    private Database getDatabase() {
        return ObsaVan.getInstance().getDatabase();
    }


    /**
     * Each note goes through deleteNote(Note), so its attachments are removed too. A failed delete
     * does not stop the loop.
     */
    public void emptyTrash() {
        // iterate through notes and delete notes one by one

        List<Note> notes = getNotesTrashed();

        for (Note note : notes) {
            deleteNote(note);
        }
    }


}
