/*
 * Stores and reads the app's notes, note revisions, attachments, tags, categories, groups, events,
 * event types and user records as documents in one Couchbase Lite database, and runs the list,
 * count, search and statistics queries the screens need. Every document save goes through
 * saveDocToDB, which retries failed saves. Most reads either fetch a document by id or run a
 * QueryBuilder query whose rows the prepare and build helpers turn into model objects. Documents
 * carry a type field and a channels list built from the user id, plus a group channel for group
 * content. Categories and attachments sit in two static caches, while per-category and per-group
 * note counts are memoized in instance maps that the write paths clear.
 */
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
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Function;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;
import com.obsavan.android.commons.models.BaseGroup;
import com.obsavan.android.models.Event;
import java.util.Iterator;
import com.couchbase.lite.Database;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.From;
import com.couchbase.lite.Meta;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.Select;
import com.couchbase.lite.Where;
import com.obsavan.android.calendar.CalendarUtils;
import com.obsavan.android.commons.models.BaseTag;
import com.obsavan.android.models.Group;
import com.obsavan.android.utils.Navigation;
import org.json.JSONArray;
import org.json.JSONObject;
import android.text.TextUtils;
import com.obsavan.android.utils.TextHelper;
import com.couchbase.lite.ArrayFunction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import com.obsavan.android.commons.models.BaseCategory;
import com.obsavan.android.models.EventType;
import com.obsavan.android.models.User;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import com.couchbase.lite.MutableDictionary;
import android.net.Uri;
import com.obsavan.android.models.Stats;
import java.io.File;

/**
 * Unchecked warnings are suppressed because Couchbase Array.toList() returns List<Object>, which
 * many methods below recast to List<String> through a raw List.
 */
@SuppressWarnings("unchecked")
public class DbHelper {
    /**
     * The readers below look up rows under this same literal, since SelectResult.all() nests each
     * document's properties under the database name.
     */
    private static final String DATABASE_NAME = "obsavan-notes";

    public static final String TABLE_NOTES = "notes";
    public static final String TABLE_CATEGORY = "categories";
    public static final String TABLE_ATTACHMENTS = "attachments";
    /**
     * Values of the type field, which is how queries tell document kinds apart inside the single
     * database; most queries below spell these literals out rather than using the constants.
     */
    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_NOTE_REVISION = "note_revision";
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_EVENT_TYPE = "event_type";
    public static final String TYPE_TAG = "tag";
    public static final String TYPE_GROUP = "group";
    /**
     * Each document's channels list holds the prefix below plus the user id, and for group content
     * also the prefix plus "group" plus the group's document id.
     */
    public static final String KEY_CHANNELS = "channels";
    /**
     * Readers and writers detect group channels by testing whether a string starts with this
     * prefix followed by "group".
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
    /**
     * Read back as a string by prepareNote and getNotes; the flag list readers use to skip rows is
     * KEY_REMOVED further down.
     */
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
     * Same string as KEY_CATEGORY_ID; on a note document it holds the referenced category's
     * document id.
     */
    public static final String KEY_CATEGORY = "category_id";
    public static final String KEY_CHECKLIST = "checklist";
    public static final String KEY_SELECTED_BG_COLOR = "selected_bg_color";
    public static final String KEY_SELECTED_TEXT_COLOR = "selected_text_color";
    public static final String KEY_SELECTED_TEXT_CONTENT_COLOR = "selected_text_content_color";
    public static final String KEY_RECURRENCE_RULE = "recurrence_rule";
    /**
     * Written only while a note is pinned and removed when it is unpinned; getNotes sorts
     * descending on it so pinned notes come first.
     */
    public static final String KEY_PIN_TO_TOP = "key_pin_to_top";
    public static final String KEY_DOC_OWNER = "owner";
    public static final String KEY_LINK_PREVIEW_IMAGE_URL = "link_preview_image_url";
    /**
     * Ids of the note_revision documents made from this note, oldest first; createNoteRevision
     * removes from the front once the list reaches the feature limit.
     */
    public static final String KEY_VERSIONS = "version_nos";
    public static final String KEY_LOCATION_REMINDER_ADDRESS = "location_reminder_address";
    public static final String KEY_LOCATION_REMINDER_LATITUDE = "location_reminder_latitude";
    public static final String KEY_LOCATION_REMINDER_LONGITUDE = "location_reminder_longitude";
    public static final String KEY_LOCATION_REMINDER_RADIUS = "location_reminder_radius";
    /**
     * A value of 0 means the location reminder has not fired; the reminder queries test this field
     * for equality with 0.
     */
    public static final String KEY_LOCATION_REMINDER_FIRED_AT = "location_reminder_fired_at";


    /**
     * Set on a revision document to the id of the live note it was copied from.
     */
    public static final String KEY_LINKED_NOTE_ID = "linked_note_id";

    // Attachment Table Columns names
    public static final String KEY_ATTACHMENT_NOTE_ID = "note_id";
    /**
     * Editor media are attachments tied to a position in the note content; getNotes keeps scanning
     * past them in minimized mode.
     */
    public static final String KEY_ATTACHMENT_IS_EDITOR_MEDIA = "is_editor_media";
    public static final String KEY_ATTACHMENT_EDITOR_MEDIA_ID = "editor_media_id";
    public static final String KEY_ATTACHMENT_ID = "attachment_id";
    public static final String KEY_ATTACHMENT_URI = "uri";
    public static final String KEY_ATTACHMENT_NAME = "name";
    public static final String KEY_ATTACHMENT_SIZE = "size";
    /**
     * updateAttachment copies size into this field when no positive value is given; the storage
     * totals treat 0 or missing as absent.
     */
    public static final String KEY_ATTACHMENT_ORIGINAL_SIZE = "original_size";
    public static final String KEY_ATTACHMENT_MIME_TYPE = "mime_type";
    public static final String KEY_ATTACHMENT_CREATION = "creation";
    public static final String KEY_ATTACHMENT_LENGTH = "length";
    public static final String KEY_ATTACHMENT_BUCKET_KEY = "bucket_key";
    public static final String KEY_ATTACHMENTS = "attachments";
    /**
     * Alternative owner link for attachments, written on creation and read back, but not rewritten
     * on update.
     */
    public static final String KEY_ATTACHMENT_ATTACHED_TO_TYPE = "attached_to_type";

    public static final String KEY_ATTACHMENT_ATTACHED_TO_ID = "attached_to_id";


    /**
     * False until the attachment is uploaded: getLocalAttachments selects on false, and the
     * monthly size total counts only true.
     */
    public static final String KEY_ATTACHMENT_SYNC = "sync";
    public static final String TYPE_ATTACHMENT = "attachment";

    // Tags Table Columns names
    public static final String KEY_TAGS = "tags";
    public static final String KEY_TAG_ID = "tag_id";
    public static final String KEY_TAG_NAME = "tag_name";
    public static final String KEY_TAG_COLOR = "color";
    public static final String KEY_TAG_COUNT = "tag_count";
    /**
     * Alias of the count column from getCountSelectBuilder, read back by getCountFromQuery.
     */
    public static final String TOTAL_COUNT = "total_count";

    // Categories Table Columns names
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_CATEGORY_NAME = "name";
    public static final String KEY_CATEGORY_DESCRIPTION = "description";
    public static final String KEY_CATEGORY_COLOR = "color";
    public static final String KEY_CATEGORY_PIC = "category_pic";
    public static final String KEY_CATEGORY_LOCKED = "locked";
    /**
     * Categories form a tree through this field; a null or missing value marks a top-level
     * category.
     */
    public static final String KEY_CATEGORY_PARENT_ID = "parent_id";

    public static final String KEY_USER_TYPE = "user";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_EMAIL = "user_email";
    public static final String KEY_USER_PASSWORD = "password";
    public static final String KEY_USER_ID = "user_id";
    /**
     * Row-level flag that getTags, getNotes and getEvents check; rows where it reads true are
     * skipped.
     */
    public static final String KEY_REMOVED = "_removed";
    /**
     * Holds "channel:group" plus the group's document id; updateGroup writes it during the second
     * save of a new group.
     */
    public static final String KEY_GROUP_SHARED_CHANNEL = "group_shared_channel";
    /**
     * Member emails; isOtherUserGroupAndNotJoined looks for the logged-in user's email in this
     * list.
     */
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
    /**
     * Installation ids that have accessed this user record, appended by
     * updateDeviceIdLastAccessedTime.
     */
    public static final String KEY_DEVICE_IDS = "device_ids";
    /**
     * Map from installation id to the last access time in milliseconds for that device.
     */
    public static final String KEY_DEVICE_LAST_ACCESSED_TIMES = "last_accessed_device_times";
    public static final String KEY_USER_REGISTERED_PURCHASE_TOKENS = "registered_purchase_tokens";
    /**
     * Event documents keep their own creation and modification keys, separate from the note keys
     * above.
     */
    public static final String KEY_EVENT_CREATION = "event_creation";
    public static final String KEY_EVENT_MODIFICATION = "event_modification";
    public static final String KEY_EVENT_TITLE = "title";
    public static final String KEY_EVENT_DESCRIPTION = "description";
    public static final String KEY_EVENT_LOCATION = "event_location";
    public static final String KEY_EVENT_IS_ALL_DAY = "event_is_all_day";
    public static final String KEY_EVENT_TIMEZONE = "event_timezone";
    /**
     * Holds the event's end time in milliseconds; buildEvent applies it only when positive.
     */
    public static final String KEY_EVENT_STARTEND = "event_end";
    public static final String KEY_EVENT_STARTDATE = "event_start";
    public static final String KEY_EVENT_CALENDAR_ID = "event_calendar_id";
    public static final String KEY_EVENT_ID = "event_id";
    public static final String KEY_EVENT_RECURRENCE1 = "event_recurrence_one";
    public static final String KEY_EVENT_RECURRENCE2 = "event_recurrence_two";
    public static final String KEY_EVENT_RECURRENCE3 = "event_recurrence_three";
    /**
     * Holds the document id of an event_type document, which buildEvent resolves into an
     * EventType.
     */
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
     * Static, so one cache serves every caller; updateCategory and initializeCaches fill it,
     * getCategory reads through it, deleteCategory and clearCaches remove from it. While it holds
     * anything, getChildCategories, getOnlyParentCategories and getCategoriesMap answer from it
     * instead of querying.
     */
    private static final DataCache<Category> categoryCache = new DataCache<>();
    /**
     * Static map from attachment document id to Attachment; updateAttachment writes each
     * attachment with an id into it, deleteAttachment removes entries and getAttachment reads
     * through it.
     */
    private static final DataCache<Attachment> attachmentCache = new DataCache<>();

    /**
     * The shared instance, created lazily under the class lock in getInstance.
     */
    private static DbHelper instance;
    /**
     * Sorting, search and filter settings are read from these preferences on each query, so a
     * changed setting applies to the next call.
     */
    private final SharedPreferences prefs;

    /**
     * Memo of category id to a pair of its non-trashed note count and its number of direct child
     * categories; filled by getNotesCountByCategory and cleared per id by invalidateCountCache.
     */
    Map<String, Pair<Integer, Integer>> categoriesCounts = new ConcurrentHashMap<>();
    /**
     * Memo of group id to its non-trashed note count; filled by getNotesCountByGroup and cleared
     * per id by invalidateGroupCountCache.
     */
    Map<String, Integer> groupsCounts = new ConcurrentHashMap<>();

    private DbHelper(Context context) {
        prefs = ObsaVan.getSharedPreferences();
    }

    /**
     * Delegates with the application context, so callers without a Context get the same shared
     * instance.
     */
    public synchronized static DbHelper getInstance() {
        return getInstance(ObsaVan.getAppContext());
    }

    /**
     * Synchronized on the class, so two threads cannot each create an instance; the context only
     * matters on the very first call.
     */
    public synchronized static DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    /**
     * After this, category and attachment lookups go back to the database, and the cache-first
     * category methods query until the category cache is filled again.
     */
    public synchronized static void clearCaches() {
        categoryCache.clear();
        attachmentCache.clear();
    }

    /**
     * Builds a new note document from the model, saves it, then saves each attachment and tag as
     * its own document and writes their ids onto the note in a second save. saveToCloud true
     * stamps last_modification with the current time; noteRevision true stores the document as
     * type note_revision. On any exception the note is returned as it stood. When a new attachment
     * took part, attachment sync starts after the save.
     */
    public Note createNote(Note note, boolean saveToCloud, boolean noteRevision) {
        String content = note.getContent();

        boolean syncAttachments = false;
        List<String> channels = new ArrayList<>();
        // Every note is published on the owner's channel; a group note also gets the group channel
        // and the group id.
        channels.add(CHANNELS_PREFIX + Utilities.getUserId());
        Map<String, Object> map = new HashMap<>();
        if (note.getGroup() != null) {
            channels.add(CHANNELS_PREFIX + "group" + note.getGroup().getId());
            map.put(KEY_GROUP_ID, note.getGroup().getId());
        }

        map.put(KEY_CHANNELS, channels);
        map.put(KEY_TITLE, note.getTitle());
        // The model gets the creation time too, so the caller sees the value that was stored.
        if (note.getCreation() == null) {
            note.setCreation(Calendar.getInstance().getTimeInMillis());
        }
        map.put(KEY_CONTENT, content);
        map.put(KEY_CREATION, note.getCreation() != null ? note.getCreation() : Calendar.getInstance().getTimeInMillis());
        // Example: saveToCloud false with a stored last modification of 1000 keeps 1000;
        // saveToCloud true, or a null value, writes the current time.
        map.put(KEY_LAST_MODIFICATION, saveToCloud ? Calendar.getInstance().getTimeInMillis() : note.getLastModification() != null ? note.getLastModification() : Calendar.getInstance().getTimeInMillis());
        map.put(KEY_LAST_ACCESSED, note.getLastAccessed() != null ? note.getLastAccessed() : Calendar.getInstance().getTimeInMillis());
        map.put(KEY_TRASHED_ON, note.getTrashedOn());
        map.put(KEY_ARCHIVED, note.isArchived());
        map.put(KEY_TRASHED, note.isTrashed());
        map.put(KEY_LINKED_NOTE_ID, note.getLinkedNoteId());
        map.put(KEY_REMINDER, note.getAlarm());
        map.put(KEY_REMINDER_FIRED, note.isReminderFired());
        // The key is written only when pinned, so unpinned notes have no such key at all, matching
        // what updateNote does.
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

        // A revision is stored as note_revision, and the note queries below all match type note,
        // so revisions never appear in note lists.
        if (noteRevision) {
            map.put(KEY_DOC_TYPE, TYPE_NOTE_REVISION);
        } else {
            map.put(KEY_DOC_TYPE, TYPE_NOTE);
        }
        map.put(KEY_ADDRESS, note.getAddress());
        // Only the category id is stored; prepareNote and getNotes rebuild the Category object
        // from it.
        map.put(KEY_CATEGORY, note.getCategory() != null ? note.getCategory().getId() : null);
        // Null lock and checklist flags are stored as false.
        map.put(KEY_LOCKED, note.isLocked() != null && note.isLocked());
        map.put(KEY_CHECKLIST, note.isChecklist() != null && note.isChecklist());

        try {
            // The MutableDocument already has its generated id here, which set_noteid reads right
            // after the save.
            MutableDocument documentOfNote = new MutableDocument(map);
            boolean result = saveDocToDB(documentOfNote);

            // Attachments and tags are written only after the note has an id, because each
            // attachment records that note id.
            if (result) {
                note.set_noteid(documentOfNote.getId());
                List<String> attachmentsIds = new ArrayList<>();
                List<String> tagsIds = new ArrayList<>();

                // The loop walks a copy, so changes to the note's own list during the loop cannot
                // break the iteration.
                ArrayList<Attachment> attachments = new ArrayList<>(note.getAttachmentsList());
                for (Attachment attachment : attachments) {

                    // Attachments still loading or with neither a uri nor a uri path are skipped
                    // and so left out of the stored id list.
                    if (!attachment.isLoading() && (attachment.getUri() != null || attachment.getUriPath() != null)) {
                        // A null or empty database id sets the flag that starts the attachment
                        // sync at the end.
                        if (attachment.getDbId() == null || attachment.getDbId().equals("")) {
                            syncAttachments = true;
                        }
                        attachment.setNoteId(note.get_id());
                        // updateAttachment creates or updates the attachment document and returns
                        // the attachment carrying its database id.
                        attachment = updateAttachment(attachment, note);
                        attachmentsIds.add(attachment.getDbId());
                    }
                }

                List<Tag> tags = new ArrayList<>(note.getTags());
                Map<String, String> tagsCache = new HashMap<>();
                // New tags are de-duplicated by lowercased, trimmed text: a tag without a database
                // id whose text was already seen in this loop is skipped. Example: new tags "Work"
                // and " work " produce one tag document.
                for (Tag tag : tags) {
                    String tagText = tag.getText() == null ? null : tag.getText().toLowerCase().trim();
                    if (tagText != null && tag.getDbId() == null && tagsCache.get(tagText) != null) {
                        continue;
                    }
                    // Every remaining tag goes through updateTag, so existing tag documents are
                    // also rewritten with the model's colour, name and count.
                    tag = updateTag(tag, note);
                    tagsCache.put(tagText, tag.getDbId());
                    tagsIds.add(tag.getDbId());
                }

                // Reloads the just-saved note to attach the attachment and tag id lists, which
                // could only be built after the first save gave the note its id.
                Document docOfNote = getDatabase().getDocument(note.get_id());
                MutableDocument _docOfNote = docOfNote.toMutable();
                _docOfNote.setValue(KEY_ATTACHMENTS, attachmentsIds);
                _docOfNote.setValue(KEY_TAGS, tagsIds);
                saveDocToDB(_docOfNote);

                note.setSaved(result);
                // Clears the memoized counts for the note's category, its parent and its group so
                // the next count query recomputes them.
                invalidateCountCache(note);
            }

        } catch (Exception exc) {

            // Errors are reported and the note is returned as it stood; attachment sync is not
            // started on this path.
            Utilities.handleException(exc);
            return note;
        }

        // Sync starts only after the note and its attachment documents are stored.
        if (syncAttachments) {
            ObsaVan.getInstance().startAttachmentsSync();
        }
        return note;
    }

    /**
     * Copies the stored version of a note into a separate note_revision document before an update
     * overwrites it. It runs only when the model reports changed content and the stored note
     * exists. When the revision list has reached the limit from FeaturesHelper, the oldest id at
     * the front is deleted first. Example: limit 3 and ids [a, b, c] deletes a, then appends the
     * new id, giving [b, c, d]. The list is set only on the model; updateNote writes it to
     * version_nos.
     */
    private void createNoteRevision(Note note) {

        try {
            if (note == null || !note.isContentChanged()) {
                return;
            }

            // Reads the stored copy, not the edited model, so the revision holds the content as it
            // was before this update.
            Note existingNote = getNote(note.get_id());

            if (existingNote != null) {
                int maxNoOfRevision = FeaturesHelper.getMaxNofOfRevision();
                List<String> versionNos = note.getRevisions();
                // Only the oldest id is removed on each call.
                if (versionNos.size() >= maxNoOfRevision) {
                    String versionNoToBeRemoved = versionNos.get(0);
                    boolean deleted = deleteNote(versionNoToBeRemoved);

                    FirebaseCrashlytics.getInstance().log("Deleting Note " + versionNoToBeRemoved + " Deleted " + deleted);
                    versionNos.remove(versionNoToBeRemoved);
                }

                // Clearing the id makes createNote build a new document; the copy points back to
                // the live note through linked_note_id and gets its own creation time.
                existingNote.set_noteid(null);
                existingNote.setLinkedNoteId(note.get_id());
                existingNote.setCreation(Calendar.getInstance().getTimeInMillis());

                // saveToCloud false keeps the stored last_modification on the copy, and true for
                // noteRevision stores it as note_revision.
                Note newNoteRevision = createNote(existingNote, false, true);
                if (newNoteRevision != null) {
                    versionNos.add(newNoteRevision.get_id());
                    note.setRevisions(versionNos);
                }
            }
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
    }

    /**
     * Writes every editable field of the model onto its existing document, after first
     * snapshotting the stored version as a revision. Empty notes are not saved. A note without an
     * id, or whose document is gone, is created through createNote instead. Attachments and tags
     * are saved as their own documents, and only their ids are stored on the note. The group
     * channel is rebuilt from the note's current group.
     */
    public Note updateNote(Note note, boolean saveToCloud) {

        if (Utilities.isEmptyNote(note)) {
            // Nothing to save
            return note;
        }
        boolean syncAttachments = false;
        if (note.get_id() != null) {

            String content = note.getContent();
            List<String> channels = new ArrayList<>();
            channels.add(CHANNELS_PREFIX + Utilities.getUserId());

            // getDocument returns null for an unknown or deleted id, which sends control to the
            // create branch at the end.
            Document documentOfNote = getDatabase() == null ? null : getDatabase().getDocument(note.get_id());
            if (documentOfNote != null) {
                // Has to run before the fields below change, because it copies the stored
                // document's content.
                createNoteRevision(note);
                MutableDocument _documentOfNote = documentOfNote.toMutable();
                _documentOfNote.setString(KEY_TITLE, note.getTitle());
                _documentOfNote.setString(KEY_CONTENT, content);
                _documentOfNote.setString(KEY_CONTENT_OLD_EDITOR, note.getContentOldEditor());
                _documentOfNote.setLong(KEY_LAST_MODIFICATION, saveToCloud ? Calendar.getInstance().getTimeInMillis() : note.getLastModification() != null ? note.getLastModification() : Calendar.getInstance().getTimeInMillis());
                _documentOfNote.setLong(KEY_LAST_ACCESSED, note.getLastAccessed() != null ? note.getLastAccessed() : Calendar.getInstance().getTimeInMillis());
                // Creation is overwritten only when the model has a value, so a null never wipes
                // the stored time.
                if (note.getCreation() != null) {
                    _documentOfNote.setLong(KEY_CREATION, note.getCreation());
                }
                _documentOfNote.setLong(KEY_TRASHED_ON, note.getTrashedOn());
                _documentOfNote.setBoolean(KEY_ARCHIVED, note.isArchived());
                // Unpinning removes the key instead of writing false, keeping the same stored form
                // createNote produces.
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

                // The type is written as note on every update.
                _documentOfNote.setString(KEY_DOC_TYPE, TYPE_NOTE);
                _documentOfNote.setString(KEY_ADDRESS, note.getAddress());
                _documentOfNote.setString(KEY_CATEGORY, note.getCategory() != null ? note.getCategory().getId() : null);
                _documentOfNote.setBoolean(KEY_LOCKED, note.isLocked() != null ? note.isLocked() : false);
                _documentOfNote.setBoolean(KEY_CHECKLIST, note.isChecklist() != null ? note.isChecklist() : false);


                List<String> attachmentIds = new ArrayList<>();
                ArrayList<Attachment> attachments = new ArrayList<>(note.getAttachmentsList());
                for (Attachment attachment : attachments) {

                    // Same attachment rule as in createNote: loading attachments and ones without
                    // any uri are left out of the id list.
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
                // This maps a lowercased, trimmed tag text to the id listed for it in this loop.
                // Tags with null text are left out entirely.
                Map<String, String> tagsCache = new HashMap<>();
                List<Tag> tags = new ArrayList<>(note.getTags());
                for (Tag tag : tags) {
                    // Unlike createNote, tags that already have a database id are not re-saved
                    // here; only new tags go through updateTag, and tags with null text are
                    // dropped from the list.
                    if (tag.getText() != null) {
                        String tagText = tag.getText().toLowerCase().trim();
                        if (tag.getDbId() == null && tagsCache.get(tagText) != null) {
                            continue;
                        }
                        if (tag.getDbId() == null) {
                            tag = updateTag(tag, note);
                        }
                        // Only a tag that ended up with an id is remembered, so if its save
                        // failed, a later tag with the same text gets another try.
                        if (tag.getDbId() != null) {
                            tagsCache.put(tagText, tag.getDbId());
                        }
                        tagsIds.add(tag.getDbId());
                    }

                }

                // Keeps the user's channels and drops any group channel, then adds the current
                // group's channel back, so moving a note between groups, or out of one, leaves no
                // old group channel.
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
                    // A note with no group has group_id written as null rather than removed.
                    _documentOfNote.setString(KEY_GROUP_ID, null);
                }
                _documentOfNote.setArray(KEY_CHANNELS, new MutableArray(channelsList));
                _documentOfNote.setValue(KEY_ATTACHMENTS, attachmentIds);
                // Stores the revision id list that createNoteRevision may just have changed.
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
                // The id points to no document, so the error is reported and the note is saved as
                // a new document with a new id.
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
                return createNote(note, saveToCloud, false);
            }
        } else {
            return createNote(note, saveToCloud, false);
        }
    }

    /**
     * Rewrites only the tags list and last_modification of an existing note document. The stored
     * list is remaingingTagIds, or an empty list when null, plus the database id of each model tag
     * not already in it, so ids passed in stay even when the model no longer holds that tag. A
     * missing document is only reported; nothing is created.
     */
    public Note updateNoteTags(Note note, boolean applyServerTime,  List<String> remaingingTagIds) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null? null : getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                // applyServerTime true stamps the current time; false keeps the model's value
                // unless it is null.
                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());

                // A non-null list is changed in place, so the caller's list gains the model's tag
                // ids.
                if (remaingingTagIds == null)
                    remaingingTagIds = new ArrayList<>();

                // Example: remaining [t1] and model tags t1 and t2 store [t1, t2]; contains also
                // matches null, so at most one null id is added for tags without a database id.
                for (Tag baseTag : new ArrayList<>(note.getTags())) {

                    if(!remaingingTagIds.contains(baseTag.getDbId())) {

                        remaingingTagIds.add(baseTag.getDbId());
                    }
                }

                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                // Group channels are dropped from the document
                for (String channelName : (List<String>) (List) channelsArray.toList()) {
                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }
                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                mutableDoc.setValue("tags", remaingingTagIds);

                note.setSaved(saveDocToDB(mutableDoc));

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
            }
        }

        return note;

    }


    /**
     * Writes only the pin flag and last_modification onto the existing document. Like the other
     * single-field updaters below, it rewrites the channels list without any group channel, and a
     * missing document is only reported here.
     */
    public Note updateNotePinToTop(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null? null : getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());


                // Unpinning removes the key, keeping the stored form that createNote and
                // updateNote produce.
                if (note.isPinToTop()) {
                    mutableDoc.setBoolean("key_pin_to_top", note.isPinToTop());
                } else {
                    if (mutableDoc.contains("key_pin_to_top"))
                        mutableDoc.remove("key_pin_to_top");
                }

                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                note.setSaved(saveDocToDB(mutableDoc));

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
            }
        }

        return note;

    }


    /**
     * Writes last_accessed and last_modification only; a missing document is only reported.
     */
    public Note updateNoteLastAccessed(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null? null : getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());


                // A note without a last-accessed time is stamped with the current time.
                mutableDoc.setLong("last_accessed", note.getLastAccessed() == null ?
                                Calendar.getInstance().getTimeInMillis(): note.getLastAccessed() );

                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                note.setSaved(saveDocToDB(mutableDoc));

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
            }
        }

        return note;

    }

    /**
     * Writes trashed and trashed_on. A missing document is recreated through createNote, and the
     * count memo is cleared because trashed notes drop out of the category and group counts.
     */
    public Note updateNoteTrashed(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null? null : getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());


                // trashNote sets trashed_on to the current time when trashing and to 0 when
                // restoring, before calling here.
                mutableDoc.setLong("trashed_on", note.getTrashedOn());
                mutableDoc.setBoolean("trashed", note.isTrashed());


                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                boolean savedToDB = saveDocToDB(mutableDoc);

                // Runs whether or not the save worked, so the next count query rereads the
                // database either way.
                invalidateCountCache(note);

                note.setSaved(savedToDB);

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
                note = createNote(note, applyServerTime, false);
            }
        }

        return note;

    }

    /**
     * Writes only the lock flag; a missing document is recreated through createNote.
     */
    public Note updateNoteLocked(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null? null : getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());


                // A null lock flag is stored as false.
                mutableDoc.setBoolean("locked", note.isLocked() == null? false : note.isLocked());


                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                boolean savedToDB = saveDocToDB(mutableDoc);

                note.setSaved(savedToDB);

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
                note = createNote(note, applyServerTime, false);
            }
        }

        return note;

    }

    /**
     * Writes only the archived flag; archiveNote sets it on the model before calling here, and a
     * missing document is recreated through createNote.
     */
    public Note updateNoteArchive(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:"+ Utilities.getUserId() );

        if( note.get_id() != null){

            Document updateDoc = getDatabase() == null? null : getDatabase().getDocument( note.get_id() );

            if( updateDoc != null){

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());



                mutableDoc.setBoolean( "archived" , note.isArchived()  );



                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for ( String channelName : (List<String>) (List) channelsArray.toList() ){

                    if( !channelName.startsWith("channel:group") )  {

                        finalChannelsList.add( channelName );
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList) );

                boolean savedToDB = saveDocToDB( mutableDoc );

                note.setSaved( savedToDB );

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
                note = createNote(note, applyServerTime, false);
            }
        }

        return note;

    }


    /**
     * Clears the memo for the category and its parent; the parent's entry holds a child count that
     * may change with this category.
     */
    public void invalidateCountCache(Category category){
        if( category != null ){
            invalidateCountCache( category.getId(), category.getParentId() );
        }
    }

    /**
     * Clears the memo entries for the note's category, that category's parent and the note's
     * group.
     */
    public void invalidateCountCache(Note note){
        if( note != null ){
            if( note.getCategory() != null ) {
                invalidateCountCache(note.getCategory().getId(), note.getCategory().getParentId());
            }
            if( note.getGroup() != null ){
                invalidateGroupCountCache(note.getGroup().getId() );
            }
        }
    }

    public void invalidateCountCache(BaseGroup group){
        if( group != null ){
            invalidateGroupCountCache( group.getId() );
        }
    }

    /**
     * Removes each non-null id from categoriesCounts; synchronized with getNotesCountByCategory,
     * so a removal cannot interleave with a refill.
     */
    public synchronized void invalidateCountCache(String ...ids ){

        if( ids != null ){
            try {

                for ( String categoryId : ids ){
                    if( categoryId != null )
                        categoriesCounts.remove( categoryId );
                }

            } catch ( Exception ex ){
                Utilities.handleException( ex );
            }

        }
    }

    /**
     * Same as the category version for groupsCounts, synchronized with getNotesCountByGroup.
     */
    public synchronized void invalidateGroupCountCache( String ...ids ){

        if( ids != null ){
            try {

                for ( String groupId : ids ){
                    if( groupId != null )
                        groupsCounts.remove( groupId );
                }

            } catch ( Exception ex ){
                Utilities.handleException( ex );
            }

        }
    }


    /**
     * Writes category_id, or null when the note has no category; a missing document is recreated.
     * getNotes also calls this with applyServerTime false to clear a category id whose category
     * document no longer exists.
     */
    public Note updateNoteCategory(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null? null : getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());


                // Only the id is stored; the category tree itself lives in the category documents.
                mutableDoc.setString("category_id",
                        note.getCategory() != null ? note.getCategory().getId() : null);


                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                boolean savedToDB = saveDocToDB(mutableDoc);


                note.setSaved(savedToDB);

            } else {

                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
                note = createNote(note, applyServerTime, false);
            }
        }

        return note;

    }


    /**
     * Writes the five location-reminder fields together; a missing document is recreated through
     * createNote.
     */
    public Note updateNoteLocationReminder(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null ? null : getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());


                mutableDoc.setString("location_reminder_address", note.getLocationReminderAddress());
                mutableDoc.setDouble("location_reminder_latitude", note.getLocationReminderLatitude());
                mutableDoc.setDouble("location_reminder_longitude", note.getLocationReminderLongitude());
                mutableDoc.setDouble("location_reminder_radius", note.getLocationReminderRadius());
                // A fired_at of 0 keeps the note in the not-fired location reminder queries.
                mutableDoc.setLong("location_reminder_fired_at", note.getLocationReminderFiredAt());



                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                boolean savedToDB = saveDocToDB(mutableDoc);


                note.setSaved(savedToDB);

            } else {

                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
                note = createNote(note, applyServerTime, false);
            }
        }

        return note;

    }


    /**
     * Writes alarm, reminder_fired and recurrence_rule together; a missing document is only
     * reported.
     */
    public Note updateNoteAlarm(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null? null :getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());


                // The reminder queries treat an alarm of 0 as no time reminder.
                mutableDoc.setLong("alarm", note.getAlarm());
                mutableDoc.setBoolean("reminder_fired", note.isReminderFired());

                mutableDoc.setString("recurrence_rule", note.getRecurrenceRule());

                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                boolean savedToDB = saveDocToDB(mutableDoc);


                note.setSaved(savedToDB);

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
            }
        }

        return note;

    }

    /**
     * Writes the three alarm times onto an existing event document and strips group channels. The
     * event is returned as given whether or not the save worked.
     */
    public Event updateEventAlarm(Event event) {

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        // An event without a database id is returned untouched.
        if (event.getDbId() != null) {

            Document updateDoc = getDatabase() == null ? null : getDatabase().getDocument(event.getDbId());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("event_alarm_one", event.getAlarm1());
                mutableDoc.setLong("event_alarm_two", event.getAlarm2());
                mutableDoc.setLong("event_alarm_three", event.getAlarm3());


                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));

                saveDocToDB(mutableDoc);
            }

        }

        return event;

    }

    /**
     * Saves each ready attachment as its own document and replaces the note's attachments list
     * with their ids in model order. Attachments left out of the model are simply no longer listed
     * on the note. A missing note document is only reported.
     */
    public Note updateNoteAttachments(Note note, boolean applyServerTime) {

        if (Utilities.isEmptyNote(note)) {
            return note;
        }

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

        if (note.get_id() != null) {

            Document updateDoc = getDatabase() == null? null :getDatabase().getDocument(note.get_id());

            if (updateDoc != null) {

                MutableDocument mutableDoc = updateDoc.toMutable();

                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());



                List<String> attachments = new ArrayList<>();

                boolean attachmentsSynchAdded = false;

                // Iterating a copy keeps the loop safe if the note's own list changes meanwhile.
                for (Attachment attachment : new ArrayList<>(note.getAttachmentsList())) {

                    if (!attachment.isLoading() && (attachment.getUri() != null || attachment.getUriPath() != null)) {

                        if (attachment.getDbId() == null || attachment.getDbId().equals("")) {
                            attachmentsSynchAdded = true;
                        }

                        attachment.setNoteId(note.get_id());

                        Attachment updatedAttachment = updateAttachment(attachment, note);

                        attachments.add(updatedAttachment.getDbId());

                    }
                }


                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                for (String channelName : (List<String>) (List) channelsArray.toList()) {

                    if (!channelName.startsWith("channel:group")) {

                        finalChannelsList.add(channelName);
                    }

                }

                mutableDoc.setArray("channels", new MutableArray(finalChannelsList));


                // Replaces the whole list, so the order of ids follows the model's list.
                mutableDoc.setValue("attachments", attachments);


                boolean savedToDB = saveDocToDB(mutableDoc);

                note.setSaved(savedToDB);

                // New attachments have to be uploaded
                if (attachmentsSynchAdded) {
                    ObsaVan.getInstance().startAttachmentsSync();
                }

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
            }
        }

        return note;

    }

    /**
     * Counts every document of every type, revisions included; 0 when there is no database.
     */
    public long getNoOfDocs(){
        return getDatabase() == null ? 0 : getDatabase().getCount();
    }


    /**
     * Total stored bytes of attachments not flagged deleted. Example: attachment A with size 50
     * and no original_size, and B with size 30 and original_size 80, give 50 from this query plus
     * 80 from getAttachmentsOriginalSize, 130 in all.
     */
    public long getAttachmentsSize(){
        // An attachment with no original_size, 0 or missing, adds its size here, while one with it
        // adds only through the original-size query, so no file is counted twice.
        Expression expression = Expression.property("type").equalTo(Expression.string("attachment"))
                .and( Expression.property("original_size").equalTo(Expression.intValue(0)).or( Expression.property("original_size").isNullOrMissing() ) )
                .and( Expression.property("is_deleted").equalTo(Expression.intValue(0)).or( Expression.property("is_deleted").isNullOrMissing() ) );

        Query query = QueryBuilder.select( SelectResult.expression( Function.sum(Expression.property("size" ) )  ))
                .from(DataSource.database( getDatabase()) )
                .where( expression );

        try {
            Iterator<Result> iterator = query.execute().iterator();

            if( iterator.hasNext() ){
                // getLong reads a null sum, which is what no matching rows give, as 0.
                return iterator.next().getLong(0) + getAttachmentsOriginalSize();
            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException( e );
        }

        return 0;
    }

    /**
     * Sums original_size over attachments not flagged deleted; documents without the field add
     * nothing.
     */
    public long getAttachmentsOriginalSize(){

        Expression expression = Expression.property("type").equalTo(Expression.string("attachment"))
                .and( Expression.property("is_deleted").equalTo(Expression.intValue(0)).or( Expression.property("is_deleted").isNullOrMissing() ) );

        Query query = QueryBuilder.select( SelectResult.expression( Function.sum(Expression.property("original_size" ) )  ))
                .from(DataSource.database( getDatabase()) )
                .where( expression );

        try {
            Iterator<Result> iterator = query.execute().iterator();

            if( iterator.hasNext() ){
                return iterator.next().getLong(0);
            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException( e );
        }

        return 0;
    }

  /**
   * Same split as getAttachmentsSize, limited to attachments whose creation time falls within the
   * current calendar month.
   */
  public long getAttachmentsSizeForCurrentMonth() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.DATE, 1);

    CalendarUtils.stripTime(calendar);

    long startDate = calendar.getTimeInMillis();

    // The window runs from the first of the month to the same time of day on its last day, both
    // taken after CalendarUtils.stripTime; between includes both ends. Example: a 30-day month
    // spans day 1 to day 30.
    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

    long endDate = calendar.getTimeInMillis();

    // This half also requires sync true, so only uploaded attachments without an original size
    // count; the original-size half below does not check sync.
    Where where = QueryBuilder
        .select(SelectResult.expression(Function.sum(Expression.property("size"))))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("attachment"))
                .and(Expression.property("original_size").equalTo(Expression.intValue(0))
                    .or(Expression.property("original_size").isNullOrMissing()))
                .and(Expression.property("is_deleted").equalTo(Expression.intValue(0))
                    .or(Expression.property("is_deleted").isNullOrMissing()))
                .and(Expression.property("creation")
                    .between(Expression.longValue(startDate), Expression.longValue(endDate)))
                .and(Expression.property("sync").equalTo(Expression.booleanValue(true)))
        );
    try {
      Iterator<Result> results = where.execute().iterator();
      if (results.hasNext()) {
        Result result = results.next();
        return result.getLong(0) + getAttachmentsOriginalSizeForCurrentMonth();
      }
    } catch (CouchbaseLiteException e) {
      Utilities.handleException(e);
    }

    return 0;
  }

  /**
   * Sums original_size for attachments not flagged deleted and created within the current month
   * window, computed as in getAttachmentsSizeForCurrentMonth.
   */
  public long getAttachmentsOriginalSizeForCurrentMonth() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.DATE, 1);

    CalendarUtils.stripTime(calendar);

    long startDate = calendar.getTimeInMillis();

    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

    long endDate = calendar.getTimeInMillis();

    Where where = QueryBuilder
        .select(SelectResult.expression(Function.sum(Expression.property("original_size"))))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("attachment"))
                .and(Expression.property("is_deleted").equalTo(Expression.intValue(0))
                    .or(Expression.property("is_deleted").isNullOrMissing()))
                .and(Expression.property("creation")
                    .between(Expression.longValue(startDate), Expression.longValue(endDate))));

    try {
      Iterator<Result> results = where.execute().iterator();
      if (results.hasNext()) {
        Result result = results.next();
        return result.getLong(0);
      }
    } catch (CouchbaseLiteException e) {
      Utilities.handleException(e);
    }

    return 0;
  }

  /**
   * Rebuilds a full Note from one stored document: attachments through getAttachment, tags by
   * reading each tag document, category and group by id, revision ids, then every scalar field.
   * Ids whose documents are gone are skipped. The row reader in getNotes repeats this field
   * mapping, so a new field has to be added to both.
   */
  private Note prepareNote(Document doc) {
    Note note = new Note();
    List<Attachment> attachments = new ArrayList<>();
    List tags = new ArrayList<>();
    List<Object> attachmentsList;

    // A document without an attachments key is read as having none.
    if (doc.getArray("attachments") != null) {
      attachmentsList = doc.getArray("attachments").toList();
    } else {
      attachmentsList = new ArrayList<>();
    }

    if (attachmentsList != null) {
      //load the attachments
      for (String attachmentId : (List<String>) (List) attachmentsList) {
        Attachment attachment = getAttachment(attachmentId);
        if (attachment != null) {
          attachments.add(attachment);
        }
      }
    }

    // Each tag id is fetched as a document; ids with no document are dropped from the note.
    if (doc.getArray("tags") != null) {
      List<Object> list = doc.getArray("tags").toList();
      if (list != null) {
        for (String tag : (List<String>) (List) list) {
          if (tag == null) {
            continue;
          }

          // A null database is treated like a missing tag document.
          Database db = getDatabase();
          Document deletedDoc = db == null ? null : db.getDocument(tag);
          if (deletedDoc != null) {
            Array channelsArray = deletedDoc.getArray("channels");
            List<Object> channels = new ArrayList<>();

            if (channelsArray != null) {
              for (String channel : (List<String>) (List) channelsArray.toList()) {
                // Group channels are not copied onto the tag model.
                if (channel.startsWith("channel:group")) {
                  continue;
                }
                channels.add(channel);
              }
            }

            BaseTag tagData = new Tag();
            tagData.setChannels(channels);
            tagData.setColor(deletedDoc.getString("color"));
            tagData.setCount(deletedDoc.getLong("tag_count"));
            tagData.setText(deletedDoc.getString("tag_name"));
            tagData.setDbId(tag);
            tags.add(tagData);
          }
        }
      }
    }

    //set the group and category, if any
    Category category = getCategory(doc.getString("category_id"));
    // A category id whose document is gone leaves the note without a category.
    if (category != null) {
      note.setCategory(category);
    }

    Group group = getGroup(doc.getString("group_id"));
    if (group != null) {
      note.setGroup(group);
    }

    // Revision fields are read in their own try, so a bad value is reported without losing the
    // rest of the note.
    try {
      note.setLinkedNoteId(doc.getString("linked_note_id"));

      Array revisionsRef = doc.getArray("version_nos");
      List<String> revisionsTmp = new ArrayList<>();
      if (revisionsRef != null) {
        List<Object> revisions = revisionsRef.toList();
        // Only string entries are kept; other values in version_nos are skipped.
        for (Object revNo : revisions) {
          if (revNo instanceof String) {
            revisionsTmp.add((String) revNo);
          }
        }
      }
      note.setRevisions(revisionsTmp);
    } catch (Exception e) {
      Utilities.handleException(e);
    }

    note.setTitle(doc.getString("title"));
    note.setTags(tags);
    note.setAttachmentsList(attachments);
    note.set_deleted(doc.getString("_deleted"));
    // The note id is the document id, not a stored property.
    note.set_noteid(doc.getId());
    note.set_rev(doc.getString("_rev"));
    note.setAddress(doc.getString("address"));
    // getBoolean, getLong, getDouble and getInt give false or 0 for missing keys, so absent fields
    // read as unset instead of failing.
    note.setArchived(doc.getBoolean("archived"));
    note.setPinToTop(doc.getBoolean("key_pin_to_top"));
    note.setChecklist(doc.getBoolean("checklist"));
    note.setContent(doc.getString("content"));
    note.setContentOldEditor(doc.getString("content_old_editor"));
    note.setCreation(doc.getLong("creation"));
    note.setLastAccessed(doc.getLong("last_accessed"));
    note.setLastModification(doc.getLong("last_modification"));
    note.setTrashedOn(doc.getLong("trashed_on"));
    note.setLatitude(doc.getDouble("latitude"));
    note.setLinkPreviewImageUrl(doc.getString("link_preview_image_url"));
    note.setLocked(doc.getBoolean("locked"));
    note.setLongitude(doc.getDouble("longitude"));
    note.setLocationReminderAddress(doc.getString("location_reminder_address"));
    note.setLocationReminderLatitude(doc.getDouble("location_reminder_latitude"));
    note.setLocationReminderLongitude(doc.getDouble("location_reminder_longitude"));
    note.setLocationReminderRadius(doc.getDouble("location_reminder_radius"));
    note.setLocationReminderFiredAt(doc.getLong("location_reminder_fired_at"));
    note.setRecurrenceRule(doc.getString("recurrence_rule"));
    note.setReminderFired(doc.getBoolean("reminder_fired"));
    note.setTrashed(doc.getBoolean("trashed"));
    note.setAlarm(doc.getLong("alarm"));
    note.setSelectedBgColor(doc.getInt("selected_bg_color"));
    note.setSelectedTextColor(doc.getInt("selected_text_color"));
    note.setSelectedTextContentColor(doc.getInt("selected_text_content_color"));

    return note;
  }

  /**
   * Returns null for a null id, no database, no document, or a document whose type is not note
   * (case ignored), so revisions and other document kinds never come back as notes.
   */
  public Note getNote(String noteId) {
    if (noteId == null) {
      return null;
    }
    Database db = ObsaVan.getInstance().getDatabase();
    if (db != null) {
      Document doc = db.getDocument(noteId);
      if (doc != null) {
        String type = doc.getString("type");
        // A note_revision document fails this test; getNoteRevision reads those.
        if (type != null && type.equalsIgnoreCase("note")) {
          return prepareNote(doc);
        }
      }
    }
    return null;
  }

  /**
   * Counterpart of getNote for note_revision documents; the result is flagged as a revision.
   */
  public Note getNoteRevision(String revisionId) {
    if (revisionId == null) {
      return null;
    }
    Document doc = ObsaVan.getInstance().getDatabase().getDocument(revisionId);
    if (doc != null) {
      String type = doc.getString("type");
      if (type != null && type.equalsIgnoreCase("note_revision")) {
        Note revision = prepareNote(doc);
        revision.setRevision(true);
        return revision;
      }
    }
    return null;
  }

  /**
   * withNav true follows the screen the user is on; false returns every note.
   */
  public List<Note> getAllNotes(Boolean withNav) {
    if (withNav) {
      return getAllNotes(Navigation.getNavigation());
    } else {
      return getAllNotes();
    }
  }

  /**
   * Maps a navigation index to a list query: 0 active, 1 archived, 2 reminders, 3 checklists, 4
   * trash, 5 uncategorized, 6 one category, 7 one group, 9 tags. For 6, 7 and 9 the id or ids come
   * from Navigation.getCategory(). Any other index, 8 included, returns all notes.
   * getAllNotesCount has to keep the same mapping.
   */
  public List<Note> getAllNotes(int navigation) {
    switch (navigation) {
      case 0:
        return getNotesActive();
      case 1:
        return getNotesArchived();
      case 2:
        // Past reminders are included only when the settings_filter_past_reminders preference is
        // on; off by default.
        return getNotesWithReminder(prefs.getBoolean("settings_filter_past_reminders", false));
      case 3:
        return getNotesCheckLists();
      case 4:
        return getNotesTrashed();
      case 5:
        return getNotesUncategorized();
      case 6:
        return getNotesByCategory(Navigation.getCategory());
      case 7:
        return getNotesByGroup(Navigation.getCategory());
      case 9:
        return getNotesByTag(Navigation.getCategory());
      default:
        return getAllNotes();
    }
  }

  /**
   * Count counterpart of getAllNotes(int) with the same index mapping, so list and badge counts
   * agree.
   */
  public int getAllNotesCount(int navigation) {
    switch (navigation) {
      case 0:
        return getNotesActiveCount();
      case 1:
        return getNotesArchivedCount();
      case 2:
        return getNotesWithReminderCount(prefs.getBoolean("settings_filter_past_reminders", false));
      case 3:
        return getNotesCheckListsCount();
      case 4:
        return getNotesTrashedCount();
      case 5:
        return getNotesUncategorizedCount();
      case 6:
        return getNotesByCategoryCount(Navigation.getCategory(), true);
      case 7:
        return getNotesByGroupCount(Navigation.getCategory());
      case 9:
        return getNotesByTagCount(Navigation.getCategory());
      default:
        return getAllNotesCount();
    }
  }

  /**
   * Every note whatever its trashed or archived state; the type test keeps revisions out.
   */
  public List<Note> getAllNotes() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note")));

    return getNotes(where, true, null, null);
  }

  public int getAllNotesCount() {
    Select select = getCountSelectBuilder();

    Where where = select.from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note")));

    return getCountFromQuery(where);
  }

  /**
   * Notes that are neither trashed nor archived.
   */
  public List<Note> getNotesActive() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1))
                    .and(Expression.property("archived").notEqualTo(Expression.intValue(1)))
                ));

    return getNotes(where, true, null, null);
  }

  /**
   * Reads the count aliased total_count from the first row; a query failure yields 0. The query
   * must be built on getCountSelectBuilder so that alias exists.
   */
  private int getCountFromQuery(Where query) {
    try {
      ResultSet result = query.execute();
      Result singleResult = result.next();
      // A COUNT query always returns one row, even when nothing matches.
      return singleResult.getInt("total_count");
    } catch (CouchbaseLiteException e) {
      Utilities.handleException(e);
    }

    return 0;
  }

  public int getNotesActiveCount() {
    Select select = getCountSelectBuilder();

    Where where = select.from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1))
                    .and(Expression.property("archived").notEqualTo(Expression.intValue(1)))
                ));

    return getCountFromQuery(where);
  }

  /**
   * Every tag document, sorted by name through getTags.
   */
  public List<Tag> getAllTags() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(Expression.property("type").equalTo(Expression.string("tag")));

    return getTags(where);
  }

  /**
   * Exact match ignoring case: both the stored name and the argument are lowercased, but the
   * argument is not trimmed, unlike findTagsByName.
   */
  public List<Tag> getTagsByName(String tagText) {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(Expression.property("type").equalTo(Expression.string("tag"))
            .and(Function.lower(Expression.property("tag_name")).equalTo(Expression.string(tagText.toLowerCase()))));

    return getTags(where);
  }

  /**
   * Substring match: the lowercased, trimmed text is wrapped in % wildcards, so "ab" finds "Label"
   * and "abc". A % or _ typed in the text also acts as a wildcard.
   */
  public List<Tag> findTagsByName(String tagName) {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(Expression.property("type").equalTo(Expression.string("tag"))
            .and(Function.lower(Expression.property("tag_name")).like(Expression.string("%" + tagName.toLowerCase().trim() + "%"))));

    return getTags(where);
  }

  /**
   * Results are sorted by tag_name. SelectResult.all() nests each document under the database name
   * "obsavan-notes", and Meta.id arrives as "id". Rows whose _removed flag is true are
   * skipped.
   */
  public List<Tag> getTags(Where query) {
    List<Tag> items = new ArrayList<>();
    // Ordering is added here, so callers pass an unordered Where.
    Query orderedQuery = query.orderBy(Ordering.property("tag_name").ascending());
    try {
      ResultSet result = orderedQuery.execute();
      for (Result singleResult : result) {
        Dictionary dict = singleResult.getDictionary("obsavan-notes");

        if (singleResult.getBoolean("_removed")) {
          continue;
        }

        Tag tag = new Tag();
        tag.setColor(dict.getString("color"));
        tag.setText(dict.getString("tag_name"));
        tag.setDbId(singleResult.getString("id"));
        tag.setCount(dict.getLong("tag_count"));
        items.add(tag);
      }
    } catch (CouchbaseLiteException e) {
      Utilities.handleException(e);
    }

    return items;
  }

  /**
   * Archived notes that are not trashed.
   */
  public List<Note> getNotesArchived() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1))
                    .and(Expression.property("archived").equalTo(Expression.intValue(1)))
                ));

    return getNotes(where, true, null, null);
  }

  /**
   * COUNT over a constant string, so every matching row counts whatever fields it has; the alias
   * is what getCountFromQuery reads back.
   */
  private Select getCountSelectBuilder() {
    return QueryBuilder
        .select(SelectResult.expression(Function.count(Expression.string("*"))).as("total_count"));
  }

  public int getNotesArchivedCount() {
    Select select = getCountSelectBuilder();

    Where where = select.from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1))
                    .and(Expression.property("archived").equalTo(Expression.intValue(1)))
                ));

    return getCountFromQuery(where);
  }

  /**
   * Every trashed note, archived or not.
   */
  public List<Note> getNotesTrashed() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").equalTo(Expression.intValue(1))
                ));

    return getNotes(where, true, null, null);
  }

  public int getNotesTrashedCount() {
    Select select = getCountSelectBuilder();

    Where where = select.from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").equalTo(Expression.intValue(1))
                ));

    return getCountFromQuery(where);
  }

  /**
   * Checklists in any state, trashed and archived ones included.
   */
  public List<Note> getNotesCheckLists() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("checklist").equalTo(Expression.booleanValue(true))
                ));

    return getNotes(where, true, null, null);
  }

  public int getNotesCheckListsCount() {
    Select select = getCountSelectBuilder();

    Where where = select.from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("checklist").equalTo(Expression.booleanValue(true))
                ));

    return getCountFromQuery(where);
  }

  /**
   * A note counts as uncategorized when category_id is null, missing or the empty string, and it
   * is not trashed.
   */
  public List<Note> getNotesUncategorized() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1))
                    .and(Expression.property("category_id").isNullOrMissing()
                        .or(Expression.property("category_id").equalTo(Expression.string(""))))
                ));

    return getNotes(where, true, null, null);
  }

  public int getNotesUncategorizedCount() {
    Select select = getCountSelectBuilder();

    Where where = select.from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1))
                    .and(Expression.property("category_id").isNullOrMissing()
                        .or(Expression.property("category_id").equalTo(Expression.string(""))))
                ));

    return getCountFromQuery(where);
  }

  /**
   * Non-trashed notes with both latitude and longitude non-zero; 0 stands for no position here.
   */
  public List<Note> getNotesWithLocation() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(
            Expression.property("type").equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1))
                    .and(Expression.property("latitude").notEqualTo(Expression.intValue(0)))
                    .and(Expression.property("longitude").notEqualTo(Expression.intValue(0)))
                ));

    return getNotes(where, true, null, null);
  }

  /**
   * Counts runs of letters in the title and then the content; any non-letter ends a word, digits
   * included. Example: "Hi, you" counts 2: "Hi" ends at the comma and "you" ends at the last
   * character. A single letter "a" counts 1.
   */
  public int getWords(Note note) {
    boolean word;
    int numLetters;
    int numWords = 0;
    String str[] = {note.getTitle(), note.getContent()};
    //counting words...
    for (int x = 0; x < str.length; x++) {
      // The last index is tracked because a word that runs to the end of the string has no
      // following non-letter to close it.
      numLetters = str[x].length() - 1;
      word = false;
      for (int i = 0; i < str[x].length(); i++) {
        if (Character.isLetter(str[x].charAt(i)) && i != numLetters) {
          word = true;
        } else if (!Character.isLetter(str[x].charAt(i)) && word) {
          // A non-letter after letters closes one word; repeated separators add nothing because
          // the flag is already cleared.
          numWords++;
          word = false;
        } else if ((Character.isLetter(str[x].charAt(i)) && i == numLetters)) {
          // A letter in the last position closes the word on the spot.
          numWords++;
        }
      }
    }

    return numWords;
  }

  /**
   * Title length plus content length in chars, whitespace and every other char included.
   */
  public int getChars(Note note) {
    int noOfChars;
    int s = note.getTitle().length();
    s += note.getContent().length();
    noOfChars = s;
    return noOfChars;
  }

  /**
   * Returns true when compaction completes; saveDocToDB also calls this between save retries.
   */
  public boolean compactDB() {
    try {
      getDatabase().compact();
      return true;
    } catch (CouchbaseLiteException e) {
      Utilities.handleException(e);
    }

    return false;
  }

  /**
   * Exports every document as a JSON object of its properties with the document id added as _id.
   * Any failure stops the export and returns what was gathered up to that point.
   */
  public JSONArray getAllDocs() {
    JSONArray items = new JSONArray();
    From query = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()));

    try {
      ResultSet result = query.execute();
      for (Result singleResult : result) {
        Dictionary dict = singleResult.getDictionary("obsavan-notes");
        // Rows without a property dictionary are skipped.
        if (dict == null) {
          continue;
        }

        JSONObject jsonObject = new JSONObject(dict.toMap());
        // The id is taken from the Meta.id column, since it is not among the document's
        // properties.
        jsonObject.put("_id", singleResult.getString("id"));
        items.put(jsonObject);
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
    return items;
  }

  /**
   * Looks the id up in attachmentCache, passing a loader that reads the document and builds the
   * Attachment; a null id or a missing document gives null.
   */
  public Attachment getAttachment(String attachmentId) {
    if (attachmentId == null) {
      return null;
    }

    return attachmentCache.get(attachmentId, key -> {
      Document doc = getDatabase() == null ? null : getDatabase().getDocument(attachmentId);
      if (doc != null) {
        Attachment att = buildAttachmentFromDoc(doc, attachmentId);
        return att;
      }

      return null;
    });
  }

    /**
     * Copies the stored fields onto a new Attachment, keeping only non-group channels;
     * updateAttachment puts the group channel back from the note when it saves again.
     */
    public Attachment buildAttachmentFromDoc(Document rec, String docId) {

        Array channelsJsonArr = rec.getArray("channels");
        List<Object> channels = new ArrayList<>();
        if (channelsJsonArr != null) {
            List<String> channels1 = (List<String>) (List) channelsJsonArr.toList();
            for (String ch : channels1) {
                // Group channels are dropped here and rebuilt from the note on save.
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

    /**
     * Full load: attachments, tags, category and group are filled in.
     */
    public List<Note> getNotes(Where where, boolean isMinimizedContent, final String qryColumnName, final String qryColumnOrder) {
        return getNotes(where, isMinimizedContent, qryColumnName, qryColumnOrder, true);
    }

    /**
     * Runs a note query and turns each row into a Note. With a null column or order, sorting comes
     * from preferences; pinned notes are always ordered first. fullLoad false skips attachments,
     * tags, category and group, and with them the stale-category clean-up. isMinimizedContent
     * shortens the content and ends the attachment list after the first non-editor attachment.
     * Notes of other users' groups the user has not joined are dropped.
     */
    public List<Note> getNotes(Where where, boolean isMinimizedContent, final String qryColumnName, final String qryColumnOrder, boolean fullLoad) {
        boolean showTagsInList = Utilities.isShowTagsInListEnabled();
        String order = qryColumnOrder;
        String column = qryColumnName;
        // Both column and order must be given for the caller's sort to apply; otherwise both come
        // from preferences.
        if (column == null || order == null) {

            if (Navigation.checkNavigation(2)) {
                column = "alarm";
            } else {
                column = prefs.getString("sorting_column", "creation");
                // On the trash screen a separate sorting_column_trashed preference overrides the
                // general column.
                if (Navigation.getNavigation() == 4) {
                    column = prefs.getString("sorting_column_trashed", column);
                }
            }

            // Example: column title with no stored sorting_order gives " ASC ", column creation
            // gives " DESC "; the padding is removed by the trim below.
            boolean isText = "title".equals(column) || "alarm".equals(column);
            order = prefs.getString("sorting_order", isText ? " ASC " : " DESC ");
        }

        Query qry;
        // Any order string other than ASC, ignoring case and padding, sorts descending.
        if (order.trim().equalsIgnoreCase("ASC")) {
            qry = where.orderBy(Ordering.property("key_pin_to_top").descending(), Ordering.property(column).ascending());
        } else {
            qry = where.orderBy(Ordering.property("key_pin_to_top").descending(), Ordering.property(column).descending());
        }


        List<Note> notes = new ArrayList<>();
        // Per-call memo of category id to Category, so notes sharing a category cost one lookup;
        // at the end it also feeds the locked-category pass.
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

                // Rows flagged removed are skipped before any work is done on them.
                if (isRemoved)
                    continue;

                final Note note = new Note();

                boolean needsCategoryUpdate = false;
                // Light loads skip every lookup in this block, leaving attachments, tags, category
                // and group unset.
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

                                    // Editor-media attachments before the first normal one are
                                    // kept; in minimized mode the list stops at that first normal
                                    // one.
                                    if (!attachment.isEditorMedia() && isMinimizedContent) {
                                        break;
                                    }
                                }

                            }
                        }

                    }

                    if (rec.getArray("tags") != null) {

                        List<String> tagIds = (List<String>) (List) rec.getArray("tags").toList();
                        // The non-null tag ids are kept on the note whether or not tag objects are
                        // built; getStats counts them.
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

                        // Tag documents are read only when the show-tags-in-list setting is on;
                        // otherwise the note's tag list stays empty.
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

                    // Category lookups go through the per-call map first, then getCategory.
                    String categoryId = rec.getString("category_id");
                    if (categoryId != null) {
                        Category category = categories.containsKey(categoryId) ? categories.get(categoryId) : null;
                        if (category == null) {
                            category = getCategory(categoryId);
                            // The category document is gone: the note's category stays unset and
                            // the row is marked so its stored category_id is cleared after the
                            // fields are read.
                            if (category == null) {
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
                    // A null or unknown group_id gives no group.
                    if (group != null) {
                        if (isOtherUserGroupAndNotJoined(group)) {
                            continue;
                        }
                        note.setGroup(group);
                    }
                    note.setAttachmentsList(attachmentsList);
                    note.setTags(tagsList);
                }

                // Revision fields are read in their own try, as in prepareNote.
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
                // The id comes from the Meta.id column, not from the property dictionary.
                note.set_noteid(result.getString("id"));
                note.set_rev(rec.getString("_rev"));
                note.setAddress(rec.getString("address"));
                note.setArchived(rec.getBoolean("archived"));
                note.setPinToTop(rec.getBoolean("key_pin_to_top"));
                note.setChecklist(rec.getBoolean("checklist"));
                // Minimized content is shortened by TextHelper.limitContent; search and statistics
                // pass false to get the whole text.
                if (!isMinimizedContent)
                    note.setContent(rec.getString("content"));
                else {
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

                // The write keeps the stored last_modification, because that value was read into
                // the note just above and applyServerTime is false.
                if (needsCategoryUpdate) {
                    updateNoteCategory(note, false);
                }

                notes.add(note);

            }

        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }

        // After the loop, child categories of the collected ones are filled in and their locks are
        // set from their parents; only on full loads.
        try {
            if (fullLoad)
                Utilities.setLockedCategoriesBasedOnParent(Utilities.populateChildCategories(categories, true));
        } catch (Exception exception) {
            Utilities.handleException(exception);
        }

        return notes;


    }

    /**
     * Reads one event document by id; a null id, no database or no document gives null.
     */
    public Event getEvent(String eventId) {

        if (eventId == null) {
            return null;
        }


        Document eventDoc = getDatabase() == null ? null : getDatabase().getDocument(eventId);

        Event event = null;
        if (eventDoc != null) {
            // Building from the document itself gives the same fields as the query path; the id is
            // set separately because the builder does not read it.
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
        // Expects rows with the event's properties under the database name and the id under "id",
        // the layout QueryBuilder gives for SelectResult.all() with Meta.id.
        List<Event> events = new ArrayList<>();

        try {
            ResultSet result = query.execute();
            for (final Result r : result) {

                // rec is the event's property dictionary, which buildEvent reads directly.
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
     * Start and end are applied only when positive, so a missing value, read as 0, leaves the
     * Event's own defaults. A non-empty event_type is resolved to its EventType document by id.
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

        // The values go into the event's local calendars rather than separate fields.
        if (start > 0) {
            event.getLocalStart().setTimeInMillis(start);
        }
        if (end > 0) {
            event.getLocalEnd().setTimeInMillis(end);
        }
        // An empty or null event_type skips the lookup and leaves no type object.
        if (!TextUtils.isEmpty(event.getEventType())) {
            event.setEventTypeObj(getEventType(event.getEventType()));
        }
        return event;
    }


    /**
     * Same mapping as the Dictionary version, for a whole document.
     */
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
     * Builds an Event from exported JSON. optString gives an empty string for a missing key, so
     * absent text fields come back empty, not null, and an absent event_type is not looked up.
     * Channels and database id are not read.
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


    /**
     * Reads the first row's first column, which Couchbase Lite names $1 when it has no alias; used
     * with the unaliased COUNT queries. Returns 0 when there is no row or the query fails.
     */
    public int getNotesCount(Query query) {
        try {
            ResultSet res = query.execute();
            if (res != null)
                for (Result r : res) {
                    if (r != null) {
                        // Only the first non-null row is read.
                        return r.getInt("$1");
                    }
                }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
        return 0;
    }


    /**
     * True only when a user is logged in, Utilities.isGroupWriteFound reports no write access, and
     * the user's email is not in members. With nobody logged in it is false, so nothing is hidden.
     */
    private boolean isOtherUserGroupAndNotJoined(Group group) {
        return group != null && !Utilities.isGroupWriteFound(group) && ObsaVan.getInstance().getLoggedInUser() != null && !group.getMembers().contains(ObsaVan.getInstance().getLoggedInUser().getEmail());
    }

    /**
     * Sets the flag on the model, then writes it with the note's own last_modification.
     */
    public void archiveNote(Note note, boolean archive) {
        note.setArchived(archive);
        updateNoteArchive(note, false);
    }

    /**
     * Example: trashing at time T stores trashed true and trashed_on T; restoring stores false and
     * 0.
     */
    public void trashNote(Note note, boolean trash) {
        note.setTrashed(trash);
        if (trash)
            note.setTrashedOn(Calendar.getInstance().getTimeInMillis());
        else
            note.setTrashedOn(0L);

        updateNoteTrashed(note, false);
    }

    /**
     * Deletes the note and marks its loaded attachments deleted.
     */
    public boolean deleteNote(Note note) {
        return deleteNote(note, false);
    }

    /**
     * Deletes the note document, then clears its counts and marks each attachment on the model
     * deleted. isEditorDraft true leaves the attachments untouched. Returns false for a null note
     * or id.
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
                // A copy is iterated because deleteAttachment goes on to change attachment state.
                List<Attachment> deletedAttachments = new ArrayList<>(note.getAttachmentsList());
                for (Attachment a : deletedAttachments) {
                    deleteAttachment(a);
                }
            }
        }

        return result;
    }


    /**
     * Returns true also when the id is null, there is no database or the id has no document; false
     * only when deletion throws.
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
        // A missing document counts as already deleted.
        return true;
    }


    /**
     * The database belongs to the application object and is fetched on each call; it can be null,
     * which most methods here check.
     */
    private Database getDatabase() {
        return ObsaVan.getInstance().getDatabase();
    }


    /**
     * Deletes every trashed note one at a time through deleteNote, so each goes through the same
     * count invalidation as a single delete.
     */
    public void emptyTrash() {
        // iterate through notes and delete notes one by one

        List<Note> notes = getNotesTrashed();

        for (Note note : notes) {
            deleteNote(note);
        }
    }

    /**
     * Builds the IN list for category search: the current category, its children and their
     * children, two levels deep. Example: A with child B and B with child C gives [A, B, C]; a
     * child of C is not included.
     */
    private Expression[] getCategoryExpressionForSearch() {
        List<Expression> expressions = new ArrayList<>();
        String category = Navigation.getCategory();
        expressions.add(Expression.string(category));
        // Children come from getChildCategories, which answers from the category cache whenever it
        // holds anything.
        List<Category> mChildCategories = getChildCategories(category);
        if(mChildCategories != null && !mChildCategories.isEmpty()){
            for (Category cat: mChildCategories) {
                expressions.add(Expression.string(cat.getId()));
                List<Category> mSubChildren = getChildCategories(cat.getId());
                if(mSubChildren != null && !mSubChildren.isEmpty()){
                    for (Category subCat: mSubChildren) {
                        expressions.add(Expression.string(subCat.getId()));
                    }
                }
            }
        }
        return expressions.toArray(new Expression[expressions.size()]);
    }

    /**
     * Searches notes for comma-separated keywords in two stages: a query with lowercase LIKE
     * matches on title or content, then a filter over the loaded notes with the content turned
     * into plain text. search_type, and by default, or or, decides whether all keywords or any
     * keyword must appear. Filters follow the current screen for trash, archive, category tree,
     * uncategorized and reminders, and locked notes are never returned.
     */
    public List<Note> getNotesByPattern(String pattern) {
        System.currentTimeMillis();

        int navigation = Navigation.getNavigation();
        pattern = pattern.toLowerCase();

        String search_type = prefs.getString("search_type", "and");
        boolean search_trash = prefs.getBoolean("search_trash", false);

        // The pattern is lowercased first, so keyword matching ignores case on both sides.
        String[] keywords = pattern.split(",");

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"));

        // The trash screen matches only trashed notes; elsewhere trashed notes are excluded unless
        // search_trash is on, in which case both kinds match.
        if(navigation == 4 || !search_trash) {
            expression = expression.and(Expression.property("trashed")
                    .equalTo(navigation == 4 ? Expression.booleanValue(true) : Expression.booleanValue(false)));
        }

        // archived must match the screen: true on the archive screen and false everywhere else, so
        // archived notes are only found there.
        expression = expression.and(Expression.property("archived")
                .equalTo(navigation == 1 ? Expression.booleanValue(true) : Expression.booleanValue(false)));

        // The category screen searches the category and two levels of children.
        if(navigation == 6) {
            expression = expression.and(Expression.property("category_id").in(getCategoryExpressionForSearch()));
        }

        // The uncategorized screen matches a null or missing category_id only.
        if(navigation == 5) {
            expression = expression.and(Expression.property("category_id").isNullOrMissing());
        }

        // On the reminders screen only notes with a positive alarm match.
        if(Navigation.checkNavigation(2)){
            expression = expression.and(Expression.property("alarm")
                    .greaterThan(Expression.longValue(0)));
        }

        // Locked notes are left out of every search.
        expression = expression.and(Expression.property("locked").notEqualTo(Expression.intValue(1)));

        // Create a set of patterns to match, ignoring empty strings and trimming whitespace
        Set<String> getPatterns2Match = new HashSet<>();
        // Example: "milk, ,eggs" gives the set {milk, eggs}.
        for (String keyword : keywords) {
            keyword = keyword.trim();
            if (!TextUtils.isEmpty(keyword)) {
                getPatterns2Match.add(keyword);
            }
        }
        // And mode: each keyword adds its own title-or-content clause, so every keyword has to
        // occur somewhere in the note.
        if(search_type.equalsIgnoreCase("and")) {
            for (String s2Match : getPatterns2Match) {
                if (!TextUtils.isEmpty(s2Match)) {
                    getPatterns2Match.add(s2Match);
                    expression = expression.and(Function.lower(Expression.property("title")).like(Expression.string("%" + s2Match + "%"))
                                    .or(Function.lower(Expression.property("content")).like(Expression.string("%" + s2Match + "%")))
                    );
                }
            }
        } else {
            // Or mode: all keyword clauses are joined into one OR group, and only a non-empty
            // group is added.
            Expression orExpression = null;
            for (String keyword : getPatterns2Match) {
                if (!TextUtils.isEmpty(keyword)) {
                    getPatterns2Match.add(keyword);
                    if (orExpression == null) {
                        orExpression = Function.lower(Expression.property("title")).like(Expression.string("%" + keyword + "%"))
                                .or(Function.lower(Expression.property("content")).like(Expression.string("%" + keyword + "%")));
                    } else {
                        orExpression = orExpression.or(Function.lower(Expression.property("title")).like(Expression.string("%" + keyword + "%"))
                                .or(Function.lower(Expression.property("content")).like(Expression.string("%" + keyword + "%"))));
                    }
                }
            }
            // With no keywords no text condition is added to the query stage.
            if(orExpression != null) {
                expression = expression.and(orExpression);
            }
        }
        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        // Content is loaded in full, not minimized, because the second stage checks the whole
        // text.
        List<Note> mUnfiltered = getNotes(query, false, null, null);

        List<Note> mFiltered = new ArrayList<>();

        if(mUnfiltered != null) {
            // The filter runs on titles and on content converted from HTML to simple text, both
            // lowercased.
            for (Note n : mUnfiltered) {
                String title = n.getTitle() != null ? n.getTitle().toLowerCase() : null;
                String content = n.getContent() != null ? Utilities.htmlToSimpleText(n.getContent()).toLowerCase() : null;
                // Title is checked first and content only when the title does not pass, with
                // Utilities.containsAll in and mode. Example with milk and eggs: milk only in the
                // title and eggs only in the content passes the query but not this check, because
                // each field is tested on its own.
                if(search_type.equalsIgnoreCase("and")) {

                    if(title != null && Utilities.containsAll(title, getPatterns2Match)) {
                        mFiltered.add(n);
                    } else if(content != null && Utilities.containsAll(content, getPatterns2Match)) {
                        mFiltered.add(n);
                    }
                } else if(search_type.equalsIgnoreCase("or")) {
                    // Or mode uses Utilities.containsAny. A search_type other than and or or
                    // matches no note at this stage.
                    if(title != null && Utilities.containsAny(title, getPatterns2Match)) {
                        mFiltered.add(n);
                    } else if(content != null && Utilities.containsAny(content, getPatterns2Match)) {
                        mFiltered.add(n);
                    }
                }
            }
        }

        return mFiltered;
    }

    /**
     * Non-trashed, non-archived notes with a time or a location reminder. Without past ones: alarm
     * at or after now, or a location reminder not yet fired. With past ones: any non-zero alarm or
     * any location reminder. Example: a note whose alarm was yesterday and with no location
     * reminder is listed only with includePast.
     */
    public List<Note> getNotesWithReminder(boolean includePast) {

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("archived").notEqualTo(Expression.intValue(1)));

        Expression timePred;
        Expression locationPred;

        // The current time is taken once, when the query is built.
        if(!includePast) {
            timePred = Expression.property("alarm")
                    .greaterThanOrEqualTo(Expression.longValue(Calendar.getInstance().getTimeInMillis()));

            locationPred = Expression.property("location_reminder_latitude").notEqualTo(Expression.longValue(0))
                    .and(Expression.property("location_reminder_fired_at").equalTo(Expression.longValue(0)));

        } else {
            // With past reminders included, fired location reminders also count.
            timePred = Expression.property("alarm").notEqualTo(Expression.longValue(0));

            locationPred = Expression.property("location_reminder_latitude").notEqualTo(Expression.longValue(0));

        }

        // Either kind of reminder is enough for a note to match.
        expression = expression.and(timePred.or(locationPred));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }

    /**
     * Counts with the same conditions as getNotesWithReminder, so the list and its badge agree.
     */
    public int getNotesWithReminderCount(boolean includePast) {

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("archived").notEqualTo(Expression.intValue(1)));

        Expression timePred;
        Expression locationPred;

        if(!includePast) {
            timePred = Expression.property("alarm")
                    .greaterThanOrEqualTo(Expression.longValue(Calendar.getInstance().getTimeInMillis()));

            locationPred = Expression.property("location_reminder_latitude").notEqualTo(Expression.longValue(0))
                    .and(Expression.property("location_reminder_fired_at").equalTo(Expression.longValue(0)));

        } else {
            timePred = Expression.property("alarm").notEqualTo(Expression.longValue(0));

            locationPred = Expression.property("location_reminder_latitude").notEqualTo(Expression.longValue(0));

        }

        expression = expression.and(timePred.or(locationPred));

        Where query = getCountSelectBuilder()
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getCountFromQuery(query);
    }

    /**
     * Unordered: the false flag leaves the order to the query engine.
     */
    public List<Event> getEventsBetweenDates(long start, long end) {
        return getEventsBetweenDates(start, end, false);
    }

    /**
     * Events whose start or end falls within start to end minus 1000 ms, both ends included.
     * Example: a range of 0 to 86,400,000 tests 0 to 86,399,000. An event that starts before the
     * range and ends after it matches neither test.
     */
    public List<Event> getEventsBetweenDates(long start, long end, boolean asc) {

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("event"))
                .and(Expression.property("event_start").between(Expression.longValue(start), Expression.longValue(end - 1000))
                        .or(Expression.property("event_end").between(Expression.longValue(start), Expression.longValue(end - 1000))));

        From select = QueryBuilder
                .select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()));

        // Only asc true adds an ordering, ascending by start time.
        if(asc) {
            return getEvents(
                    select
                    .where(expression)
                    .orderBy(Ordering.expression(Expression.property("event_start")).ascending())
            );
        }
        return getEvents(select.where(expression));
    }

    /**
     * Active notes with a positive alarm whose reminder has not fired, loaded without attachments,
     * tags, category or group.
     */
    public List<Note> getNotesWithReminderNotFired(){
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.booleanValue(true)))
                .and(Expression.property("archived").equalTo(Expression.booleanValue(false)))
                .and(Expression.property("alarm").greaterThan(Expression.longValue(0)))
                .and(Expression.property("reminder_fired").notEqualTo(Expression.booleanValue(true)));

        Where query=  QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        // fullLoad false also skips the group membership check, so notes of unjoined groups are
        // included.
        return getNotes(query, true, null, null, false);
    }
    /**
     * Active notes with a location reminder latitude other than 0.0 and a fired_at of 0, loaded
     * light.
     */
    public List<Note> getNotesWithLocationBasedReminderNotFired(){
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.booleanValue(true)))
                .and(Expression.property("archived").equalTo(Expression.booleanValue(false)))
                .and(Expression.property("location_reminder_latitude").notEqualTo(Expression.doubleValue(0.0)))
                .and(Expression.property("location_reminder_fired_at").equalTo(Expression.longValue(0)));

        Where query=  QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null, false);
    }
    /**
     * Notes whose locked flag equals the argument, in any trashed or archived state.
     */
    public List<Note> getNotesWithLock(boolean locked){
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("locked").equalTo(Expression.booleanValue(locked)));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }
    /**
     * Non-trashed notes with an alarm at or after now; there is no upper bound on the date.
     */
    public List<Note> getTodayReminders() {

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("alarm").greaterThanOrEqualTo(Expression.longValue(Calendar.getInstance().getTimeInMillis())));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }

    /**
     * Returns the model's own list without reading the database.
     */
    public List<Attachment> getNoteAttachments(Note note){
        return note.getAttachmentsList();
    }

    /**
     * Same filter as getNotesCheckLists.
     */
    public List<Note> getChecklists() {
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("checklist").equalTo(Expression.booleanValue(true)));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }

    /**
     * Locked notes, through getNotesWithLock.
     */
    public List<Note> getMasked() {
        return getNotesWithLock(true);
    }

    /**
     * Delegates with true, which getNotes receives as isMinimizedContent.
     */
    public List<Note> getNotesByCategory(String category) {
        return getNotesByCategory(category, true);
    }

    /**
     * Non-trashed notes directly in this category, children excluded. Archived notes are included
     * unless the per-category preference settings_filter_archived_in_categories plus the id is on.
     * sort is passed on as getNotes' isMinimizedContent; ordering comes from the preferences.
     */
    public List<Note> getNotesByCategory(String category, boolean sort) {

        // The preference key is built from the category id, so each category has its own setting.
        boolean filter_archived = prefs.getBoolean("settings_filter_archived_in_categories" + category, false);

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

        if(filter_archived) {
            expression = expression.and(Expression.property("archived").notEqualTo(Expression.intValue(1)));
        }

        expression = expression.and(Expression.property("category_id")
                .equalTo(Expression.string(category)));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        // Null column and order make getNotes take its sorting from preferences.
        return getNotes(query, sort, null, null);
    }

    /**
     * Counts with the same conditions as getNotesByCategory, child categories excluded.
     */
    public int getNotesByCategoryCount(String category, boolean includeSubCat) {

        boolean filter_archived = prefs.getBoolean("settings_filter_archived_in_categories" + category, false);

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

        if(filter_archived) {
            expression = expression.and(Expression.property("archived").notEqualTo(Expression.intValue(1)));
        }

        expression = expression.and(Expression.property("category_id")
                .equalTo(Expression.string(category)));

        Where query = getCountSelectBuilder()
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getCountFromQuery(query);
    }

    /**
     * Fills categoriesCounts for ids not already present and returns the whole shared map, not
     * only the requested ids. Each entry pairs the non-trashed note count, archived included, with
     * the number of direct children, 0 when includeSubCat is false. Example: 4 live notes, 1
     * trashed and 2 children store (4, 2). The returned map is the live memo, so later
     * invalidations change it.
     */
    public synchronized Map<String,Pair<Integer,Integer>> getNotesCountByCategory(List<String> mCategories, boolean includeSubCat) {

        for(String c: mCategories) {
            System.currentTimeMillis();

            // Ids already present are not recounted until invalidateCountCache removes them.
            if(categoriesCounts.containsKey(c)) {
                continue;
            }

            Expression expression = Expression.property("type")
                    .equalTo(Expression.string("note"))
                    .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

            expression = expression.and(Expression.property("category_id")
                    .equalTo(Expression.string(c)));

            Where query = QueryBuilder.select(SelectResult.expression(Function.count(Expression.string("*"))))
                    .from(DataSource.database(getDatabase()))
                    .where(expression);

            int cc = getNotesCount(query);
            System.currentTimeMillis();
            int subCount = 0;
            // Only direct children are counted, through getChildCategories.
            if(includeSubCat) subCount = getChildCategories(c).size();
            Pair<Integer,Integer> p = new Pair<>(cc, subCount);
            categoriesCounts.put(c,p);
        }
        // Returns the memo itself, so callers see entries for other categories too.
        return categoriesCounts;
    }

    /**
     * Fills groupsCounts for groups not yet present, counting non-trashed notes by group_id, and
     * returns the whole shared memo.
     */
    public synchronized Map<String,Integer> getNotesCountByGroup(List<String> groups) {

        for(String g: groups) {
            System.currentTimeMillis();

            if(groupsCounts.containsKey(g)) {
                continue;
            }

            Expression expression = Expression.property("type")
                    .equalTo(Expression.string("note"))
                    .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

            expression = expression.and(Expression.property("group_id")
                    .equalTo(Expression.string(g)));

            Where query = QueryBuilder.select(SelectResult.expression(Function.count(Expression.string("*"))))
                    .from(DataSource.database(getDatabase()))
                    .where(expression);

            int cc = getNotesCount(query);
            groupsCounts.put(g,cc);
        }
        // The returned map is the live memo, emptied per id by invalidateGroupCountCache.
        return groupsCounts;
    }

    /**
     * tags is a comma-separated list of tag document ids. With pref_tag_search_strategy
     * contains_any, the default, a note needs any one of them; otherwise it needs all of them.
     * Results pass through a HashSet, so getNotes' ordering is not kept.
     */
    public List<Note> getNotesByTag(String tags) {
        Set<Note> tNotes = new HashSet<>();
        if (tags != null) {
            // Pieces are not trimmed, so ids must be joined without spaces.
            List<String> tagList = Arrays.asList(tags.split(","));

            String tagSearchStrategy = prefs.getString("pref_tag_search_strategy", "contains_any");

            // Any one of the ids is enough: the contains tests are joined with OR.
            if(tagSearchStrategy.equalsIgnoreCase("contains_any")) {

                Expression expression = Expression.property("type")
                        .equalTo(Expression.string("note"))
                        .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

                Expression expression1 = null;
                for(String s: tagList){
                    if(expression1 == null) {
                        expression1 = ArrayFunction.contains(Expression.property("tags"), Expression.string(s));
                    } else {
                        expression1 = expression1.or(ArrayFunction.contains(Expression.property("tags"), Expression.string(s)));
                    }
                }

                if(expression1 != null) {
                    expression = expression.and(expression1);
                }
                Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                        .from(DataSource.database(getDatabase()))
                        .where(expression);

                tNotes.addAll(getNotes(query, true, null, null));

            } else {
                // Every id is required: each contains test is added with AND.
                Expression expression = Expression.property("type")
                        .equalTo(Expression.string("note"))
                        .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

                for(String s: tagList){
                    expression = expression.and(ArrayFunction.contains(Expression.property("tags"), Expression.string(s)));
                }

                Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                        .from(DataSource.database(getDatabase()))
                        .where(expression);

                tNotes.addAll(getNotes(query, true, null, null));
            }

        }
        // The set is copied into a list for callers.
        return new ArrayList<>(tNotes);
    }

    /**
     * Counts with the same conditions as getNotesByTag; a null argument gives 0.
     */
    public int getNotesByTagCount(String tags) {
        if (tags != null) {
            List<String> tagList = Arrays.asList(tags.split(","));

            String tagSearchStrategy = prefs.getString("pref_tag_search_strategy", "contains_any");

            if(tagSearchStrategy.equalsIgnoreCase("contains_any")) {

                Expression expression = Expression.property("type")
                        .equalTo(Expression.string("note"))
                        .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

                Expression expression1 = null;
                for(String s: tagList){
                    if(expression1 == null) {
                        expression1 = ArrayFunction.contains(Expression.property("tags"), Expression.string(s));
                    } else {
                        expression1 = expression1.or(ArrayFunction.contains(Expression.property("tags"), Expression.string(s)));
                    }
                }

                if(expression1 != null) {
                    expression = expression.and(expression1);
                }
                Where query = getCountSelectBuilder()
                        .from(DataSource.database(getDatabase()))
                        .where(expression);

                return getCountFromQuery(query);

            } else {
                Expression expression = Expression.property("type")
                        .equalTo(Expression.string("note"))
                        .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

                for(String s: tagList){
                    expression = expression.and(ArrayFunction.contains(Expression.property("tags"), Expression.string(s)));
                }

                Where query = getCountSelectBuilder()
                        .from(DataSource.database(getDatabase()))
                        .where(expression);

                return getCountFromQuery(query);
            }

        }
        return 0;
    }

    /**
     * Non-trashed notes whose group_id equals the argument.
     */
    public List<Note> getNotesByGroup(String group) {
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("group_id").equalTo(Expression.string(group)));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }

    public int getNotesByGroupCount(String group) {
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("group_id").equalTo(Expression.string(group)));

        Where query = getCountSelectBuilder()
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getCountFromQuery(query);
    }

    /**
     * Attachments with is_deleted exactly 0, ordered by id; initializeCaches and getStats use this
     * list.
     */
    public ArrayList<Attachment> getAllAttachments(){

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("attachment"))
                .and(Expression.property("is_deleted").equalTo(Expression.intValue(0)));

        return getAttachments(
                QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                        .from(DataSource.database(getDatabase()))
                        .where(expression)
                        .orderBy(Ordering.expression(Meta.id))
        );
    }

    /**
     * Attachments not yet uploaded, sync false, and not deleted; an empty list when there is no
     * database.
     */
    public ArrayList<Attachment> getLocalAttachments(){

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("attachment"))
                .and(Expression.property("sync").equalTo(Expression.booleanValue(false)))
                    .and(Expression.property("is_deleted").equalTo(Expression.intValue(0)));

        Database database = getDatabase();
        if(database != null) {
            return getAttachments(
                    QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                            .from(DataSource.database(database))
                            .where(expression)
                            .orderBy(Ordering.expression(Meta.id))
            );
        }
        return new ArrayList<>();
    }

    /**
     * Turns each row's property dictionary into an Attachment with the row id as its database id.
     */
    public ArrayList<Attachment> getAttachments(Query attachmentsQuery) {
        ArrayList<Attachment> retVal = new ArrayList<>();
        try {
            ResultSet rs = attachmentsQuery.execute();

            for (Result row : rs) {

                Attachment attachment = new Attachment();
                Dictionary blobValues = row.getDictionary("obsavan-notes");

                attachment.setId(blobValues.getLong("attachment_id"));
                attachment.setLength(blobValues.getLong("length"));
                attachment.setMime_type(blobValues.getString("mime_type"));
                attachment.setName(blobValues.getString("name"));
                attachment.setEditorMedia(blobValues.getBoolean("is_editor_media"));
                attachment.setEditorMediaId(blobValues.getString("editor_media_id"));
                attachment.setCreation(blobValues.getLong("creation"));
                attachment.setSynced(blobValues.getBoolean("sync"));
                attachment.setUriPath(blobValues.getString("uri"));
                attachment.setSize(blobValues.getLong("size"));
                attachment.setOriginalSize(blobValues.getLong("original_size"));
                // Channels are copied as stored, group channels included, unlike
                // buildAttachmentFromDoc.
                attachment.setChannels(blobValues.getArray("channels").toList());
                attachment.setBucketKey(blobValues.getString("bucket_key"));
                attachment.setNoteId(blobValues.getString("note_id"));
                attachment.setAttachedToType(blobValues.getString("attached_to_type"));
                attachment.setAttachedToId(blobValues.getString("attached_to_id"));
                // The id is the document id from Meta.id.
                attachment.setDbId(row.getString("id"));
                retVal.add(attachment);

            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
        return retVal;
    }

    /**
     * Groups ordered by id, leaving out other users' groups that the current user has not joined.
     * members and pending_members are walked directly, so both are expected on each group
     * document. An empty list when there is no database.
     */
    public ArrayList<Group> getGroups() {
        ArrayList<Group> retVal = new ArrayList<>();
        if (getDatabase() != null) {
            Expression whereExpression = Expression.property("type").equalTo(Expression.string("group"));

            Query groupsquery = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                    .from(DataSource.database(getDatabase()))
                    .where(whereExpression)
                    .orderBy(Ordering.expression(Meta.id));

            try {
                ResultSet rs = groupsquery.execute();
                for (Result row : rs) {

                    Dictionary blobValues = row.getDictionary("obsavan-notes");

                    Group group = new Group();
                    group.setName(blobValues.getString("name"));
                    group.setColor(blobValues.getString("color"));
                    group.setDescription(blobValues.getString("description"));
                    group.setOwner(blobValues.getString("owner"));

                    Array membersArray = blobValues.getArray("members");

                    List<String> fbUsers = new ArrayList<>();
                    // Members are stored as a list of email strings.
                    for (String member : (Iterable<String>) (Iterable) membersArray) {
                        fbUsers.add(member);
                    }
                    group.setMembers(fbUsers);

                    Array pendingMembersArray = blobValues.getArray("pending_members");

                    List<String> pendingMembers = new ArrayList<>();
                    for (String pendingMember : (Iterable<String>) (Iterable) pendingMembersArray) {
                        pendingMembers.add(pendingMember);
                    }

                    group.setPendingMembers(pendingMembers);

                    // Channels are read in their own try, keeping only string entries, so a
                    // failure here does not drop the group.
                    try {
                        Array channels = blobValues.getArray("channels");
                        if (channels != null) {
                            List<String> channelList = new ArrayList<>();
                            List chans = channels.toList();
                            for (Object channel : chans) {
                                if (channel instanceof String) {
                                    channelList.add((String) channel);
                                }
                            }
                            group.setChannels(channelList);
                        }
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }

                    group.setId(row.getString("id"));
                    // The joined check needs members, so it runs after they are filled in.
                    if (isOtherUserGroupAndNotJoined(group))
                        continue;
                    retVal.add(group);
                }
            } catch (
                    CouchbaseLiteException e) {
                Utilities.handleException(e);
            }
        }
        return retVal;
    }

    /**
     * Groups whose owner is the current user id; the joined check is still applied, and channels
     * are not read.
     */
    public ArrayList<Group> getOwnGroups() {
        ArrayList<Group> retVal = new ArrayList<>();
        Expression whereExpression = Expression.property("type").equalTo(Expression.string("group"))
                .and(Expression.property("owner").equalTo(Expression.string(Utilities.getUserId())));

        Query groupsquery = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(whereExpression)
                .orderBy(Ordering.expression(Meta.id));
        try {
            ResultSet rs = groupsquery.execute();
            for (Result row : rs) {

                Dictionary blobValues = row.getDictionary("obsavan-notes");

                Group group = new Group();
                group.setName(blobValues.getString("name"));
                group.setColor(blobValues.getString("color"));
                group.setDescription(blobValues.getString("description"));
                group.setOwner(blobValues.getString("owner"));

                Array membersArray = blobValues.getArray("members");

                List<String> fbUsers = new ArrayList<>();
                for (String member : (Iterable<String>) (Iterable) membersArray) {
                    fbUsers.add(member);
                }
                group.setMembers(fbUsers);

                Array pendingMembersArray = blobValues.getArray("pending_members");

                List<String> pendingMembers = new ArrayList<>();
                for (String pendingMember : (Iterable<String>) (Iterable) pendingMembersArray) {
                    pendingMembers.add(pendingMember);
                }

                group.setPendingMembers(pendingMembers);

                group.setId(row.getString("id"));
                if (isOtherUserGroupAndNotJoined(group))
                    continue;
                retVal.add(group);
            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
        return retVal;
    }

    /**
     * Every category, ordered by name following pref_notebook_sort: " ASC " by default, anything
     * else descending. Always queries the database, never the cache.
     */
    public ArrayList<Category> getCategories() {
        ArrayList<Category> allcategories = new ArrayList<>();
        Expression categoryExpression = Expression.property("type").equalTo(Expression.string("category"));
        Where categoryWhere = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(categoryExpression);

        // The stored value is padded with spaces; only its trimmed form is compared.
        String value = prefs.getString("pref_notebook_sort", " ASC ");


        Query categoriesQuery;

        if (value.trim().equalsIgnoreCase("ASC")) {
            categoriesQuery = categoryWhere
                    .orderBy(Ordering.property("name").ascending());
        } else {
            categoriesQuery = categoryWhere
                    .orderBy(Ordering.property("name").descending());
        }

        try {
            ResultSet categoriesRS = categoriesQuery.execute();

            Category category;
            for (Result category_row : categoriesRS) {

                Dictionary rowCategoryDict = category_row.getDictionary("obsavan-notes");
                category = buildCategoryFromDict(rowCategoryDict, category_row.getString("id"));
                category.setId(category_row.getString("id"));
                allcategories.add(category);
            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
        return allcategories;
    }

    /**
     * Event types ordered by creation time, newest first.
     */
    public ArrayList<EventType> getEventTypes() {
        ArrayList<EventType> eventTypes = new ArrayList<>();
        Expression eventTypeExpression = Expression.property("type").equalTo(Expression.string("event_type"));
        Where categoryWhere = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(eventTypeExpression);

        // An event_type_creation of 0 sorts after every real time in descending order.
        Query eventTypeQuery = categoryWhere
                .orderBy(Ordering.property("event_type_creation").descending());

        try {

            ResultSet categoriesRS = eventTypeQuery.execute();

            EventType eventType = null;
            for (Result category_row : categoriesRS) {

                Dictionary rowCategoryDict = category_row.getDictionary("obsavan-notes");
                eventType = buildEventType(rowCategoryDict);
                eventType.setId(category_row.getString("id"));
                eventTypes.add(eventType);
            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
        return eventTypes;
    }

    /**
     * Direct children of a category; an empty list for a null or empty parentId. While the
     * category cache holds anything, the cache is filtered instead of queried, so the result is
     * not sorted by name on that path.
     */
    public List<Category> getChildCategories(String parentId) {
        List<Category> allcategories = new ArrayList<>();
        if (TextUtils.isEmpty(parentId))
            return allcategories;
        // Read once per call; the cache can be refilled by other calls at any time.
        List<Category> preCachedCategories = categoryCache.getAll();
        if (!preCachedCategories.isEmpty()) {
            return preCachedCategories.stream().filter(category -> category != null && StringUtils.equals(category.getParentId(), parentId)).collect(Collectors.toList());
        } else {
            Expression categoryExpression = Expression.property("type").equalTo(Expression.string("category")).and(Expression.property("parent_id").equalTo(Expression.string(parentId)));
            Where categoryWhere = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                    .from(DataSource.database(getDatabase()))
                    .where(categoryExpression);

            String value = prefs.getString("pref_notebook_sort", " ASC ");

            Query categoriesQuery;

            if (value.trim().equalsIgnoreCase("ASC")) {
                categoriesQuery = categoryWhere
                        .orderBy(Ordering.property("name").ascending());
            } else {
                categoriesQuery = categoryWhere
                        .orderBy(Ordering.property("name").descending());
            }

            try {
                ResultSet categoriesRS = categoriesQuery.execute();

                Category category;
                for (Result category_row : categoriesRS) {

                    Dictionary rowCategoryDict = category_row.getDictionary("obsavan-notes");
                    category = buildCategoryFromDict(rowCategoryDict, category_row.getString("id"));
                    category.setId(category_row.getString("id"));
                    allcategories.add(category);
                }
            } catch (CouchbaseLiteException e) {
                Utilities.handleException(e);
            }
        }
        return allcategories;
    }

    /**
     * Walks the tree under category depth first, attaching children, leaving out editedCategoryId
     * (case ignored) and its whole subtree, and collecting every visited category, category itself
     * first, into currentChilds. Example: A with children B and C, C with child D, edited C:
     * currentChilds becomes [A, B] and A's children [B].
     */
    public void addValidChilds(List<Category> categories, String editedCategoryId, Category category, List<Category> currentChilds) {
        currentChilds.add(category);
        if (categories != null) {
            List<Category> childCategories = new ArrayList<>();
            for (Category cat : categories) {
                // Categories without an id are skipped as well.
                if ((cat.getId() != null && !cat.getId().equalsIgnoreCase(editedCategoryId))) {
                    childCategories.add(cat);
                    List<Category> subCats = getChildCategories(cat.getId());
                    cat.setChildCategories(subCats);
                    addValidChilds(subCats, editedCategoryId, cat, currentChilds);
                }
            }
            // Only the kept children are set, so the edited category vanishes from its parent's
            // list here.
            category.setChildCategories(childCategories);
        }
    }


    /**
     * Top-level categories: parent_id null or empty on the cache path, null or missing on the
     * query path.
     */
    public List<Category> getOnlyParentCategories() {
        List<Category> allcategories = new ArrayList<>();
        List<Category> preCachedCategories = categoryCache.getAll();
        if (!preCachedCategories.isEmpty()) {
            // The cache holds categories of any depth, so it is filtered to those without a
            // parent.
            return preCachedCategories.stream().filter(category -> category != null && StringUtils.isEmpty(category.getParentId())).collect(Collectors.toList());
        } else {
            // The query path orders by name following pref_notebook_sort.
            Expression categoryExpression = Expression.property("type").equalTo(Expression.string("category")).and(Expression.property("parent_id").isNullOrMissing());
            Where categoryWhere = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                    .from(DataSource.database(getDatabase()))
                    .where(categoryExpression);

            String value = prefs.getString("pref_notebook_sort", " ASC ");

            Query categoriesQuery;

            if (value.trim().equalsIgnoreCase("ASC")) {
                categoriesQuery = categoryWhere
                        .orderBy(Ordering.property("name").ascending());
            } else {
                categoriesQuery = categoryWhere
                        .orderBy(Ordering.property("name").descending());
            }

            try {

                ResultSet categoriesRS = categoriesQuery.execute();

                Category category;
                for (Result category_row : categoriesRS) {

                    Dictionary rowCategoryDict = category_row.getDictionary("obsavan-notes");
                    category = buildCategoryFromDict(rowCategoryDict, category_row.getString("id"));
                    category.setId(category_row.getString("id"));
                    allcategories.add(category);
                }
            } catch (CouchbaseLiteException e) {
                Utilities.handleException(e);
            }
        }
        return allcategories;
    }

    /**
     * Id-to-category map built from the cache when it holds anything, else from a query over all
     * categories.
     */
    public Map<String, Category> getCategoriesMap() {
        Map<String, Category> categories = new HashMap<>();
        List<Category> preCachedCategories = categoryCache.getAll();
        if (!preCachedCategories.isEmpty()) {
            for (BaseCategory cat : preCachedCategories) {
                categories.put(cat.getId(), (Category) cat);
            }
        } else {
            Expression categoryExpression = Expression.property("type").equalTo(Expression.string("category"));
            Where categoryWhere = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                    .from(DataSource.database(getDatabase()))
                    .where(categoryExpression);

            try {

                ResultSet categoriesRS = categoryWhere.execute();

                Category category;
                for (Result category_row : categoriesRS) {

                    Dictionary rowCategoryDict = category_row.getDictionary("obsavan-notes");
                    category = buildCategoryFromDict(rowCategoryDict, category_row.getString("id"));
                    category.setId(category_row.getString("id"));
                    categories.put(category.getId(), category);
                }
            } catch (CouchbaseLiteException e) {
                Utilities.handleException(e);
            }
        }
        return categories;
    }

    /**
     * Saves a category. With an id, updates the existing document and returns null when it is gone
     * or the save fails. Without an id, creates a document when a name is given and assigns its
     * generated id. The image is saved as an attachment document and referenced by id, or its
     * reference removed when absent. The finally block caches the category once it has an id, even
     * when null is returned.
     */
    public Category updateCategory(Category category) {
        try {
            if (category.getId() != null) {
                Document categoryDoc = getDatabase() == null ? null : getDatabase().getDocument(category.getId());
                if (categoryDoc != null) {
                    MutableDocument blobValues = categoryDoc.toMutable();

                    // Clears counts for the category, its stored parent and its new parent, since
                    // moving it changes both parents' child counts. Example: moving from P1 to P2
                    // clears the category, P1 and P2.
                    invalidateCountCache(category.getId(), blobValues.getString("parent_id"), category.getParentId());

                    blobValues.setString("name", category.getName());
                    blobValues.setString("parent_id", category.getParentId());
                    blobValues.setString("description", category.getDescription());
                    blobValues.setString("color", category.getColor());
                    blobValues.setBoolean("locked", category.isLocked());

                    // The image attachment is saved with no note, so it keeps its own channels or
                    // gets the user's.
                    if (category.getCategoryImage() != null) {
                        final String dbId = updateAttachment(category.getCategoryImage(), null).getDbId();
                        blobValues.setString("category_pic", dbId);
                    } else {
                        blobValues.remove("category_pic");
                    }

                    if (saveDocToDB(blobValues)) {
                        return category;
                    }
                }
                return null;
            } else {
                // A nameless category without an id is not created, and null is returned.
                if (category.getName() != null) {
                    Map<String, Object> categoryMap = new HashMap<>();
                    // The id is null on this branch, so category_id is the current time in
                    // milliseconds; the category's id afterwards is the document id, not this
                    // value.
                    categoryMap.put("category_id", category.getId() != null ? category.getId() : Calendar.getInstance().getTimeInMillis());
                    categoryMap.put("name", category.getName());
                    categoryMap.put("owner", Utilities.getUserId());
                    categoryMap.put("type", "category");
                    categoryMap.put("parent_id", category.getParentId());
                    categoryMap.put("description", category.getDescription());
                    categoryMap.put("locked", category.isLocked());
                    if (category.getCategoryImage() != null) {
                        final String dbId = updateAttachment(category.getCategoryImage(), null).getDbId();
                        categoryMap.put("category_pic", dbId);
                    }
                    List channels = new ArrayList();
                    channels.add("channel:" + Utilities.getUserId());
                    categoryMap.put("channels", channels);
                    categoryMap.put("color", category.getColor());
                    MutableDocument newCategoryDoc = new MutableDocument(categoryMap);
                    if (saveDocToDB(newCategoryDoc)) {
                        category.setId(newCategoryDoc.getId());
                        invalidateCountCache(category);
                        return category;
                    }
                }
                return null;
            }
        } finally {
            // Runs on every path, including failed saves, as long as the category has an id.
            if (category != null && category.getId() != null)
                categoryCache.set(category.getId(), category);
        }
    }

    /**
     * Removes the category_pic reference from the stored document only when it has one; the
     * Category object passed in is not changed.
     */
    public void removeCategoryImage(Category category) {
        try {
            if (category.getId() != null) {
                Document categoryDoc = getDatabase() == null ? null : getDatabase().getDocument(category.getId());
                if (categoryDoc != null && categoryDoc.getString("category_pic") != null) {
                    MutableDocument blobValues = categoryDoc.toMutable();

                    blobValues.remove("category_pic");

                    saveDocToDB(blobValues);
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Saves an event type, creating it when it has no id but has a title. Channels come from the
     * model, or the user's channel when it has none. Creation time is kept when positive, else the
     * current time; modification is always the current time. Returns null when nothing was saved.
     */
    public EventType updateEventType(EventType eventType) {
        MutableDocument newEventTypeDoc = null;

        List channel = new ArrayList();
        for (Object chan : eventType.getChannels()) {
            channel.add(chan);
        }
        // Without channels the type would be published nowhere, so the user's channel is the
        // fallback.
        if (channel.isEmpty()) {
            channel.add("channel:" + Utilities.getUserId());
        }

        if (eventType.getId() != null) {
            Document eventTypeDoc = getDatabase() == null ? null : getDatabase().getDocument(eventType.getId());
            if (eventTypeDoc != null) {
                MutableDocument blobValues = eventTypeDoc.toMutable();

                blobValues.setString("title", eventType.getTitle());
                blobValues.setString("event_type_color", eventType.getColor());
                // Example: a creation of 0 becomes the current time; 1000 stays 1000.
                blobValues.setLong("event_type_creation", (eventType.getCreation() <= 0) ? Calendar.getInstance().getTimeInMillis() : eventType.getCreation());
                blobValues.setLong("event_type_modification", Calendar.getInstance().getTimeInMillis());
                blobValues.setArray("channels", new MutableArray(channel));

                if (saveDocToDB(blobValues)) {
                    return eventType;
                }
            }
            return null;
        } else if (eventType.getTitle() != null) {
            Map<String, Object> eventDocMap = new HashMap<>();
            eventDocMap.put("title", eventType.getTitle());
            eventDocMap.put("type", "event_type");
            eventDocMap.put("event_type_color", (eventType.getColor()));
            eventDocMap.put("event_type_creation", (eventType.getCreation() <= 0) ? Calendar.getInstance().getTimeInMillis() : eventType.getCreation());
            eventDocMap.put("event_type_modification", Calendar.getInstance().getTimeInMillis());
            eventDocMap.put("channels", new MutableArray(channel));
            eventDocMap.put("owner", Utilities.getUserId());

            newEventTypeDoc = new MutableDocument(eventDocMap);
            if (saveDocToDB(newEventTypeDoc)) {
                eventType.setId(newEventTypeDoc.getId());
                return eventType;
            }
        }
        return null;
    }

    /**
     * Saves doc with up to 5 attempts and returns whether one succeeded. Example with five
     * failures: nothing after the first, an 800 ms sleep after the second, compaction after the
     * third, another sleep after the fourth, then it gives up.
     */
    public boolean saveDocToDB(MutableDocument doc) {
        boolean savedInDb = false;
        List<Exception> exceptions = new ArrayList<>();

        // Up to 5 attempts; waits and compacts the database between some of them
        for (int count = 5; (!savedInDb && count > 0); ) {
            try {
                // With no database it returns false at once, without retrying or reporting.
                if (getDatabase() != null) {
                    getDatabase().save(doc);
                    savedInDb = true;
                    break;
                } else {
                    return false;
                }
            } catch (CouchbaseLiteException e) {
                // Only CouchbaseLiteException is retried; any other exception escapes to the
                // caller.
                if (count == 4 || count == 2) {
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException interruptedException) {
                    }
                }
                // Compaction is tried once, after the third failure.
                if (count == 3) {
                    compactDB();
                }
                count--;
                FirebaseCrashlytics.getInstance().log("Retry count " + count);
                exceptions.add(e);
                savedInDb = false;
            }
        }

        // After all attempts fail, each collected exception is reported in turn.
        if (!savedInDb) {
            try {
                FirebaseCrashlytics.getInstance().log("Retries done to save 3 Got exception saving doc. total docs " + getDatabase().getCount());
                if (!exceptions.isEmpty()) {
                    for (Exception e : exceptions) {
                        Utilities.handleException(e);
                    }
                } else {
                    Utilities.handleException(new Exception("Exception while saving."));
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }

        }

        return savedInDb;
    }


    /**
     * Finds the user's record among several possible document ids and settles on the one named
     * "User." plus the user id. If the record found is another one and the "User." one exists, the
     * latter is used, becomes the logged-in user, and the former is deleted; if it already is the
     * "User." one, a leftover id-plus-email document is deleted. adjustDeviceId then records this
     * installation on the kept document. Returns null for a null seed or when no record exists.
     */
    public User getUserFromDB(User seed, boolean adjustDeviceId) {
        if (seed != null) {

            User user = null;
            Document userDoc = null;

            // Example for user id 42 with no database id: first tries 42 followed by the
            // lowercased email, then "User.42". A seed with a database id tries that id both
            // times.
            String uniqueUserIdofTempUser = StringUtils.isNotEmpty(seed.getDbId()) ? seed.getDbId() : seed.getId() + seed.getEmail().toLowerCase();
            userDoc = getDatabase() == null ? null : getDatabase().getDocument(uniqueUserIdofTempUser);

            // The second lookup covers records stored under the "User." id.
            if (userDoc == null) {
                uniqueUserIdofTempUser = StringUtils.isNotEmpty(seed.getDbId()) ? seed.getDbId() : "User." + seed.getId();
                userDoc = getDatabase() == null ? null : getDatabase().getDocument(uniqueUserIdofTempUser);
            }

            if (userDoc != null) {

                // The seed supplies email and id; everything else comes from the document.
                user = populateUserFromDocument(userDoc, seed);

                String uniqueUserId = "User." + seed.getId();
                // Ids are compared after trimming, so surrounding spaces do not count as a
                // difference.
                if (!StringUtils.equals(StringUtils.trim(uniqueUserId), StringUtils.trim(user.getDbId()))) {
                    Document newUserDoc = getDatabase() == null ? null : getDatabase().getDocument(uniqueUserId);
                    if (newUserDoc != null) {
                        user = populateUserFromDocument(newUserDoc, seed);
                        ObsaVan.getInstance().setLoggedInUser(user);
                        deleteDocument(userDoc);
                        userDoc = newUserDoc;
                    }
                } else {
                    // The kept record is already the "User." document, so only the old
                    // id-plus-email document is removed, when it exists.
                    String uniqueUserId1 = seed.getId() + seed.getEmail().toLowerCase();
                    Document legacyUserDoc = getDatabase() == null ? null : getDatabase().getDocument(uniqueUserId1);
                    if (legacyUserDoc != null) {
                        deleteDocument(legacyUserDoc);
                    }
                }

                // Device tracking writes to whichever document was kept above.
                if (adjustDeviceId) {
                    // This locks only this instance, so callers on different DbHelper objects are
                    // not serialized. userDoc here is whichever document was kept above.
                    synchronized (this) {
                        MutableDocument mutableUserDoc = userDoc.toMutable();
                        if (updateDeviceIdLastAccessedTime(mutableUserDoc)) {
                            saveDocToDB(mutableUserDoc);
                        }
                    }
                }

                return user;
            } else
                return null;
        }
        return null;
    }

    /**
     * Builds a User from the stored record, taking email and id from the local seed and the
     * document id as its database id. The user's own channel, "channel:" plus the seed id, is
     * added to the admin channels when missing, so the list is never empty.
     */
    private User populateUserFromDocument(Document doc, User localUser) {

        User serverUser = new User();

        serverUser.setContactNumber(doc.getString("contact_number"));
        serverUser.setCountry(doc.getString("country"));
        Array registeredPurchaseTokensArray = doc.getArray("registered_purchase_tokens");

        List<String> correctList = new ArrayList<>();

        if (registeredPurchaseTokensArray != null) {

            for (String registeredPurchaseToken : (Iterable<String>) (Iterable) registeredPurchaseTokensArray) {
                correctList.add(registeredPurchaseToken);
            }

        }

        try {
            Array userAdminChannels = doc.getArray("user_admin_channels");

            if (userAdminChannels != null) {
                List<Object> underlyingList = userAdminChannels.toList();
                List<String> userAdminChannelsStringList = new ArrayList<>();

                for (Object object : underlyingList) {
                    if (object instanceof String channelInString) {
                        userAdminChannelsStringList.add(channelInString);
                    }
                }

                serverUser.setUserAdminChannels(userAdminChannelsStringList);
            }
        } catch (Exception exception) {

            Utilities.handleException(exception);
        }

        // Example: seed id 42 guarantees "channel:42" in the admin channels.
        String firstGuaranteedChannel = "channel:" + localUser.getId();

        if (serverUser.getUserAdminChannels() == null) {

            serverUser.setUserAdminChannels(new ArrayList<>());
        }
        if (!serverUser.getUserAdminChannels().contains(firstGuaranteedChannel))
            serverUser.getUserAdminChannels().add(firstGuaranteedChannel);

        serverUser.setRegisteredPurchaseTokens(correctList);
        serverUser.setCreatedAt(doc.getLong("created_at"));
        serverUser.setSubscriptionLevel(doc.getString("subscription_level"));
        // Email and id always come from the local user, not the document.
        serverUser.setEmail(localUser.getEmail());
        serverUser.setId(localUser.getId());
        serverUser.setDbId(doc.getId());
        serverUser.setName(doc.getString("user_name"));
        serverUser.setBackupPassword(doc.getString("automatic_backup_password"));
        serverUser.setPassword(doc.getString("password"));
        serverUser.setMigratedUser(doc.getBoolean("migrated_user"));
        serverUser.setProfilePic(doc.getString("profile_pic"));
        return serverUser;
    }

    /**
     * Adds this installation id to device_ids when new and sets its time in
     * last_accessed_device_times to now. Returns false, changing nothing, when there is no
     * installation id. Only the document in memory changes; the caller must save it. Example: ids
     * [d1] seen from d2 at time T become [d1, d2] with d2 mapped to T.
     */
    private boolean updateDeviceIdLastAccessedTime(MutableDocument mutableDoc) {

        String device_id = Utilities.getInstallationID();
        if (device_id != null) {

            List<Object> device_ids = new ArrayList<>();
            List<Object> oldIds = null;

            Array oldidsArray = mutableDoc.getArray("device_ids");
            if (oldidsArray != null) oldIds = oldidsArray.toList();
            else oldIds = new ArrayList<>();
            if (oldIds != null) {
                for (String oldid : (List<String>) (List) oldIds) {
                    device_ids.add(oldid);
                }
            }


            // The array is rewritten only when a new id is added.
            if (!device_ids.contains(device_id)) {
                device_ids.add(device_id);
                mutableDoc.setArray("device_ids", new MutableArray(device_ids));
            }

            MutableDictionary lastAccessObj;
            Map<String, Object> last_accessed_device_times;

            lastAccessObj = mutableDoc.getDictionary("last_accessed_device_times");
            if (lastAccessObj != null) {
                last_accessed_device_times = lastAccessObj.toMap();

            } else {
                last_accessed_device_times = new HashMap<>();
            }

            if (last_accessed_device_times == null) last_accessed_device_times = new HashMap<>();

            // The current device's time is always refreshed, even when its id was already listed.
            last_accessed_device_times.put(device_id, System.currentTimeMillis());
            if (lastAccessObj == null) lastAccessObj = new MutableDictionary();
            lastAccessObj.setData(last_accessed_device_times);
            mutableDoc.setDictionary("last_accessed_device_times", lastAccessObj);

            return true;
        }
        return false;
    }


    /**
     * Records this device on the user's record and saves, but only when an installation id is
     * available; a missing document is skipped.
     */
    public void updateUserLastAccessedTime(final User localUser) {

        if (localUser != null) {

            String docId;
            // The document id is the stored database id, else the user id followed by the
            // lowercased email.
            if (StringUtils.isNotEmpty(localUser.getDbId()))
                docId = localUser.getDbId();
            else docId = localUser.getId() + localUser.getEmail().toLowerCase();

            if (StringUtils.isNotEmpty(docId)) {

                Document doc = getDatabase() == null ? null : getDatabase().getDocument(docId);
                if (doc != null) {
                    MutableDocument mutableDoc = doc.toMutable();

                    if (updateDeviceIdLastAccessedTime(mutableDoc)) {

                        saveDocToDB(mutableDoc);
                    }
                }

            }

        }

    }

    /**
     * Overwrites the stored record's profile fields from the local user, records this device and
     * saves. Uses the same document id rule as updateUserLastAccessedTime and does nothing when
     * that document is missing.
     */
    public void updateUserProfile(final User localUser) {
        if (localUser != null) {

            String docId;
            if (StringUtils.isNotEmpty(localUser.getDbId()))
                docId = localUser.getDbId();
            else docId = localUser.getId() + localUser.getEmail().toLowerCase();

            Document doc = getDatabase() == null ? null : getDatabase().getDocument(docId);
            if (doc != null) {
                MutableDocument mutableDoc = doc.toMutable();
                mutableDoc.setString("contact_number", localUser.getContactNumber());
                // The boolean result is ignored here because the profile is saved anyway.
                updateDeviceIdLastAccessedTime(mutableDoc);

                mutableDoc.setString("user_name", localUser.getName());
                mutableDoc.setString("automatic_backup_password", localUser.getBackupPassword());

                mutableDoc.setString("subscription_level", localUser.getSubscriptionLevel());
                mutableDoc.setString("profile_pic", localUser.getProfilePic());
                mutableDoc.setString("password", localUser.getPassword());
                mutableDoc.setString("country", localUser.getCountry());
                mutableDoc.setLong("created_at", localUser.getCreatedAt());
                mutableDoc.setArray("registered_purchase_tokens", new MutableArray(new ArrayList<>(localUser.getRegisteredPurchaseTokens())));

                // Admin channels are written only from a non-empty list, so an empty local list
                // never clears them.
                if (localUser.getUserAdminChannels() != null && !localUser.getUserAdminChannels().isEmpty()) {
                    mutableDoc.setArray("user_admin_channels", new MutableArray(new ArrayList<>(localUser.getUserAdminChannels())));
                }

                saveDocToDB(mutableDoc);
            }

        }

    }

    /**
     * Walks every document and, where owner is missing or differs from the current user id (case
     * ignored), sets owner to the user and replaces channels with the user's channel alone,
     * dropping any group channel. Documents already owned by the user are left untouched.
     */
    public void updateAllDocsOwnerToLoggedInUser() {

        Query typeQuery = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .orderBy(Ordering.expression(Meta.id));


        typeQuery = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .orderBy(Ordering.expression(Meta.id));

        try {
            // Run the query.
            ResultSet result = typeQuery.execute();
            for (Result row : result) {

                String id = row.getString("id");
                if (id != null) {

                    Dictionary ownerDict = row.getDictionary("obsavan-notes");
                    String owner = ownerDict == null ? null : ownerDict.getString("owner");
                    // The owner comparison ignores case.
                    if (owner == null ||
                            !owner.equalsIgnoreCase(Utilities.getUserId())) {
                        MutableDocument mutableDoc = getDatabase() == null ? null : getDatabase().getDocument(id).toMutable();
                        if (mutableDoc != null) {
                            mutableDoc.setString("owner", Utilities.getUserId());
                            // The channels list is replaced, not merged.
                            List<Object> channels = new ArrayList<>();
                            channels.add("channel:" + Utilities.getUserId());
                            mutableDoc.setArray("channels", new MutableArray(channels));

                            saveDocToDB(mutableDoc);
                        }
                    }
                }

            }
        } catch (CouchbaseLiteException couchbaseLiteException) {

            Utilities.handleException(couchbaseLiteException
            );
        }


    }


    /**
     * With an id, updates the existing group document and returns null only when the save fails; a
     * missing document returns the group unsaved. Without an id, creates the document, then saves
     * it again with the shared channel, which depends on the generated id. Returns null when
     * either save fails, and the group unchanged when it is null.
     */
    public Group updateGroup(Group group) {

        if (group != null) {

            // Channels are not changed when an existing group is updated.
            if (group.getId() != null) {
                Document document = getDatabase() == null ? null : getDatabase().getDocument(group.getId());
                if (document != null) {
                    MutableDocument mutableDoc = document.toMutable();
                    mutableDoc.setString("name", group.getName());
                    mutableDoc.setString("description", group.getDescription());
                    List<Object> membersList = new ArrayList<>(group.getMembers());
                    mutableDoc.setArray("members", new MutableArray(membersList));
                    List<Object> pendingMembersList = new ArrayList<>(group.getPendingMembers());
                    mutableDoc.setArray("pending_members", new MutableArray(pendingMembersList));
                    mutableDoc.setString("color", group.getColor());

                    if (saveDocToDB(mutableDoc)) {

                        return group;

                    } else {
                        return null;
                    }


                } else {
                    // The document is gone, so nothing is saved and the group comes back as given.
                    return group;
                }
            } else {

                Map<String, Object> documentHashMap = new HashMap<>();
                // The id is null on this branch, so group_id is the current time in milliseconds.
                documentHashMap.put("group_id", group.getId() != null ? group.getId() : Calendar.getInstance().getTimeInMillis());
                documentHashMap.put("name", group.getName());
                documentHashMap.put("owner", Utilities.getUserId());
                documentHashMap.put("type", "group");
                documentHashMap.put("description", group.getDescription());


                List<Object> channelsMutableArray = new ArrayList<>();
                List<Object> membersMutableArray = new ArrayList<>(group.getMembers());
                List<Object> pendingMembersMutableArray = new ArrayList<>(group.getPendingMembers());
                channelsMutableArray.add("channel:" + Utilities.getUserId());

                documentHashMap.put("channels", channelsMutableArray);
                documentHashMap.put("members", membersMutableArray);
                documentHashMap.put("pending_members", pendingMembersMutableArray);
                documentHashMap.put("color", group.getColor());
                MutableDocument document = new MutableDocument(documentHashMap);
                // The first save assigns the document id that the group channel is built from.
                if (saveDocToDB(document)) {
                    group.setId(document.getId());
                    MutableDocument mutableDoc = getDatabase() == null ? null : getDatabase().getDocument(group.getId()).toMutable();
                    if (mutableDoc != null) {
                        mutableDoc.setString("name", group.getName());
                        // The group's own channel is derived from the id assigned on the first save
                        String groupSharedChannel = "channel:group" + group.getId();
                        channelsMutableArray.add(groupSharedChannel);
                        mutableDoc.setString("group_shared_channel", groupSharedChannel);
                        mutableDoc.setArray("channels", new MutableArray(channelsMutableArray));
                        if (saveDocToDB(mutableDoc)) {

                            return group;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }


            }
        }
        return group;

    }

    /**
     * Creates or updates the attachment document and caches it. For a note in a group the channels
     * are exactly the user's and the group's; otherwise the attachment's own channels, or the
     * user's when it has none. A new document records creation, current time when not positive,
     * and original_size, size when not positive. An update rewrites most fields, but not
     * attachment_id, note_id or the attached-to fields.
     */
    public Attachment updateAttachment(Attachment attachment, Note note) {

        try {

            List<Object> channelsMutableArray = new ArrayList<>();

            // Group notes reset the channels to these two, dropping whatever the attachment
            // carried.
            if (note != null && note.getGroup() != null) {

                channelsMutableArray.add("channel:" + Utilities.getUserId());
                channelsMutableArray.add("channel:group" + note.getGroup().getId());

            } else {
                for (Object channel : attachment.getChannels()
                ) {
                    channelsMutableArray.add(channel);

                }
                if (channelsMutableArray.isEmpty()) {
                    channelsMutableArray.add("channel:" + Utilities.getUserId());

                }
            }

            // Only a null id creates a document; an empty id goes to the update branch.
            if (attachment.getDbId() == null) {

                Map<String, Object> documentHashMap = new HashMap<String, Object>();
                documentHashMap.put("attachment_id", attachment.getId());
                documentHashMap.put("length", attachment.getLength());
                documentHashMap.put("mime_type", attachment.getMime_type());
                documentHashMap.put("name", attachment.getName());
                documentHashMap.put("is_editor_media", attachment.isEditorMedia());
                documentHashMap.put("editor_media_id", attachment.getEditorMediaId());
                // Example: a creation of 0 stores the current time.
                documentHashMap.put("creation", attachment.getCreation() <= 0 ?
                        Calendar.getInstance().getTimeInMillis() : attachment.getCreation());
                documentHashMap.put("bucket_key", attachment.getBucketKey());
                documentHashMap.put("owner", Utilities.getUserId());
                documentHashMap.put("sync", attachment.isSynced());
                documentHashMap.put("type", "attachment");
                documentHashMap.put("note_id", attachment.getNoteId());
                documentHashMap.put("attached_to_id", attachment.getAttachedToId());
                documentHashMap.put("attached_to_type", attachment.getAttachedToType());
                documentHashMap.put("uri", attachment.getUriPath());
                documentHashMap.put("is_deleted", attachment.getDeleted());

                documentHashMap.put("channels", channelsMutableArray);
                documentHashMap.put("size", attachment.getSize());
                // Example: size 2048 with original size 0 stores original_size 2048.
                if (attachment.getOriginalSize() > 0)
                    documentHashMap.put("original_size", attachment.getOriginalSize());
                else
                    documentHashMap.put("original_size", attachment.getSize());

                MutableDocument document = new MutableDocument(documentHashMap);

                if (saveDocToDB(document)) {
                    attachment.setDbId(document.getId());

                }

            } else {
                // An id with no document leaves the database unchanged, though the attachment is
                // still cached below.
                Document doc = getDatabase() == null ? null : getDatabase().getDocument(attachment.getDbId());

                if (doc != null) {
                    MutableDocument mutableDoc = doc.toMutable();

                    mutableDoc.setLong("length", attachment.getLength());
                    mutableDoc.setString("mime_type", attachment.getMime_type());
                    mutableDoc.setInt("is_deleted", attachment.getDeleted());
                    mutableDoc.setString("name", attachment.getName());
                    mutableDoc.setLong("size", attachment.getSize());
                    mutableDoc.setLong("original_size", attachment.getOriginalSize());
                    mutableDoc.setBoolean("is_editor_media", attachment.isEditorMedia());
                    mutableDoc.setString("editor_media_id", attachment.getEditorMediaId());
                    mutableDoc.setLong("creation", attachment.getCreation());
                    mutableDoc.setString("bucket_key", attachment.getBucketKey());
                    mutableDoc.setBoolean("sync", attachment.isSynced());
                    mutableDoc.setArray("channels", new MutableArray(channelsMutableArray));
                    mutableDoc.setString("uri", attachment.getUriPath());
                    // Save to database
                    saveDocToDB(mutableDoc);
                }
            }
        } finally {

            // Runs in finally, so an attachment that has a database id is cached even when the
            // save failed or threw.
            if (attachment != null && attachment.getDbId() != null) {
                attachmentCache.set(attachment.getDbId(), attachment);
            }
        }
        return attachment;
    }

    /**
     * Creates or updates an event document. Channels come from the event or default to the user's.
     * Creation time is kept when positive, and modification is always the current time. An event
     * whose id has no document is left unsaved.
     */
    public Event updateEvent(Event event, Note note) {

        List<Object> channelsMutableArray = new ArrayList<>();
        for (Object channel : event.getChannels()
        ) {
            channelsMutableArray.add(channel);

        }
        if (channelsMutableArray.isEmpty()) {
            channelsMutableArray.add("channel:" + Utilities.getUserId());

        }
        // Only a null id creates a new document.
        if (event.getDbId() != null) {
            Document doc = getDatabase() == null ? null : getDatabase().getDocument(event.getDbId());

            if (doc != null) {
                MutableDocument mutableDoc = doc.toMutable();

                mutableDoc.setLong("event_calendar_id", event.getCalendarId());
                mutableDoc.setLong("event_id", event.getId());
                mutableDoc.setString("description", event.getDescription());
                mutableDoc.setLong("event_start", event.getStartDateTime());
                mutableDoc.setLong("event_creation", event.getCreation() <= 0 ?
                        Calendar.getInstance().getTimeInMillis() : event.getCreation());
                mutableDoc.setLong("event_modification", Calendar.getInstance().getTimeInMillis());
                mutableDoc.setLong("event_end", event.getEndDateTime());
                mutableDoc.setBoolean("event_is_all_day", event.isAllDay());
                mutableDoc.setString("note_id", event.getNote_id());
                mutableDoc.setString("title", event.getTitle());
                mutableDoc.setString("event_type", event.getEventType());
                mutableDoc.setLong("event_alarm_one", event.getAlarm1());
                mutableDoc.setLong("event_alarm_two", event.getAlarm2());
                mutableDoc.setLong("event_alarm_three", event.getAlarm3());
                mutableDoc.setString("event_location", event.getLocation());
                mutableDoc.setString("event_recurrence_one", event.getRecurrenceRule1());
                mutableDoc.setString("event_recurrence_two", event.getRecurrenceRule2());
                mutableDoc.setString("event_recurrence_three", event.getRecurrenceRule3());
                mutableDoc.setArray("channels", new MutableArray(channelsMutableArray));

                mutableDoc.setString("event_timezone", event.getTimeZone());
                // Save to database
                saveDocToDB(mutableDoc);


            }
        } else {


            Map<String, Object> myMap = new HashMap<String, Object>();
            myMap.put("event_calendar_id", event.getCalendarId());
            myMap.put("event_id", event.getId());
            myMap.put("description", event.getDescription());
            myMap.put("event_start", event.getStartDateTime());
            myMap.put("event_end", event.getEndDateTime());
            myMap.put("event_is_all_day", event.isAllDay());
            myMap.put("event_creation", event.getCreation() <= 0 ?
                    Calendar.getInstance().getTimeInMillis() : event.getCreation());
            myMap.put("event_modification", Calendar.getInstance().getTimeInMillis());
            myMap.put("note_id", event.getNote_id());
            myMap.put("title", event.getTitle());
            myMap.put("event_type", event.getEventType());
            myMap.put("event_alarm_one", event.getAlarm1());
            myMap.put("event_alarm_two", event.getAlarm2());
            myMap.put("event_alarm_three", event.getAlarm3());
            myMap.put("event_location", event.getLocation());
            myMap.put("event_recurrence_one", event.getRecurrenceRule1());
            myMap.put("event_recurrence_two", event.getRecurrenceRule2());
            myMap.put("event_recurrence_three", event.getRecurrenceRule3());
            myMap.put("channels", new MutableArray(channelsMutableArray));
            myMap.put("owner", Utilities.getUserId());
            myMap.put("event_timezone", event.getTimeZone());
            myMap.put("type", "event");


            // The generated id is assigned only when the save succeeds.
            MutableDocument documentEvent = new MutableDocument(myMap);
            if (saveDocToDB(documentEvent))
                event.setDbId(documentEvent.getId());
        }


        return event;

    }

    /**
     * Creates a tag document, or updates an existing one's colour, name and count. Channels are
     * computed as in updateAttachment but written only on creation, so an update keeps the stored
     * channels. A newly saved tag comes back carrying its generated id.
     */
    public Tag updateTag(Tag tag, Note note) {

        List<Object> channelsMutableArray = new ArrayList<>();

        if (note != null && note.getGroup() != null) {

            channelsMutableArray.add("channel:" + Utilities.getUserId());
            channelsMutableArray.add("channel:group" + note.getGroup().getId());

        } else {
            for (Object channel : tag.getChannels()
            ) {
                channelsMutableArray.add(channel);

            }
            if (channelsMutableArray.isEmpty()) {
                channelsMutableArray.add("channel:" + Utilities.getUserId());

            }
        }
        // An id with no document leaves the tag unsaved and returns it as given.
        if (tag.getDbId() != null) {
            Document doc = getDatabase() == null ? null : getDatabase().getDocument(tag.getDbId());

            if (doc != null) {
                MutableDocument mutableDoc = doc.toMutable();


                mutableDoc.setString("color", tag.getColor());
                mutableDoc.setString("tag_name", tag.getText());
                mutableDoc.setLong("tag_count", tag.getCount());

                saveDocToDB(mutableDoc);
            }
        } else {
            // New tags get the user's channel, plus the group channel when the note is in a group.
            Map<String, Object> documentHashMap = new HashMap<String, Object>();
            documentHashMap.put("tag_name", tag.getText());
            documentHashMap.put("tag_count", tag.getCount());
            documentHashMap.put("color", tag.getColor());
            documentHashMap.put("owner", Utilities.getUserId());
            documentHashMap.put("type", "tag");
            documentHashMap.put("channels", channelsMutableArray);


            MutableDocument document = new MutableDocument(documentHashMap);
            if (saveDocToDB(document))
                tag.setDbId(document.getId());

        }

        return tag;

    }

    /**
     * Returns 1 when the document was deleted or did not exist, 0 when deletion failed. The cache
     * entry is removed only on success. Notes still holding this id are cleared by getNotes on a
     * later full load.
     */
    public long deleteCategory(Category category) {
        Document doc = getDatabase() == null ? null : getDatabase().getDocument(category.getId());
        if (doc != null) {
            try {
                getDatabase().delete(doc);

                // Cache removal follows the delete, so a failed delete leaves the cached category
                // in place.
                categoryCache.remove(category.getId());
            } catch (CouchbaseLiteException couchbaseLiteException) {
                Utilities.handleException(couchbaseLiteException
                );
                return 0;
            }

        } else {
            return 1;
        }
        return 1;
    }


    /**
     * Same return rule as deleteCategory: 1 for deleted or already missing, 0 on failure.
     */
    public long deleteEvent(Event event) {
        Document doc = getDatabase() == null ? null : getDatabase().getDocument(event.getDbId());
        if (doc != null) {
            try {
                getDatabase().delete(doc);

            } catch (CouchbaseLiteException couchbaseLiteException) {
                Utilities.handleException(couchbaseLiteException
                );
                return 0;
            }

        } else {
            return 1;
        }
        return 1;
    }

    /**
     * Same return rule as deleteCategory, for event type documents.
     */
    public long deleteEventType(EventType arg) {
        Document doc = getDatabase() == null ? null : getDatabase().getDocument(arg.getId());
        if (doc != null) {
            try {
                getDatabase().delete(doc);

            } catch (CouchbaseLiteException couchbaseLiteException) {
                Utilities.handleException(couchbaseLiteException
                );
                return 0;
            }

        } else {
            return 1;
        }
        return 1;
    }

    /**
     * Same return rule as deleteCategory, for tag documents; notes keep listing the tag id.
     */
    public long deleteTag(Tag tag) {
        Document doc = getDatabase() == null ? null : getDatabase().getDocument(tag.getDbId());
        if (doc != null) {
            try {
                getDatabase().delete(doc);

            } catch (CouchbaseLiteException couchbaseLiteException) {
                Utilities.handleException(couchbaseLiteException
                );
                return 0;
            }

        } else {
            return 1;
        }
        return 1;
    }

    /**
     * 1 when deleted or when doc is null, 0 on failure or when there is no database.
     */
    public long deleteDocument(Document doc) {

        if (doc != null) {
            try {
                if (getDatabase() == null) return 0;
                getDatabase().delete(doc);

            } catch (CouchbaseLiteException couchbaseLiteException) {
                Utilities.handleException(couchbaseLiteException
                );
                return 0;
            }

        } else {
            return 1;
        }
        return 1;
    }

    /**
     * 0 for a null group or a failed delete, 1 when deleted or already missing.
     */
    public long deleteGroup(Group group) {

        if (group != null) {
            Document doc = getDatabase().getDocument(group.getId());
            if (doc != null) {
                try {
                    if (getDatabase() == null) return 0;
                    getDatabase().delete(doc);

                } catch (CouchbaseLiteException couchbaseLiteException) {
                    Utilities.handleException(couchbaseLiteException
                    );
                    return 0;
                }

            } else {
                return 1;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Soft delete: sets is_deleted to 1 through updateAttachment and drops the cache entry. The
     * document stays, but queries requiring is_deleted 0 or missing stop finding it.
     */
    public long deleteAttachment(Attachment attachment) {
        try {
            attachment.setDeleted(1);
            updateAttachment(attachment, null);

            // Removal has to follow updateAttachment, whose finally block puts the attachment back
            // into the cache.
            attachmentCache.remove(attachment.getDbId());
        } catch (Exception e) {
            Utilities.handleException(e);
            return 0;
        }

        return 1;
    }

    /**
     * Null when the document is not a category; the image is resolved through getAttachment.
     */
    private Category buildCategoryFromDocument(Document doc) {
        Category c = new Category();

        String type = doc.getString("type");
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

    /**
     * Id comes from the document itself.
     */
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
     * A dictionary has no id, so callers such as getEventTypes set it afterwards.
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
     * Missing text reads as an empty string and missing times as 0; no id is set.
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
     * Resolving the image can write to the database through removeCategoryImage, so listing
     * categories may change category documents.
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
            if(c.getCategoryImage() == null){    //image missing on document but id contained on category doc
                removeCategoryImage(c);
            }

        }

        return c;
    }

    /**
     * Goes through categoryCache with a loader that reads the document and builds the category;
     * non-category documents give null.
     */
    public Category getCategory(String id) {
        if(id == null){
            return null;
        }

        return categoryCache.get(id, uuid -> {
            Document doc = getDatabase() == null ? null : getDatabase().getDocument(uuid);
            if(doc == null){ return null; }

            return buildCategoryFromDocument(doc);
        });

    }

    /**
     * Reads directly from the database, with no cache; null for a document that is not a tag.
     */
    public Tag getTag(String id) {
        if(id == null){
            return null;
        }

        Document doc = getDatabase() == null ? null : getDatabase().getDocument(id);
        if(doc == null){ return null; }

        return buildTagFromDoc(doc);
    }

    /**
     * Reads the event type document by id, uncached; null for a null id or a missing document.
     */
    public EventType getEventType(String id){
        if(id == null){
            return null;
        }

        Document doc = getDatabase() == null ? null : getDatabase().getDocument(id);
        if(doc == null){ return null; }

        return buildEventType(doc);
    }

    /**
     * Builds a Group from its document with the document id as its id. members and pending_members
     * must both be present, and their entries are cast to String. Channels are not read.
     */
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

        Array array1 = doc.getArray("members");

        ArrayList<String> list1 = new ArrayList<>();

        // A non-string entry would fail this cast.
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

    /**
     * Passes includeArchived through as getNotesCountByCategory's includeSubCat argument, which
     * decides whether child counts are filled in.
     */
    public Map<String, Pair<Integer, Integer>> getCategorizedCount(List<String> allCategoriesIds, boolean includeArchived) {
        return getNotesCountByCategory(allCategoriesIds, includeArchived);
    }

    /**
     * Returns the whole shared group count memo.
     */
    public Map<String, Integer> getGroupCount(List<String> groups) {
        return getNotesCountByGroup(groups);
    }

    /**
     * Loads every note with full content and tallies state, reminders, checklists, locked notes,
     * tag ids, positioned notes, and word and character totals, maxima and integer averages.
     * Averages divide by the note count, or by 1 when there are no notes. Attachments not deleted
     * are then grouped by MIME type and their sizes summed.
     */
    public Stats getStats() {

        Stats stats = new Stats();

        stats.setCategories(getCategories().size());

        List<Note> allNotes = getNotes(QueryBuilder
                .select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(Expression.property("type").equalTo(Expression.string("note"))), false, null, null);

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

            // Each note falls in exactly one state count; a note that is both trashed and archived
            // counts as trashed.
            if (note.isTrashed()) {
                notesTrashed++;
            } else if (note.isArchived()) {
                notesArchived++;
            } else {
                notesActive++;
            }

            // Example: an alarm set for tomorrow counts as future; one set for an hour ago counts
            // as past.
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

            // Counts tag ids per note, so a tag used on three notes adds 3.
            tags += note.getTagIds().size();

            // Only longitude is checked to decide whether a note has a position.
            if (note.getLongitude() != 0) {
                location++;
            }

            // Word and character counting read the full title and content, which getNotes loaded
            // unshortened here.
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

        // Example: 3 notes with 10, 20 and 31 words give an average of 61 / 3 = 20, since integer
        // division truncates.
        int count = allNotes.size() != 0 ? allNotes.size() : 1;

        int average = words / count;
        int avgChar = characters / count;

        stats.setWords(words);
        stats.setWordsMax(wordsMax);
        stats.setWordsAvg(average);
        stats.setChars(characters);
        stats.setCharsMax(charactersMax);
        stats.setCharsAvg(avgChar);

        // Only attachments with is_deleted 0 are counted.
        List<Attachment> list = getAllAttachments();

        long attachSize = 0;
        int images = 0;
        int videos = 0;
        int audioRec = 0;
        int sketches = 0;
        int files = 0;

        for (Attachment attachment : list) {

            // MIME types map to kinds as follows: JPEG images, MP4 videos, AMR audio recordings
            // and PNG sketches; any other type counts as a file.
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

            // The original size is used when positive, else the stored size.
            attachSize += (attachment.getOriginalSize() > 0 ? attachment.getOriginalSize() : attachment.getSize());
        }

        stats.setSizeOfFile(attachSize);
        stats.setAttachments(list.size());
        stats.setImages(images);
        stats.setVideos(videos);
        stats.setAudioRecordings(audioRec);
        stats.setSketches(sketches);
        stats.setFiles(files);

        return stats;
    }

    /**
     * Writes only reminder_fired; last_modification and channels stay as stored, and a missing
     * document is ignored.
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
     * Builds a Note from exported JSON with empty attachment and tag lists; the id, category,
     * group, last_accessed and revisions are not read.
     */
    public Note buildNoteFromJSON(JSONObject jobj) {

        Note note = new Note();
        List<Attachment> list = new ArrayList<>();
        List<Tag> list2 = new ArrayList<>();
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

        // optDouble gives NaN for a missing key, unlike the database readers, which give 0.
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

    /**
     * Builds a Category from exported JSON, with no id set. optString never returns null, so
     * getAttachment is always called, with an empty id when no picture was exported.
     */
    public Category buildCategoryFromJSON(JSONObject doc){
        Category c = new Category();

        c.setName(doc.optString("name"));
        c.setLocked(doc.optBoolean("locked"));
        c.setParentId(doc.optString("parent_id"));
        c.setColor(doc.optString("color"));
        c.setDescription(doc.optString("description"));

        // The image id is kept on the category even when no attachment is found for it.
        String img = doc.optString("category_pic");

        c.setCategoryImageId(img);

        if(img != null){
            c.setCategoryImage(getAttachment(img));
        }

        return c;
    }

    /**
     * Builds an Attachment from exported JSON; no database id, note link or channels are set.
     */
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

    /**
     * Member lists start empty, and no id is set.
     */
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

    /**
     * Builds a Tag from exported JSON with no database id.
     */
    public Tag buildTagFromJSON(JSONObject doc){

        Tag t = new Tag();

        t.setCount(doc.optLong("tag_count"));
        t.setText(doc.optString("tag_name"));
        t.setColor(doc.optString("color"));

        return t;
    }

    /**
     * Null unless the type is tag; the document id becomes the tag's database id.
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
     * Creates a note with one JPEG editor-media attachment per map entry, the entry key becoming
     * its editor media id, and saves it with the current time as last_modification. Each map value
     * is a file path, which is turned into a file uri.
     */
    public void createNote(String title, String content, Map<Integer, String> mediaMap) {

        Note note = new Note();

        note.setTitle(title);
        note.setContent(content);

        List<Attachment> list = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : mediaMap.entrySet()) {

            Integer position = entry.getKey();
            String fileName = entry.getValue();

            // File.length() is 0 when the path does not exist, so such an attachment is stored
            // with size 0.
            File file = new File(fileName);

            Uri path = Uri.fromFile(file);

            Attachment attach = new Attachment(path, "image/jpeg");

            attach.setName("image.jpg");
            // Attachments are saved by createNote after the note document exists.
            attach.setSize(file.length());
            attach.setEditorMedia(true);
            attach.setId(System.currentTimeMillis());
            attach.setEditorMediaId(String.valueOf(position));

            list.add(attach);
        }

        note.setAttachmentsList(list);

        // saveToCloud true stamps last_modification with the current time.
        createNote(note, true, false);
    }

    /**
     * Refills both static caches from the database: every non-deleted attachment, then every
     * category. A failure partway is reported and leaves the caches partly filled. Once the
     * category cache holds entries, the child, parent and map category methods answer from it.
     */
    public void initializeCaches(){

        try{

            attachmentCache.clear();

            for(Attachment a : getAllAttachments()){
                attachmentCache.set(a.getDbId(), a);
            }

            // Categories are loaded after attachments, so any image lookups while building
            // categories can find their attachments in the cache.
            categoryCache.clear();

            for(Category c : getCategories()){
                categoryCache.set(c.getId(), c);
            }

        }catch (Exception e){
            Utilities.handleException(e);
        }
    }

}
