package com.obsavan.android.db;
import android.util.Pair;

import com.couchbase.lite.Array;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Function;
import com.couchbase.lite.MutableArray;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.commons.models.BaseGroup;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.utils.Utilities;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes notes, events and attachments in the database returned by getDatabase(), and
 * keeps per-id count caches for categories and groups. Each note update reloads the stored
 * document, changes only its own fields, stamps last_modification and rewrites channels before
 * saving.
 */
public class DbHelper {

    /**
     * Keyed by category id. Entries are dropped through invalidateCountCache.
     */
    Map<String, Pair<Integer, Integer>> categoriesCounts = new ConcurrentHashMap<>();
    /**
     * Keyed by group id. Entries are dropped through invalidateGroupCountCache.
     */
    Map<String, Integer> groupsCounts = new ConcurrentHashMap<>();


    /**
     * Stores the note's tags merged with remaingingTagIds, and refreshes last_modification and
     * channels. A non-null remaingingTagIds is extended in place, so the caller sees the added
     * ids. Notes that Utilities.isEmptyNote rejects, and notes without an id, are returned
     * untouched. A missing document is only logged, and setSaved is not called.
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

                // Every update below uses the same rule. With applyServerTime the current time
                // wins. Otherwise the note's own last_modification is kept, falling back to now
                // when it is null.
                mutableDoc.setLong("last_modification", applyServerTime ?
                        Calendar.getInstance().getTimeInMillis() : note.getLastModification() == null? Calendar.getInstance().getTimeInMillis() : note.getLastModification());

                if (remaingingTagIds == null)
                    remaingingTagIds = new ArrayList<>();

                // The loop runs over a copy of the note's tag list.
                for (Tag baseTag : new ArrayList<>(note.getTags())) {

                    // Ids already in the list are skipped, so an id present in both lists is
                    // stored once.
                    if(!remaingingTagIds.contains(baseTag.getDbId())) {

                        remaingingTagIds.add(baseTag.getDbId());
                    }
                }

                Array channelsArray = mutableDoc.getArray("channels");
                List<Object> finalChannelsList = new ArrayList<>();

                // Group channels are dropped from the document
                for (String channelName : (List<String>) (List) channelsArray.toList()) {
                    // Any name starting with channel:group is removed, and every other channel
                    // keeps its order. The raw cast assumes each entry is a String; any other
                    // entry throws ClassCastException in this loop.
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


                // The key exists only while pinned. Unpinning removes it instead of storing false,
                // so a missing key means not pinned.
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


                // When the note has no last_accessed value, the current time is stored.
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

                // Cached counts for the note's category, that category's parent and the note's
                // group are dropped, whether or not the save succeeded.
                invalidateCountCache(note);

                note.setSaved(savedToDB);

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
                // When the stored document is gone, the note is recreated through createNote and
                // that result is returned. The locked, archive, category and location reminder
                // updates do the same.
                note = createNote(note, applyServerTime, false);
            }
        }

        return note;

    }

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


                // A null locked flag is stored as false.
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
     * Drops the cached counts of the category and of its parent.
     */
    public void invalidateCountCache(Category category){
        if( category != null ){
            invalidateCountCache( category.getId(), category.getParentId() );
        }
    }

    /**
     * A note may hold both a category and a group; the cache entry for each one present is
     * cleared.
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
     * Null ids and a null array are ignored. Exceptions are logged, not thrown.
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
     * Same rules as invalidateCountCache, applied to the group count cache.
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


                // A note without a category writes a null category_id.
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
                // The missing document is only logged, and the note comes back without setSaved
                // being called.
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
            }
        }

        return note;

    }

    /**
     * Writes only the three alarm fields and channels. last_modification is left as it is, the
     * save result is ignored, and the event is returned unchanged. A null db id or a missing
     * document writes nothing. event must not be null.
     */
    public Event updateEventAlarm(Event event) {

        List<String> channels = new ArrayList<>();
        channels.add("channel:" + Utilities.getUserId());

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

                // The attachments field is rebuilt from scratch. Attachments still loading, or
                // with neither a uri nor a uri path, are left out of the stored list. The loop
                // runs over a copy of the note's list.
                for (Attachment attachment : new ArrayList<>(note.getAttachmentsList())) {

                    if (!attachment.isLoading() && (attachment.getUri() != null || attachment.getUriPath() != null)) {

                        // A null or empty db id marks a new attachment. One such entry is enough
                        // to start attachment sync after the save.
                        if (attachment.getDbId() == null || attachment.getDbId().equals("")) {
                            attachmentsSynchAdded = true;
                        }

                        // This is set before updateAttachment so the saved attachment carries this
                        // note's id.
                        attachment.setNoteId(note.get_id());

                        Attachment updatedAttachment = updateAttachment(attachment, note);

                        // The id is read from the returned attachment, because the input may have
                        // had none.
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


                mutableDoc.setValue("attachments", attachments);


                boolean savedToDB = saveDocToDB(mutableDoc);

                note.setSaved(savedToDB);

                // New attachments have to be uploaded
                if (attachmentsSynchAdded) {
                    // This runs whether or not saveDocToDB succeeded.
                    ObsaVan.getInstance().startAttachmentsSync();
                }

            } else {
                Utilities.handleException(new Throwable("Doc with id " + note.get_id() + " found deleted creating new."));
            }
        }

        return note;

    }

    /**
     * Returns 0 when getDatabase() returns null.
     */
    public long getNoOfDocs(){
        return getDatabase() == null ? 0 : getDatabase().getCount();
    }


    public long getAttachmentsSize(){
        // Each live attachment is counted once. Those whose original_size is 0 or missing are
        // summed by size here, and the rest by original_size in getAttachmentsOriginalSize. Live
        // means is_deleted is 0 or missing. Example: A with size 100 and original_size 0, plus B
        // with size 40 and original_size 250, gives 100 + 250 = 350.
        Expression expression = Expression.property("type").equalTo(Expression.string("attachment"))
                .and( Expression.property("original_size").equalTo(Expression.intValue(0)).or( Expression.property("original_size").isNullOrMissing() ) )
                .and( Expression.property("is_deleted").equalTo(Expression.intValue(0)).or( Expression.property("is_deleted").isNullOrMissing() ) );

        Query query = QueryBuilder.select( SelectResult.expression( Function.sum(Expression.property("size" ) )  ))
                .from(DataSource.database( getDatabase()) )
                .where( expression );

        try {
            Iterator<Result> iterator = query.execute().iterator();

            if( iterator.hasNext() ){
                // SUM over no matching rows gives null, which getLong reads as 0. If this query
                // throws, the total is 0. A failure inside getAttachmentsOriginalSize only drops
                // its own part.
                return iterator.next().getLong(0) + getAttachmentsOriginalSize();
            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException( e );
        }

        return 0;
    }

    public long getAttachmentsOriginalSize(){

        // This also matches attachments with original_size 0 or missing. They add 0, so the sum
        // covers only those sized by original_size.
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

}
