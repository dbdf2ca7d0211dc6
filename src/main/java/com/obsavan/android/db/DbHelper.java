package com.obsavan.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.couchbase.lite.Array;
import com.couchbase.lite.Document;
import com.couchbase.lite.MutableArray;
import com.couchbase.lite.MutableDocument;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.cache.DataCache;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.utils.Utilities;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class DbHelper {
    private static final String DATABASE_NAME = "obsavan-notes";

    public static final String TABLE_NOTES = "notes";
    public static final String TABLE_CATEGORY = "categories";
    public static final String TABLE_ATTACHMENTS = "attachments";
    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_NOTE_REVISION = "note_revision";
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_EVENT_TYPE = "event_type";
    public static final String TYPE_TAG = "tag";
    public static final String TYPE_GROUP = "group";
    public static final String KEY_CHANNELS = "channels";
    /**
     * Channel names are this prefix plus the user id, or this prefix plus "group" and the group
     * id.
     */
    public static final String CHANNELS_PREFIX = "channel:";

    // Notes Table Columns names
    public static final String KEY_DOC_TYPE = "type";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_CONTENT_OLD_EDITOR = "content_old_editor";
    public static final String KEY_TITLE = "title";
    public static final String KEY_REMINDER = "alarm";
    public static final String KEY_REMINDER_FIRED = "reminder_fired";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_DELETED = "_deleted";
    public static final String KEY_LOCKED = "locked";
    public static final String KEY_ID = "id";
    public static final String KEY_CREATION = "creation";
    public static final String KEY_LAST_MODIFICATION = "last_modification";
    public static final String KEY_LAST_ACCESSED = "last_accessed";
    public static final String KEY_TRASHED_ON = "trashed_on";
    public static final String KEY_ARCHIVED = "archived";
    public static final String KEY_TRASHED = "trashed";
    /**
     * This is the same key as KEY_CATEGORY_ID.
     */
    public static final String KEY_CATEGORY = "category_id";
    public static final String KEY_CHECKLIST = "checklist";
    public static final String KEY_SELECTED_BG_COLOR = "selected_bg_color";
    public static final String KEY_SELECTED_TEXT_COLOR = "selected_text_color";
    public static final String KEY_SELECTED_TEXT_CONTENT_COLOR = "selected_text_content_color";
    public static final String KEY_RECURRENCE_RULE = "recurrence_rule";
    public static final String KEY_PIN_TO_TOP = "key_pin_to_top";
    public static final String KEY_DOC_OWNER = "owner";
    public static final String KEY_LINK_PREVIEW_IMAGE_URL = "link_preview_image_url";
    public static final String KEY_VERSIONS = "version_nos";
    public static final String KEY_LOCATION_REMINDER_ADDRESS = "location_reminder_address";
    public static final String KEY_LOCATION_REMINDER_LATITUDE = "location_reminder_latitude";
    public static final String KEY_LOCATION_REMINDER_LONGITUDE = "location_reminder_longitude";
    public static final String KEY_LOCATION_REMINDER_RADIUS = "location_reminder_radius";
    public static final String KEY_LOCATION_REMINDER_FIRED_AT = "location_reminder_fired_at";


    public static final String KEY_LINKED_NOTE_ID = "linked_note_id";

    // Attachment Table Columns names
    public static final String KEY_ATTACHMENT_NOTE_ID = "note_id";
    public static final String KEY_ATTACHMENT_IS_EDITOR_MEDIA = "is_editor_media";
    public static final String KEY_ATTACHMENT_EDITOR_MEDIA_ID = "editor_media_id";
    public static final String KEY_ATTACHMENT_ID = "attachment_id";
    public static final String KEY_ATTACHMENT_URI = "uri";
    public static final String KEY_ATTACHMENT_NAME = "name";
    public static final String KEY_ATTACHMENT_SIZE = "size";
    public static final String KEY_ATTACHMENT_ORIGINAL_SIZE = "original_size";
    public static final String KEY_ATTACHMENT_MIME_TYPE = "mime_type";
    public static final String KEY_ATTACHMENT_CREATION = "creation";
    public static final String KEY_ATTACHMENT_LENGTH = "length";
    public static final String KEY_ATTACHMENT_BUCKET_KEY = "bucket_key";
    public static final String KEY_ATTACHMENTS = "attachments";
    public static final String KEY_ATTACHMENT_ATTACHED_TO_TYPE = "attached_to_type";

    public static final String KEY_ATTACHMENT_ATTACHED_TO_ID = "attached_to_id";


    public static final String KEY_ATTACHMENT_SYNC = "sync";
    public static final String TYPE_ATTACHMENT = "attachment";

    // Tags Table Columns names
    public static final String KEY_TAGS = "tags";
    public static final String KEY_TAG_ID = "tag_id";
    public static final String KEY_TAG_NAME = "tag_name";
    public static final String KEY_TAG_COLOR = "color";
    public static final String KEY_TAG_COUNT = "tag_count";
    public static final String TOTAL_COUNT = "total_count";

    // Categories Table Columns names
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_CATEGORY_NAME = "name";
    public static final String KEY_CATEGORY_DESCRIPTION = "description";
    public static final String KEY_CATEGORY_COLOR = "color";
    public static final String KEY_CATEGORY_PIC = "category_pic";
    public static final String KEY_CATEGORY_LOCKED = "locked";
    public static final String KEY_CATEGORY_PARENT_ID = "parent_id";

    public static final String KEY_USER_TYPE = "user";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_EMAIL = "user_email";
    public static final String KEY_USER_PASSWORD = "password";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_REMOVED = "_removed";
    public static final String KEY_GROUP_SHARED_CHANNEL = "group_shared_channel";
    public static final String KEY_GROUP_MEMBERS = "members";
    public static final String KEY_GROUP_PENDING_MEMBERS = "pending_members";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_GROUP_NAME = "name";
    public static final String KEY_GROUP_DESCRIPTION = "description";
    public static final String KEY_GROUP_COLOR = "color";
    public static final String KEY_USER_CREATED_AT = "created_at";
    public static final String KEY_REVISION = "_rev";
    public static final String KEY_USER_SUBSCRIPTION_LEVEL = "subscription_level";
    public static final String KEY_USER_CONTACT = "contact_number";
    public static final String KEY_USER_MIGRATED = "migrated_user";
    public static final String KEY_IS_DELETED = "is_deleted";
    public static final String KEY_USER_COUNTRY = "country";
    public static final String KEY_USER_ADMIN_CHANNELS = "user_admin_channels";
    public static final String KEY_USER_PROFILE_PIC = "profile_pic";
    public static final String KEY_USER_AUTOMATIC_BACKUP_PASSWORD = "automatic_backup_password";
    public static final String KEY_DEVICE_IDS = "device_ids";
    public static final String KEY_DEVICE_LAST_ACCESSED_TIMES = "last_accessed_device_times";
    public static final String KEY_USER_REGISTERED_PURCHASE_TOKENS = "registered_purchase_tokens";
    public static final String KEY_EVENT_CREATION = "event_creation";
    public static final String KEY_EVENT_MODIFICATION = "event_modification";
    public static final String KEY_EVENT_TITLE = "title";
    public static final String KEY_EVENT_DESCRIPTION = "description";
    public static final String KEY_EVENT_LOCATION = "event_location";
    public static final String KEY_EVENT_IS_ALL_DAY = "event_is_all_day";
    public static final String KEY_EVENT_TIMEZONE = "event_timezone";
    /**
     * Despite its name, this key holds the event end.
     */
    public static final String KEY_EVENT_STARTEND = "event_end";
    public static final String KEY_EVENT_STARTDATE = "event_start";
    public static final String KEY_EVENT_CALENDAR_ID = "event_calendar_id";
    public static final String KEY_EVENT_ID = "event_id";
    public static final String KEY_EVENT_RECURRENCE1 = "event_recurrence_one";
    public static final String KEY_EVENT_RECURRENCE2 = "event_recurrence_two";
    public static final String KEY_EVENT_RECURRENCE3 = "event_recurrence_three";
    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String KEY_EVENT_NOTE_ID = "note_id";
    public static final String KEY_EVENT_ALARM1 = "event_alarm_one";
    public static final String KEY_EVENT_ALARM2 = "event_alarm_two";
    public static final String KEY_EVENT_ALARM3 = "event_alarm_three";
    public static final String KEY_EVENT_TYPE_CREATION = "event_type_creation";
    public static final String KEY_EVENT_TYPE_MODIFICATION = "event_type_modification";
    public static final String KEY_EVENT_TYPE_COLOR = "event_type_color";
    public static final String KEY_EVENT_TYPE_TITLE = "title";

    /**
     * These caches are static, so they are shared by every caller and outlive the instance.
     * clearCaches empties both.
     */
    private static final DataCache<Category> categoryCache = new DataCache<>();
    private static final DataCache<Attachment> attachmentCache = new DataCache<>();

    private static DbHelper instance;
    private final SharedPreferences prefs;

    Map<String, Pair<Integer, Integer>> categoriesCounts = new ConcurrentHashMap<>();
    Map<String, Integer> groupsCounts = new ConcurrentHashMap<>();

    private DbHelper(Context context) {
        prefs = ObsaVan.getSharedPreferences();
    }

    /**
     * This is a lazily created singleton. Both overloads are synchronized on the class, so only
     * one instance is ever built.
     */
    public synchronized static DbHelper getInstance() {
        return getInstance(ObsaVan.getAppContext());
    }

    public synchronized static DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    public synchronized static void clearCaches() {
        categoryCache.clear();
        attachmentCache.clear();
    }

    /**
     * This builds a new note document owned by the current user. After saving, it links the note's
     * attachments and tags, then starts an attachment sync if any attachment is new.
     */
    public Note createNote(Note note, boolean saveToCloud, boolean noteRevision) {
        String content = note.getContent();

        boolean syncAttachments = false;
        List<String> channels = new ArrayList<>();
        channels.add(CHANNELS_PREFIX + Utilities.getUserId());
        Map<String, Object> map = new HashMap<>();
        // A group note is also published to the group's channel, so group members receive it.
        if (note.getGroup() != null) {
            channels.add(CHANNELS_PREFIX + "group" + note.getGroup().getId());
            map.put(KEY_GROUP_ID, note.getGroup().getId());
        }

        map.put(KEY_CHANNELS, channels);
        map.put(KEY_TITLE, note.getTitle());
        // The creation time is written back onto the passed note, so the caller sees the stored
        // value.
        if (note.getCreation() == null) {
            note.setCreation(Calendar.getInstance().getTimeInMillis());
        }
        map.put(KEY_CONTENT, content);
        map.put(KEY_CREATION, note.getCreation() != null ? note.getCreation() : Calendar.getInstance().getTimeInMillis());
        // Saving to the cloud always stamps now. Otherwise the note's own time is kept, falling
        // back to now when unset.
        map.put(KEY_LAST_MODIFICATION, saveToCloud ? Calendar.getInstance().getTimeInMillis() : note.getLastModification() != null ? note.getLastModification() : Calendar.getInstance().getTimeInMillis());
        map.put(KEY_LAST_ACCESSED, note.getLastAccessed() != null ? note.getLastAccessed() : Calendar.getInstance().getTimeInMillis());
        map.put(KEY_TRASHED_ON, note.getTrashedOn());
        map.put(KEY_ARCHIVED, note.isArchived());
        map.put(KEY_TRASHED, note.isTrashed());
        map.put(KEY_LINKED_NOTE_ID, note.getLinkedNoteId());
        map.put(KEY_REMINDER, note.getAlarm());
        map.put(KEY_REMINDER_FIRED, note.isReminderFired());
        // The pin flag is only written when true. An absent key means not pinned, and updateNote
        // removes the key on unpin.
        if (note.isPinToTop()) {
            map.put(KEY_PIN_TO_TOP, note.isPinToTop());
        }
        map.put(KEY_SELECTED_BG_COLOR, note.getSelectedBgColor());
        map.put(KEY_SELECTED_TEXT_COLOR, note.getSelectedTextColor());
        map.put(KEY_SELECTED_TEXT_CONTENT_COLOR, note.getSelectedTextContentColor());
        map.put(KEY_RECURRENCE_RULE, note.getRecurrenceRule());
        map.put(KEY_LATITUDE, note.getLatitude());
        map.put(KEY_LINK_PREVIEW_IMAGE_URL, note.getLinkPreviewImageUrl());
        map.put(KEY_DOC_OWNER, Utilities.getUserId());
        map.put(KEY_LONGITUDE, note.getLongitude());
        map.put(KEY_LOCATION_REMINDER_ADDRESS, note.getLocationReminderAddress());
        map.put(KEY_LOCATION_REMINDER_LATITUDE, note.getLocationReminderLatitude());
        map.put(KEY_LOCATION_REMINDER_LONGITUDE, note.getLocationReminderLongitude());
        map.put(KEY_LOCATION_REMINDER_RADIUS, note.getLocationReminderRadius());
        map.put(KEY_LOCATION_REMINDER_FIRED_AT, note.getLocationReminderFiredAt());

        if (noteRevision) {
            map.put(KEY_DOC_TYPE, TYPE_NOTE_REVISION);
        } else {
            map.put(KEY_DOC_TYPE, TYPE_NOTE);
        }
        map.put(KEY_ADDRESS, note.getAddress());
        map.put(KEY_CATEGORY, note.getCategory() != null ? note.getCategory().getId() : null);
        // A null locked or checklist value is stored as false.
        map.put(KEY_LOCKED, note.isLocked() != null && note.isLocked());
        map.put(KEY_CHECKLIST, note.isChecklist() != null && note.isChecklist());

        try {
            MutableDocument documentOfNote = new MutableDocument(map);
            boolean result = saveDocToDB(documentOfNote);

            if (result) {
                note.set_noteid(documentOfNote.getId());
                List<String> attachmentsIds = new ArrayList<>();
                List<String> tagsIds = new ArrayList<>();

                // The loop runs over a copy, so it is unaffected if the note's list changes
                // meanwhile.
                ArrayList<Attachment> attachments = new ArrayList<>(note.getAttachmentsList());
                for (Attachment attachment : attachments) {

                    // Attachments still loading or without a uri are left out of the id list, so
                    // they drop out of the stored attachments array.
                    if (!attachment.isLoading() && (attachment.getUri() != null || attachment.getUriPath() != null)) {
                        // An attachment with no database id is new, so an attachment sync is
                        // started after the note is saved.
                        if (attachment.getDbId() == null || attachment.getDbId().equals("")) {
                            syncAttachments = true;
                        }
                        attachment.setNoteId(note.get_id());
                        attachment = updateAttachment(attachment, note);
                        attachmentsIds.add(attachment.getDbId());
                    }
                }

                List<Tag> tags = new ArrayList<>(note.getTags());
                for (Tag tag : tags) {
                    tag = updateTag(tag, note);
                    tagsIds.add(tag.getDbId());
                }

                // This is a second write to the same document. The note id only exists after the
                // first save, and attachments and tags are stamped with that id before their ids
                // can be listed here. The saved flag below reflects the first save only.
                Document docOfNote = getDatabase().getDocument(note.get_id());
                MutableDocument _docOfNote = docOfNote.toMutable();
                _docOfNote.setValue(KEY_ATTACHMENTS, attachmentsIds);
                _docOfNote.setValue(KEY_TAGS, tagsIds);
                saveDocToDB(_docOfNote);

                note.setSaved(result);
                invalidateCountCache(note);
            }

        } catch (Exception exc) {

            Utilities.handleException(exc);
            return note;
        }

        if (syncAttachments) {
            ObsaVan.getInstance().startAttachmentsSync();
        }
        return note;
    }

    /**
     * This stores the previous state of the note as a separate document linked to it, capped by
     * FeaturesHelper. Failures are reported and do not stop the update.
     */
    private void createNoteRevision(Note note) {

        try {
            // A revision is only taken when the content changed. Edits to other fields never
            // create one.
            if (note == null || !note.isContentChanged()) {
                return;
            }

            // This reads the version still in the database, which is the pre-update state.
            Note existingNote = getNote(note.get_id());

            if (existingNote != null) {
                int maxNoOfRevision = FeaturesHelper.getMaxNofOfRevision();
                List<String> versionNos = note.getRevisions();
                // The revision list is treated as oldest first. Once it reaches the cap, the entry
                // at index 0 is deleted and dropped before the new one is appended. For example,
                // with a cap of 3 and [a, b, c], the result is [b, c, new].
                if (versionNos.size() >= maxNoOfRevision) {
                    String versionNoToBeRemoved = versionNos.get(0);
                    boolean deleted = deleteNote(versionNoToBeRemoved);

                    FirebaseCrashlytics.getInstance().log("Deleting Note " + versionNoToBeRemoved + " Deleted " + deleted);
                    versionNos.remove(versionNoToBeRemoved);
                }

                // Clearing the id makes createNote store a new document rather than overwrite the
                // note. The link points the revision back to the live note.
                existingNote.set_noteid(null);
                existingNote.setLinkedNoteId(note.get_id());
                existingNote.setCreation(Calendar.getInstance().getTimeInMillis());

                // saveToCloud is false, so the revision keeps the old note's last modification
                // time. noteRevision is true, so it is stored with type note_revision.
                Note newNoteRevision = createNote(existingNote, false, true);
                if (newNoteRevision != null) {
                    versionNos.add(newNoteRevision.get_id());
                    // These ids reach the database only through KEY_VERSIONS in updateNote.
                    note.setRevisions(versionNos);
                }
            }
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
    }

    /**
     * This writes the note into its existing document. With no id, or if the document is gone, it
     * creates one instead.
     */
    public Note updateNote(Note note, boolean saveToCloud) {

        // An empty note is never written, and its saved flag is left as it was.
        if (Utilities.isEmptyNote(note)) {
            // Nothing to save
            return note;
        }
        boolean syncAttachments = false;
        if (note.get_id() != null) {

            String content = note.getContent();
            List<String> channels = new ArrayList<>();
            channels.add(CHANNELS_PREFIX + Utilities.getUserId());

            // If the document is missing, for example deleted, this falls through to creating a
            // new note.
            Document documentOfNote = getDatabase() == null ? null : getDatabase().getDocument(note.get_id());
            if (documentOfNote != null) {
                // This must run before any field is overwritten. It reads the stored copy of the
                // note, so the revision keeps the content as it was before this update.
                createNoteRevision(note);
                MutableDocument _documentOfNote = documentOfNote.toMutable();
                _documentOfNote.setString(KEY_TITLE, note.getTitle());
                _documentOfNote.setString(KEY_CONTENT, content);
                _documentOfNote.setString(KEY_CONTENT_OLD_EDITOR, note.getContentOldEditor());
                // Same rule as in createNote: a cloud save stamps now, otherwise the note's time
                // is kept, falling back to now.
                _documentOfNote.setLong(KEY_LAST_MODIFICATION, saveToCloud ? Calendar.getInstance().getTimeInMillis() : note.getLastModification() != null ? note.getLastModification() : Calendar.getInstance().getTimeInMillis());
                _documentOfNote.setLong(KEY_LAST_ACCESSED, note.getLastAccessed() != null ? note.getLastAccessed() : Calendar.getInstance().getTimeInMillis());
                // The stored creation time is only replaced when the note carries one.
                if (note.getCreation() != null) {
                    _documentOfNote.setLong(KEY_CREATION, note.getCreation());
                }
                _documentOfNote.setLong(KEY_TRASHED_ON, note.getTrashedOn());
                _documentOfNote.setBoolean(KEY_ARCHIVED, note.isArchived());
                try {
                    if (note.isPinToTop()) {
                        _documentOfNote.setBoolean(KEY_PIN_TO_TOP, note.isPinToTop());
                    } else {
                        if (_documentOfNote.contains(KEY_PIN_TO_TOP)) {
                            _documentOfNote.remove(KEY_PIN_TO_TOP);
                        }
                    }
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                _documentOfNote.setBoolean(KEY_TRASHED, note.isTrashed());
                _documentOfNote.setLong(KEY_REMINDER, note.getAlarm());

                _documentOfNote.setInt(KEY_SELECTED_BG_COLOR, note.getSelectedBgColor());
                _documentOfNote.setInt(KEY_SELECTED_TEXT_COLOR, note.getSelectedTextColor());
                _documentOfNote.setInt(KEY_SELECTED_TEXT_CONTENT_COLOR, note.getSelectedTextContentColor());
                _documentOfNote.setBoolean(KEY_REMINDER_FIRED, note.isReminderFired());
                _documentOfNote.setString(KEY_RECURRENCE_RULE, note.getRecurrenceRule());
                _documentOfNote.setDouble(KEY_LATITUDE, note.getLatitude());
                _documentOfNote.setString(KEY_LINK_PREVIEW_IMAGE_URL, note.getLinkPreviewImageUrl());
                _documentOfNote.setString(KEY_DOC_OWNER, Utilities.getUserId());
                _documentOfNote.setDouble(KEY_LONGITUDE, note.getLongitude());
                _documentOfNote.setString(KEY_LOCATION_REMINDER_ADDRESS, note.getLocationReminderAddress());
                _documentOfNote.setDouble(KEY_LOCATION_REMINDER_LATITUDE, note.getLocationReminderLatitude());
                _documentOfNote.setDouble(KEY_LOCATION_REMINDER_LONGITUDE, note.getLocationReminderLongitude());
                _documentOfNote.setDouble(KEY_LOCATION_REMINDER_RADIUS, note.getLocationReminderRadius());
                _documentOfNote.setLong(KEY_LOCATION_REMINDER_FIRED_AT, note.getLocationReminderFiredAt());

                _documentOfNote.setString(KEY_DOC_TYPE, TYPE_NOTE);
                _documentOfNote.setString(KEY_ADDRESS, note.getAddress());
                _documentOfNote.setString(KEY_CATEGORY, note.getCategory() != null ? note.getCategory().getId() : null);
                _documentOfNote.setBoolean(KEY_LOCKED, note.isLocked() != null ? note.isLocked() : false);
                _documentOfNote.setBoolean(KEY_CHECKLIST, note.isChecklist() != null ? note.isChecklist() : false);


                List<String> attachmentIds = new ArrayList<>();
                ArrayList<Attachment> attachments = new ArrayList<>(note.getAttachmentsList());
                for (Attachment attachment : attachments) {

                    if (!attachment.isLoading() && (attachment.getUri() != null || attachment.getUriPath() != null)) {
                        if (attachment.getDbId() == null || attachment.getDbId().equals("")) {
                            syncAttachments = true;
                        }
                        attachment.setNoteId(note.get_id());
                        attachment = updateAttachment(attachment, note);
                        attachmentIds.add(attachment.getDbId());
                    }
                }

                List<String> tagsIds = new ArrayList<>();
                // This maps a lowercased, trimmed tag text to the id assigned during this loop.
                // Tags with null text are left out entirely.
                Map<String, String> tagsCache = new HashMap<>();
                List<Tag> tags = new ArrayList<>(note.getTags());
                for (Tag tag : tags) {
                    if (tag.getText() != null) {
                        String tagText = tag.getText().toLowerCase().trim();
                        if (tagsCache.containsKey(tagText) && tagsCache.get(tagText) != null) {
                            tagsIds.add(tagsCache.get(tagText));
                        }
                        // Only tags without a database id go through updateTag here, whereas
                        // createNote calls it for every tag.
                        if (tag.getDbId() == null) {
                            tag = updateTag(tag, note);
                            if (tag.getDbId() != null) {
                                tagsCache.put(tagText, tag.getDbId());
                            }
                        }
                        tagsIds.add(tag.getDbId());
                    }

                }

                // Rebuild the channel list from the stored document, not from the user channel
                // built above. All group channels are dropped and only the note's current group is
                // added back. For example, ["channel:u1", "channel:groupg1"] moved to group g2
                // becomes ["channel:u1", "channel:groupg2"]. With no group it becomes
                // ["channel:u1"].
                Array channelsArray = _documentOfNote.getArray(KEY_CHANNELS);
                List<String> channelsList = new ArrayList<>();
                for (String channel : (List<String>) (List) channelsArray.toList()) {
                    if (!channel.startsWith(CHANNELS_PREFIX + "group")) {
                        channelsList.add(channel);
                    }
                }
                if (note.getGroup() != null) {
                    channelsList.add(CHANNELS_PREFIX + "group" + note.getGroup().getId());
                    _documentOfNote.setString(KEY_GROUP_ID, note.getGroup().getId());
                } else {
                    // Clearing the group id keeps it consistent with the channels once a note
                    // leaves its group.
                    _documentOfNote.setString(KEY_GROUP_ID, null);
                }
                _documentOfNote.setArray(KEY_CHANNELS, new MutableArray(channelsList));
                _documentOfNote.setValue(KEY_ATTACHMENTS, attachmentIds);
                // This persists the revision list that createNoteRevision may have trimmed and
                // extended.
                _documentOfNote.setValue(KEY_VERSIONS, note.getRevisions());
                _documentOfNote.setValue(KEY_TAGS, tagsIds);


                boolean result = saveDocToDB(_documentOfNote);
                note.setSaved(result);
                invalidateCountCache(note);
                if (syncAttachments) {
                    ObsaVan.getInstance().startAttachmentsSync();
                }
                return note;
            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
                return createNote(note, saveToCloud, false);
            }
        } else {
            return createNote(note, saveToCloud, false);
        }
    }

}
