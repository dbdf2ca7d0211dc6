package com.obsavan.android.db;
import android.content.SharedPreferences;

import com.couchbase.lite.Array;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.From;
import com.couchbase.lite.Function;
import com.couchbase.lite.Meta;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.Select;
import com.couchbase.lite.SelectResult;
import com.couchbase.lite.Where;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.cache.DataCache;
import com.obsavan.android.calendar.CalendarUtils;
import com.obsavan.android.commons.models.BaseTag;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.Utilities;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads notes, tags and attachments from the Couchbase Lite database and turns documents into
 * model objects. Query failures go to Utilities.handleException, and the method then returns 0,
 * null or an empty list, so callers cannot tell a failure from an empty result.
 */
public class DbHelper {
  /**
   * Static, so every DbHelper instance shares one attachment cache, keyed by attachment document
   * id.
   */
  private static final DataCache<Attachment> attachmentCache = new DataCache<>();

  private final SharedPreferences prefs = ObsaVan.getSharedPreferences();

  /**
   * Storage used this month. The first term sums "size" over synced, non-deleted attachments whose
   * original_size is 0 or missing. The second term sums original_size over all non-deleted
   * attachments, synced or not. Each attachment therefore adds either its size or its original
   * size, never both.
   */
  public long getAttachmentsSizeForCurrentMonth() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.DATE, 1);

    CalendarUtils.stripTime(calendar);

    long startDate = calendar.getTimeInMillis();

    // endDate keeps the same time of day as startDate. In a 30-day month the range runs from day 1
    // to day 30 at that time. Because between is inclusive, later creations on the last day fall
    // outside the range.
    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

    long endDate = calendar.getTimeInMillis();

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
        // With no matching rows SUM is null, and getLong reads it as 0.
        return result.getLong(0) + getAttachmentsOriginalSizeForCurrentMonth();
      }
    } catch (CouchbaseLiteException e) {
      Utilities.handleException(e);
    }

    // Reached when the query throws or returns no row.
    return 0;
  }

  /**
   * Sums original_size over non-deleted attachments created in the current month, with no sync
   * filter. Attachments without an original_size add nothing.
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
   * Builds a Note from a note or revision document. Attachment ids that resolve to nothing are
   * dropped. Tag ids with no document are skipped, and the rest are rebuilt from their tag
   * documents.
   */
  private Note prepareNote(Document doc) {
    Note note = new Note();
    List<Attachment> attachments = new ArrayList<>();
    List tags = new ArrayList<>();
    List<Object> attachmentsList;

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

    if (doc.getArray("tags") != null) {
      List<Object> list = doc.getArray("tags").toList();
      if (list != null) {
        for (String tag : (List<String>) (List) list) {
          if (tag == null) {
            continue;
          }

          Database db = getDatabase();
          Document deletedDoc = db == null ? null : db.getDocument(tag);
          if (deletedDoc != null) {
            Array channelsArray = deletedDoc.getArray("channels");
            List<Object> channels = new ArrayList<>();

            if (channelsArray != null) {
              for (String channel : (List<String>) (List) channelsArray.toList()) {
                // Group channels are kept off the tag, so it carries only its other channels.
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
    if (category != null) {
      note.setCategory(category);
    }

    Group group = getGroup(doc.getString("group_id"));
    if (group != null) {
      note.setGroup(group);
    }

    // A failure while reading the linked note or the revisions is handled here, and the remaining
    // fields are still filled in.
    try {
      note.setLinkedNoteId(doc.getString("linked_note_id"));

      Array revisionsRef = doc.getArray("version_nos");
      List<String> revisionsTmp = new ArrayList<>();
      if (revisionsRef != null) {
        List<Object> revisions = revisionsRef.toList();
        for (Object revNo : revisions) {
          // Non-string version numbers are skipped rather than converted.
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
    note.set_noteid(doc.getId());
    note.set_rev(doc.getString("_rev"));
    note.setAddress(doc.getString("address"));
    // Missing properties come back as false, 0 or 0.0 from these getters, not null.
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
   * Returns null for a null id, no database, no document, or a document whose type is not "note"
   * (case-insensitive).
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
        if (type != null && type.equalsIgnoreCase("note")) {
          return prepareNote(doc);
        }
      }
    }
    return null;
  }

  /**
   * Only documents of type "note_revision" qualify, and the result is flagged as a revision.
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
   * withNav is unboxed, so passing null throws NullPointerException.
   */
  public List<Note> getAllNotes(Boolean withNav) {
    if (withNav) {
      return getAllNotes(Navigation.getNavigation());
    } else {
      return getAllNotes();
    }
  }

  /**
   * Navigation codes: 0 active, 1 archived, 2 reminders, 3 checklists, 4 trashed, 5 uncategorized,
   * 6 category, 7 group, 9 tag. Any other value, 8 included, returns every note. Codes 6, 7 and 9
   * all take their id from Navigation.getCategory().
   */
  public List<Note> getAllNotes(int navigation) {
    switch (navigation) {
      case 0:
        return getNotesActive();
      case 1:
        return getNotesArchived();
      case 2:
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
   * Keep these cases in step with getAllNotes(int) so that list sizes and counts agree.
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
   * notEqualTo on a missing property gives no match, so notes lacking "trashed" or "archived" are
   * left out.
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
   * Reads the single row produced by getCountSelectBuilder. The "total_count" alias must match the
   * one set there.
   */
  private int getCountFromQuery(Where query) {
    try {
      ResultSet result = query.execute();
      Result singleResult = result.next();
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

    return getNotesCount(where);
  }

  public List<Tag> getAllTags() {
    Where where = QueryBuilder
        .select(SelectResult.all(), SelectResult.expression(Meta.id))
        .from(DataSource.database(getDatabase()))
        .where(Expression.property("type").equalTo(Expression.string("tag")));

    return getTags(where);
  }

  /**
   * Exact, case-insensitive match on tag_name. tagText must not be null.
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
   * Case-insensitive substring match on the trimmed name. Any % or _ in tagName acts as a LIKE
   * wildcard.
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
   * The count is aliased "total_count" so getCountFromQuery can read it by name.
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
   * A note counts as uncategorized when category_id is null, missing or the empty string. Trashed
   * notes are excluded.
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
   * Both coordinates must be nonzero, so a note lying exactly on the equator or the prime meridian
   * is not returned.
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
   * Counts runs of letters in title and content, where any non-letter, digits included, ends a
   * word. "ab c" gives 2, and "a1b" also gives 2. A letter at the last index closes its word
   * directly. Title and content must not be null.
   */
  public int getWords(Note note) {
    boolean word;
    int numLetters;
    int numWords = 0;
    String str[] = {note.getTitle(), note.getContent()};
    //counting words...
    for (int x = 0; x < str.length; x++) {
      // For an empty string this is -1 and the inner loop does not run.
      numLetters = str[x].length() - 1;
      word = false;
      for (int i = 0; i < str[x].length(); i++) {
        if (Character.isLetter(str[x].charAt(i)) && i != numLetters) {
          word = true;
        } else if (!Character.isLetter(str[x].charAt(i)) && word) {
          numWords++;
          word = false;
        } else if ((Character.isLetter(str[x].charAt(i)) && i == numLetters)) {
          numWords++;
        }
      }
    }

    return numWords;
  }

  /**
   * Length in UTF-16 code units of title plus content. Both must be non-null.
   */
  public int getChars(Note note) {
    int noOfChars;
    int s = note.getTitle().length();
    s += note.getContent().length();
    noOfChars = s;
    return noOfChars;
  }

  /**
   * Returns true when compaction completes, false after the exception is handled.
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
   * Every document as JSON with its id under "_id". Rows without the nested dictionary are
   * skipped. Any exception ends the loop and returns the documents collected so far.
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
        if (dict == null) {
          continue;
        }

        JSONObject jsonObject = new JSONObject(dict.toMap());
        jsonObject.put("_id", singleResult.getString("id"));
        items.put(jsonObject);
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
    return items;
  }

  public Attachment getAttachment(String attachmentId) {
    if (attachmentId == null) {
      return null;
    }

    // The loader runs only when the id is not already cached. It yields null when there is no
    // database or no document with that id.
    return attachmentCache.get(attachmentId, key -> {
      Document doc = getDatabase() == null ? null : getDatabase().getDocument(attachmentId);
      if (doc != null) {
        Attachment att = buildAttachmentFromDoc(doc, attachmentId);
        return att;
      }

      return null;
    });
  }
}
