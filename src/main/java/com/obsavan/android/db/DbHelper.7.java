package com.obsavan.android.db;

import com.couchbase.lite.Array;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Document;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableArray;
import com.couchbase.lite.MutableDictionary;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.obsavan.android.cache.DataCache;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.EventType;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.Utilities;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DbHelper {
    private static final DataCache<Category> categoryCache = new DataCache<>();
    private static final DataCache<Attachment> attachmentCache = new DataCache<>();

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

        String firstGuaranteedChannel = "channel:" + localUser.getId();

        if (serverUser.getUserAdminChannels() == null) {

            serverUser.setUserAdminChannels(new ArrayList<>());
        }
        if (!serverUser.getUserAdminChannels().contains(firstGuaranteedChannel))
            serverUser.getUserAdminChannels().add(firstGuaranteedChannel);

        serverUser.setRegisteredPurchaseTokens(correctList);
        serverUser.setCreatedAt(doc.getLong("created_at"));
        serverUser.setSubscriptionLevel(doc.getString("subscription_level"));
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

            last_accessed_device_times.put(device_id, System.currentTimeMillis());
            if (lastAccessObj == null) lastAccessObj = new MutableDictionary();
            lastAccessObj.setData(last_accessed_device_times);
            mutableDoc.setDictionary("last_accessed_device_times", lastAccessObj);

            return true;
        }
        return false;
    }


    public void updateUserLastAccessedTime(final User localUser) {

        if (localUser != null) {

            String docId;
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
                updateDeviceIdLastAccessedTime(mutableDoc);

                mutableDoc.setString("user_name", localUser.getName());
                mutableDoc.setString("automatic_backup_password", localUser.getBackupPassword());

                mutableDoc.setString("subscription_level", localUser.getSubscriptionLevel());
                mutableDoc.setString("profile_pic", localUser.getProfilePic());
                mutableDoc.setString("password", localUser.getPassword());
                mutableDoc.setString("country", localUser.getCountry());
                mutableDoc.setLong("created_at", localUser.getCreatedAt());
                mutableDoc.setArray("registered_purchase_tokens", new MutableArray(new ArrayList<>(localUser.getRegisteredPurchaseTokens())));

                if (localUser.getUserAdminChannels() != null && !localUser.getUserAdminChannels().isEmpty()) {
                    mutableDoc.setArray("user_admin_channels", new MutableArray(new ArrayList<>(localUser.getUserAdminChannels())));
                }

                saveDocToDB(mutableDoc);
            }

        }

    }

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
            for (Result restaurant : result) {

                String id = restaurant.getString("id");
                if (id != null) {

                    if (restaurant.getString("owner") == null ||
                            !restaurant.getString("owner").equalsIgnoreCase(Utilities.getUserId())) {
                        MutableDocument mutableDoc = getDatabase() == null ? null : getDatabase().getDocument(id).toMutable();
                        if (mutableDoc != null) {
                            mutableDoc.setString("owner", Utilities.getUserId());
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


    public Group updateGroup(Group group) {

        if (group != null) {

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
                    return group;
                }
            } else {

                Map<String, Object> documentHashMap = new HashMap<>();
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

    public Attachment updateAttachment(Attachment attachment, Note note) {

        try {

            List<Object> channelsMutableArray = new ArrayList<>();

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

            if (attachment.getDbId() == null) {

                Map<String, Object> documentHashMap = new HashMap<String, Object>();
                documentHashMap.put("attachment_id", attachment.getId());
                documentHashMap.put("length", attachment.getLength());
                documentHashMap.put("mime_type", attachment.getMime_type());
                documentHashMap.put("name", attachment.getName());
                documentHashMap.put("is_editor_media", attachment.isEditorMedia());
                documentHashMap.put("editor_media_id", attachment.getEditorMediaId());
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
                if (attachment.getOriginalSize() > 0)
                    documentHashMap.put("original_size", attachment.getOriginalSize());
                else
                    documentHashMap.put("original_size", attachment.getSize());

                MutableDocument document = new MutableDocument(documentHashMap);

                if (saveDocToDB(document)) {
                    attachment.setDbId(document.getId());

                }

            } else {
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

            if (attachment != null && attachment.getDbId() != null) {
                attachmentCache.set(attachment.getDbId(), attachment);
            }
        }
        return attachment;
    }

    public Event updateEvent(Event event, Note note) {

        List<Object> channelsMutableArray = new ArrayList<>();
        for (Object channel : event.getChannels()
        ) {
            channelsMutableArray.add(channel);

        }
        if (channelsMutableArray.isEmpty()) {
            channelsMutableArray.add("channel:" + Utilities.getUserId());

        }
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


            MutableDocument documentEvent = new MutableDocument(myMap);
            if (saveDocToDB(documentEvent))
                event.setDbId(documentEvent.getId());
        }


        return event;

    }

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

    public long deleteCategory(Category category) {
        Document doc = getDatabase() == null ? null : getDatabase().getDocument(category.getId());
        if (doc != null) {
            try {
                getDatabase().delete(doc);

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

    public long deleteAttachment(Attachment attachment) {
        try {
            attachment.setDeleted(1);
            updateAttachment(attachment, null);

            attachmentCache.remove(attachment.getDbId());
        } catch (Exception e) {
            Utilities.handleException(e);
            return 0;
        }

        return 1;
    }


}
