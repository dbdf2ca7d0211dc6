package com.obsavan.android.db;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.couchbase.lite.Array;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableArray;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.couchbase.lite.Where;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.cache.DataCache;
import com.obsavan.android.commons.models.BaseCategory;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.EventType;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.Utilities;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes Couchbase Lite documents, which are told apart by their "type" property.
 * SelectResult.all() nests each document under the database name, so rows are read from the
 * "obsavan-notes" key, and Meta.id arrives under "id".
 */
public class DbHelper {
    /**
     * Shared by all instances. The read methods treat a non-empty cache as holding every category,
     * and then they never query the database.
     */
    private static final DataCache<Category> categoryCache = new DataCache<>();
    private final SharedPreferences prefs = ObsaVan.getSharedPreferences();

    /**
     * The caller's query must select all and Meta.id in the same way as the queries here, and each
     * attachment must have a channels array. A failed execute yields an empty list.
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
                attachment.setChannels(blobValues.getArray("channels").toList());
                attachment.setBucketKey(blobValues.getString("bucket_key"));
                attachment.setNoteId(blobValues.getString("note_id"));
                attachment.setAttachedToType(blobValues.getString("attached_to_type"));
                attachment.setAttachedToId(blobValues.getString("attached_to_id"));
                attachment.setDbId(row.getString("id"));
                retVal.add(attachment);

            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
        return retVal;
    }

    public ArrayList<Group> getGroups() {
        ArrayList<Group> retVal = new ArrayList<>();
        // Without a database the result is an empty list.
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

                    Group oblj = new Group();
                    oblj.setName(blobValues.getString("name"));
                    oblj.setColor(blobValues.getString("color"));
                    oblj.setDescription(blobValues.getString("description"));
                    oblj.setOwner(blobValues.getString("owner"));

                    // members and pending_members must be present and hold only strings, because
                    // the raw casts iterate them as String. Only channels is optional.
                    Array membersArray = blobValues.getArray("members");

                    List<String> fbUsers = new ArrayList<>();
                    for (String member : (Iterable<String>) (Iterable) membersArray) {
                        fbUsers.add(member);
                    }
                    oblj.setMembers(fbUsers);

                    Array pendingMembersArray = blobValues.getArray("pending_members");

                    List<String> pendingMembers = new ArrayList<>();
                    for (String pendingMember : (Iterable<String>) (Iterable) pendingMembersArray) {
                        pendingMembers.add(pendingMember);
                    }

                    oblj.setPendingMembers(pendingMembers);

                    // channels is read tolerantly. If it is missing, the group keeps its default.
                    // Non-string entries are dropped. Any error is reported, and the group is
                    // still returned.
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
                            oblj.setChannels(channelList);
                        }
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }

                    oblj.setId(row.getString("id"));
                    // Groups rejected by isOtherUserGroupAndNotJoined are left out of the result.
                    if (isOtherUserGroupAndNotJoined(oblj))
                        continue;
                    retVal.add(oblj);
                }
            } catch (
                    CouchbaseLiteException e) {
                Utilities.handleException(e);
            }
        }
        return retVal;
    }

    public ArrayList<Group> getOwnGroups() {
        ArrayList<Group> retVal = new ArrayList<>();
        // The owner is matched in the query, yet the rows still pass through
        // isOtherUserGroupAndNotJoined below.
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

                Group oblj = new Group();
                oblj.setName(blobValues.getString("name"));
                oblj.setColor(blobValues.getString("color"));
                oblj.setDescription(blobValues.getString("description"));
                oblj.setOwner(blobValues.getString("owner"));

                Array membersArray = blobValues.getArray("members");

                List<String> fbUsers = new ArrayList<>();
                for (String member : (Iterable<String>) (Iterable) membersArray) {
                    fbUsers.add(member);
                }
                oblj.setMembers(fbUsers);

                Array pendingMembersArray = blobValues.getArray("pending_members");

                List<String> pendingMembers = new ArrayList<>();
                for (String pendingMember : (Iterable<String>) (Iterable) pendingMembersArray) {
                    pendingMembers.add(pendingMember);
                }

                oblj.setPendingMembers(pendingMembers);

                oblj.setId(row.getString("id"));
                if (isOtherUserGroupAndNotJoined(oblj))
                    continue;
                retVal.add(oblj);
            }
        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
        return retVal;
    }

    public ArrayList<Category> getCategories() {
        ArrayList<Category> allcategories = new ArrayList<>();
        Expression categoryExpression = Expression.property("type").equalTo(Expression.string("category"));
        Where categoryWhere = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(categoryExpression);

        // The default " ASC " is trimmed and compared ignoring case. Any other stored value sorts
        // by name descending.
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

    public ArrayList<EventType> getEventTypes() {
        ArrayList<EventType> eventTypes = new ArrayList<>();
        Expression eventTypeExpression = Expression.property("type").equalTo(Expression.string("event_type"));
        Where categoryWhere = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(eventTypeExpression);

        // Event types come back newest event_type_creation first.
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

    public List<Category> getChildCategories(String parentId) {
        List<Category> allcategories = new ArrayList<>();
        // A null or empty parent id returns an empty list without reading the cache or the
        // database.
        if (TextUtils.isEmpty(parentId))
            return allcategories;
        List<Category> preCachedCategories = categoryCache.getAll();
        // Cached results keep the cache's order, not the name ordering used by the query below.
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
     * This is a pre-order walk: category is appended to currentChilds before its children. A
     * category whose id equals editedCategoryId, ignoring case, is skipped along with everything
     * beneath it. Categories with a null id are also skipped. Each level goes through
     * getChildCategories again. Parent links must form a tree, since a loop would recurse without
     * end.
     */
    public void addValidChilds(List<Category> categories, String editedCategoryId, Category category, List<Category> currentChilds) {
        currentChilds.add(category);
        if (categories != null) {
            List<Category> childCategories = new ArrayList<>();
            for (Category cat : categories) {
                if ((cat.getId() != null && !cat.getId().equalsIgnoreCase(editedCategoryId))) {
                    childCategories.add(cat);
                    List<Category> subCats = getChildCategories(cat.getId());
                    cat.setChildCategories(subCats);
                    addValidChilds(subCats, editedCategoryId, cat, currentChilds);
                }
            }
            // Only reached when categories is non-null; otherwise the category's existing children
            // stay as they are.
            category.setChildCategories(childCategories);
        }
    }


    public List<Category> getOnlyParentCategories() {
        List<Category> allcategories = new ArrayList<>();
        List<Category> preCachedCategories = categoryCache.getAll();
        if (!preCachedCategories.isEmpty()) {
            return preCachedCategories.stream().filter(category -> category != null && StringUtils.isEmpty(category.getParentId())).collect(Collectors.toList());
        } else {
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
     * The map is unordered, and a repeated id keeps the last category read.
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

    public Category updateCategory(Category category) {
        try {
            if (category.getId() != null) {
                Document olbj = getDatabase() == null ? null : getDatabase().getDocument(category.getId());
                if (olbj != null) {
                    MutableDocument blobValues = olbj.toMutable();

                    // This must run before parent_id is overwritten below, because the stored
                    // value read here is the old parent.
                    invalidateCountCache(category.getId(), blobValues.getString("parent_id"), category.getParentId());

                    blobValues.setString("name", category.getName());
                    blobValues.setString("parent_id", category.getParentId());
                    blobValues.setString("description", category.getDescription());
                    blobValues.setString("color", category.getColor());
                    blobValues.setBoolean("locked", category.isLocked());

                    if (category.getCategoryImage() != null) {
                        // The image is saved as an attachment, and only that attachment's document
                        // id is stored on the category.
                        final String dbId = updateAttachment(category.getCategoryImage(), null).getDbId();
                        blobValues.setString("category_pic", dbId);
                    } else {
                        blobValues.remove("category_pic");
                    }

                    if (saveDocToDB(blobValues)) {
                        return category;
                    }
                }
                // Returns null when the document is missing, the database is absent or the save
                // fails.
                return null;
            } else {
                if (category.getName() != null) {
                    Map<String, Object> categoryMap = new HashMap<>();
                    // getId() is always null in this branch, so category_id is always the current
                    // time in milliseconds.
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
                    // The document id is generated here and is read back into the category only
                    // after the save succeeds.
                    MutableDocument oblj = new MutableDocument(categoryMap);
                    if (saveDocToDB(oblj)) {
                        category.setId(oblj.getId());
                        invalidateCountCache(category);
                        return category;
                    }
                }
                return null;
            }
        } finally {
            // This runs on every return path. Any category that has an id is put in the shared
            // cache, whatever the save result. A new category gets its id only after a successful
            // save.
            if (category != null && category.getId() != null)
                categoryCache.set(category.getId(), category);
        }
    }

    public void removeCategoryImage(Category category) {
        try {
            if (category.getId() != null) {
                Document olbj = getDatabase() == null ? null : getDatabase().getDocument(category.getId());
                // The document is saved only when it actually has category_pic. Errors are
                // reported rather than thrown.
                if (olbj != null && olbj.getString("category_pic") != null) {
                    MutableDocument blobValues = olbj.toMutable();

                    blobValues.remove("category_pic");

                    saveDocToDB(blobValues);
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public EventType updateEventType(EventType eventType) {
        MutableDocument oblj = null;

        List channel = new ArrayList();
        for (Object chan : eventType.getChannels()) {
            channel.add(chan);
        }
        // Without any channels, the document is put on the current user's channel.
        if (channel.isEmpty()) {
            channel.add("channel:" + Utilities.getUserId());
        }

        if (eventType.getId() != null) {
            Document olbj = getDatabase() == null ? null : getDatabase().getDocument(eventType.getId());
            if (olbj != null) {
                MutableDocument blobValues = olbj.toMutable();

                blobValues.setString("title", eventType.getTitle());
                blobValues.setString("event_type_color", eventType.getColor());
                // A creation value of zero or less is replaced by the current time, and
                // modification is always set to the current time. The update leaves type and owner
                // as stored.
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

            oblj = new MutableDocument(eventDocMap);
            if (saveDocToDB(oblj)) {
                eventType.setId(oblj.getId());
                return eventType;
            }
        }
        return null;
    }

    public boolean saveDocToDB(MutableDocument oblj) {
        boolean savedInDb = false;
        List<Exception> exceptions = new ArrayList<>();

        // Up to 5 attempts; waits and compacts the database between some of them
        for (int count = 5; (!savedInDb && count > 0); ) {
            try {
                if (getDatabase() != null) {
                    getDatabase().save(oblj);
                    savedInDb = true;
                    break;
                } else {
                    // A null database returns false at once, with no retry and nothing logged.
                    return false;
                }
            } catch (CouchbaseLiteException e) {
                // Attempts run at count 5, 4, 3, 2 and 1. A failure at 5 retries at once, a
                // failure at 4 or 2 sleeps 800 ms first, and a failure at 3 compacts first. After
                // a failure at 1 the loop ends. A save that never succeeds therefore costs five
                // tries, about 1.6 s of sleep and one compaction.
                if (count == 4 || count == 2) {
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException interruptedException) {
                    }
                }
                if (count == 3) {
                    compactDB();
                }
                count--;
                FirebaseCrashlytics.getInstance().log("Retry count " + count);
                exceptions.add(e);
                savedInDb = false;
            }
        }

        // Each collected exception is reported, one per failed attempt, so a save that fails every
        // time reports five.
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


    public User getUserFromDB(User seed, boolean adjustDeviceId) {
        if (seed != null) {

            User oblj = null;
            Document olbj = null;

            // The first key tried is the stored dbId, or else the id followed by the lowercased
            // email with no separator. The second key is the dbId again, or else "User." plus the
            // id, so for id 42 it is "User.42". The email must be non-null whenever dbId is empty,
            // and always for the cleanup below.
            String uniqueUserIdofTempUser = StringUtils.isNotEmpty(seed.getDbId()) ? seed.getDbId() : seed.getId() + seed.getEmail().toLowerCase();
            olbj = getDatabase() == null ? null : getDatabase().getDocument(uniqueUserIdofTempUser);

            if (olbj == null) {
                uniqueUserIdofTempUser = StringUtils.isNotEmpty(seed.getDbId()) ? seed.getDbId() : "User." + seed.getId();
                olbj = getDatabase() == null ? null : getDatabase().getDocument(uniqueUserIdofTempUser);
            }

            if (olbj != null) {

                oblj = populateUserFromDocument(olbj, seed);

                String uniqueUserId = "User." + seed.getId();
                // The comparison ignores surrounding spaces. If a document was found under another
                // key and a "User." document also exists, the "User." one wins, becomes the
                // logged-in user, and the other is deleted. If no "User." document exists, the one
                // found is kept.
                if (!StringUtils.equals(StringUtils.trim(uniqueUserId), StringUtils.trim(oblj.getDbId()))) {
                    Document newUserDoc = getDatabase() == null ? null : getDatabase().getDocument(uniqueUserId);
                    if (newUserDoc != null) {
                        oblj = populateUserFromDocument(newUserDoc, seed);
                        ObsaVan.getInstance().setLoggedInUser(oblj);
                        deleteDocument(olbj);
                        olbj = newUserDoc;
                    }
                } else {
                    // The user is already on the "User." key, so any remaining id-plus-email
                    // document is deleted.
                    String uniqueUserId1 = seed.getId() + seed.getEmail().toLowerCase();
                    Document deprUser = getDatabase() == null ? null : getDatabase().getDocument(uniqueUserId1);
                    if (deprUser != null) {
                        deleteDocument(deprUser);
                    }
                }

                if (adjustDeviceId) {
                    // This locks only this instance, so callers on different DbHelper objects are
                    // not serialized. olbj here is whichever document was kept above.
                    synchronized (this) {
                        MutableDocument mdox = olbj.toMutable();
                        // The document is saved only when updateDeviceIdLastAccessedTime reports a
                        // change.
                        if (updateDeviceIdLastAccessedTime(mdox)) {
                            saveDocToDB(mdox);
                        }
                    }
                }

                return oblj;
            } else
                return null;
        }
        return null;
    }

}
