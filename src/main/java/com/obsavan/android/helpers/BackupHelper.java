/*
 * Backs up and restores the app's database documents and attachment files, and starts or schedules
 * the background jobs that do this work. On export, an encrypted password file and user file are
 * written first, and then each document from the database's full listing is written as its own
 * JSON file, named by its id and encrypted with the app key; attachments are copied into a
 * subfolder named like the local attachment folder. On import, the user recorded in the backup
 * decides the route: for the same user, documents are stored back unchanged, while for another
 * user, groups, event types, tags and categories are recreated first so that notes and events can
 * be rewritten with the new ids. The interactive path downloads a zip from Drive, asks for its
 * password, checks it against the stored password file, asks for confirmation, and only then hands
 * the zip to the data backup service.
 */
package com.obsavan.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.couchbase.lite.MutableDocument;
import com.obsavan.android.BaseActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.async.BackupWorker;
import com.obsavan.android.async.DataBackupIntentService;
import com.obsavan.android.commons.models.BaseCategory;
import com.obsavan.android.commons.models.BaseGroup;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.drive.DriveServiceHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.BackupConfig;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.EventType;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.utils.EncryptionUtils;
import com.obsavan.android.utils.NotificationsHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupHelper {

    /**
     * One Gson instance is shared by both import routes to turn decrypted JSON into plain maps for
     * database documents.
     */
    private static Gson gson = new Gson();

    /**
     * Writes the password file, then the user file, then the document files. Document files are
     * written only when the password file was written, so a backup never holds data without the
     * file that later checks its password. The result reflects only the password file: a failed
     * user file or a failed document does not make it false.
     */
    public static boolean exportData(File backupDir, String backupPassword) {
        boolean passwordWritten = writeBackupPasswordFile(backupDir, backupPassword);
        writeBackupUserFile(backupDir);
        if (passwordWritten) {
            // Each element is one database document as JSON; its "_id" field later names its file.
            JSONArray allDocsArray = DbHelper.getInstance().getAllDocs();
            for (int i = 0; i < allDocsArray.length(); i++) {
                try {
                    // A failure on one document is reported and skipped, so one bad document does
                    // not stop the rest of the export.
                    exportData(backupDir, allDocsArray.getJSONObject(i));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            }
        }
        return passwordWritten;
    }

    /**
     * Serializes the whole document, encrypts the text with the app key and writes it to
     * "<id>.json", replacing any file already there with that name. I/O errors are passed to the
     * caller, which reports them per document.
     */
    public static void exportData(File backupDir, JSONObject dataObject) throws IOException {
        String dataJson = dataObject.toString();
        String key = ObsaVan.getInstance().getKey();
        String encryptedData = EncryptionUtils.encrypt(dataJson, key);
        File backupFile = getBackupDataFile(backupDir, dataObject);
        FileUtils.write(backupFile, encryptedData);
    }

    /**
     * The file name comes from the document's "_id"; for example, an id of "n42" gives "n42.json".
     * A document without an id is named after the current time in milliseconds instead. The
     * ".json" suffix is what the import side filters on.
     */
    public static File getBackupDataFile(File backupDir, JSONObject dataObject) {
        String dataId = dataObject.optString("_id", String.valueOf(System.currentTimeMillis()));
        return new File(backupDir, dataId + ".json");
    }

    /**
     * Stores the backup password, encrypted with the app key, as "obsavan.txt".
     * validateBackupPassword later encrypts the password the user enters and compares it with this
     * file's text. An I/O failure is logged and reported, and the method returns false, which
     * makes exportData skip the document files.
     */
    public static boolean writeBackupPasswordFile(File backupDir, String password) {
        try {
            String key = ObsaVan.getInstance().getKey();
            String encryptedPass = EncryptionUtils.encrypt(password, key);
            FileUtils.write(new File(backupDir, "obsavan.txt"), encryptedPass);
            return true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("Error writing file: obsavan.txt");
            Utilities.handleException(e);
        }
        return false;
    }

    /**
     * Stores the current user id, encrypted with the app key, in "user.info". readBackupUser picks
     * up any ".info" file, and importData uses its content to choose between a direct restore and
     * a copy with new ids.
     */
    public static boolean writeBackupUserFile(File backupDir) {
        try {
            File userFile = new File(backupDir, "user.info");
            String key = ObsaVan.getInstance().getKey();
            String encryptedUser = EncryptionUtils.encrypt(Utilities.getUserId(), key);
            FileUtils.write(userFile, encryptedUser);
            return true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("Error writing file: user.info");
            Utilities.handleException(e);
        }
        return false;
    }

    /**
     * The backup subfolder takes the name of the local attachment folder, so importAttachments can
     * find it by the same name. This overload returns true even when some attachments fail,
     * because the per-file status from the call below is not used.
     */
    public static boolean exportAttachments(File backupDir, NotificationsHelper notificationsHelper) {
        File backupAttachmentDir = new File(backupDir,
                StorageHelper.getAttachmentDir(ObsaVan.getAppContext()).getName());
        exportAttachments(notificationsHelper, backupAttachmentDir, DbHelper.getInstance().getAllAttachments());
        return true;
    }

    /**
     * Copies each attachment's content, read through the content resolver, into the given folder.
     * It keeps going after a failure, and the result is false if at least one attachment failed.
     */
    public static boolean exportAttachments(NotificationsHelper notificationsHelper, File backupAttachmentDir,
                                            List<Attachment> attachments) {
        boolean status = true;
        for (Attachment attachment : attachments) {
            try {
                // synced attachments and those without a source are skipped
                if (attachment.isSynced() || attachment.isSynced() || attachment.getUriPath() == null
                        || attachment.getUri() == null) {
                    continue;
                }
                // The target file name is the last path segment of the attachment's URI path. Two
                // attachments whose paths end in the same name would therefore map to the same
                // file in the backup folder.
                StorageHelper.copyToBackupDir(backupAttachmentDir, FilenameUtils.getName(attachment.getUriPath()),
                        ObsaVan.getAppContext().getContentResolver().openInputStream(attachment.getUri()));
                // A successful copy skips the status update below, so only the two catch branches
                // reach it.
                continue;
            } catch (FileNotFoundException e) {
                // A missing source file is only logged and is not reported as an exception, but it
                // still counts as a failure.
                FirebaseCrashlytics.getInstance().log("Attachment not found during backup: " + attachment.getUriPath());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Attachment error during backup: " + attachment.getUriPath());
                Utilities.handleException(e);
            }
            // Reached only after an exception, and marks the whole attachment export as partly
            // failed.
            status = false;
        }
        return status;
    }

    /**
     * Finds the user the backup belongs to. The first ".info" file found anywhere under the folder
     * is decrypted and used, with no guaranteed order if there are several. The result is null if
     * there is no usable ".info" file and no document file qualifies. It is an empty string if
     * ungrouped documents exist but none of them has an owner.
     */
    private static String readBackupUser(File backupDir) {
        String user = null;
        IOFileFilter infoFilter = new RegexFileFilter("^.*\\.(info)$");
        // TrueFileFilter as the directory filter makes the listing recursive, so files in
        // subfolders, such as the attachment folder, are searched too.
        Collection<File> infoFiles = FileUtils.listFiles(backupDir, infoFilter, TrueFileFilter.INSTANCE);
        for (File infoFile : infoFiles) {
            // getFileContent returns null when the file is empty or cannot be decrypted, which
            // leads to the fallback below.
            user = getFileContent(infoFile);
            break;
        }
        if (user == null) {
            // fall back to the owner of documents that belong to no group
            IOFileFilter notesDataFilter = new RegexFileFilter("^.*\\.(json)$");
            Collection<File> notesDataFiles = FileUtils.listFiles(backupDir, notesDataFilter, TrueFileFilter.INSTANCE);
            for (File notesDataFile : notesDataFiles) {
                JSONObject jsonObject = getDataObject(notesDataFile);
                if (jsonObject != null) {
                    // Only documents with an empty or blank "group_id" count, because only they
                    // identify a single owner. optString returns "" when the key is missing, so a
                    // missing key passes this check.
                    if (jsonObject.optString("group_id") == null
                            || jsonObject.optString("group_id").trim().equalsIgnoreCase("")) {
                        user = jsonObject.optString("owner", "");
                        // An empty owner does not end the search; the loop moves on to the next
                        // ungrouped document.
                        if (!TextUtils.isEmpty(user)) {
                            break;
                        }
                    }
                }
            }
        }
        return user;
    }

    /**
     * Restores the documents in a backup folder and returns how many were saved. In the same-user
     * route every saved document counts. In the other-user route only saved notes count; groups,
     * tags, categories, attachments and events are created but not counted.
     */
    public static int importData(File backupDir) {
        String backupUser = readBackupUser(backupDir);
        String currentUserId = Utilities.getUserId();

        int pos = 0;
        // The ids match after trimming and ignoring case; for example, " Abc " and "abc" match. A
        // null on either side, including a backup with no user at all, leads to the copy route.
        if (currentUserId != null && backupUser != null && backupUser.trim().equalsIgnoreCase(currentUserId.trim())) {
            IOFileFilter jsonFilter = new RegexFileFilter("^.*\\.(json)$");
            Collection<File> jsonFiles = FileUtils.listFiles(backupDir, jsonFilter, TrueFileFilter.INSTANCE);
            for (File jsonFile : jsonFiles) {
                JSONObject jsonObject = BackupHelper.getDataObject(jsonFile);
                if (jsonObject != null) {
                    // Gson maps JSON numbers to Double when the target type is Object, so numeric
                    // fields are restored as doubles.
                    Type dataType = (new TypeToken<HashMap<String, Object>>() { }).getType();
                    Map<String, Object> dataMap = gson.fromJson(jsonObject.toString(), dataType);
                    // The cast expects "_id" to be a string, and documents without an id are
                    // skipped.
                    if (dataMap != null && !TextUtils.isEmpty((String) dataMap.get("_id"))) {
                        String noteId = (String) dataMap.get("_id");
                        // The document keeps the backup's id, so the restored document has the
                        // same id it had when it was exported.
                        MutableDocument document = new MutableDocument(noteId, dataMap);
                        boolean dataSaved = DbHelper.getInstance().saveDocToDB(document);
                        if (dataSaved) {
                            pos++;
                        }
                    }
                }
            }
        } else {
            // importing data to different user

            // sort all data files by document type
            Map<String, JSONObject> notesList = new HashMap<>();
            Map<String, JSONObject> eventsList = new HashMap<>();
            Map<String, JSONObject> eventTypes = new HashMap<>();
            Map<String, JSONObject> attachmentsList = new HashMap<>();
            Map<String, JSONObject> groupsList = new HashMap<>();
            Map<String, JSONObject> categoryList = new HashMap<>();
            Map<String, JSONObject> tagsList = new HashMap<>();
            IOFileFilter jsonFilter = new RegexFileFilter("^.*\\.(json)$");
            Collection<File> jsonFiles = FileUtils.listFiles(backupDir, jsonFilter, TrueFileFilter.INSTANCE);
            for (File jsonFile : jsonFiles) {
                JSONObject jsonObject = BackupHelper.getDataObject(jsonFile);
                if (jsonObject != null) {
                    if (!TextUtils.isEmpty(jsonObject.optString("_id"))) {
                        String id = jsonObject.optString("_id");
                        String type = jsonObject.optString("type");
                        // optString returns "" for a missing "type", which falls into the default
                        // case. Documents of any type not listed here are not imported on this
                        // route.
                        switch (type) {
                            case "category":
                                categoryList.put(id, jsonObject);
                                break;
                            case "tag":
                                tagsList.put(id, jsonObject);
                                break;
                            case "note":
                                notesList.put(id, jsonObject);
                                break;
                            case "event":
                                eventsList.put(id, jsonObject);
                                break;
                            case "event_type":
                                eventTypes.put(id, jsonObject);
                                break;
                            case "attachment":
                                attachmentsList.put(id, jsonObject);
                                break;
                            case "group":
                                groupsList.put(id, jsonObject);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Documents without an id cannot be remapped to a new id, so they are
                        // reported and left out.
                        Utilities.handleException(new Exception("No id found in import data " + jsonObject.toString()));
                    }
                }
            }

            // All files are sorted before any copying starts, because the copy needs to look up
            // groups, categories, tags and attachments by their old ids.
            pos = createCopyOfData(notesList, attachmentsList,
                    groupsList, categoryList, tagsList, eventsList, eventTypes);
        }
        return pos;
    }

    /**
     * Recreates one category and returns the stored copy, whose id becomes the new id. A parent
     * that is not yet in categoryIdList is copied first through recursion, and the parent's entry
     * is then removed from categoryList so the outer loop skips it. For example, if child C2
     * (parent C1) is handled first, C1 is created with a new id N1, C2's parent becomes N1, "C1 →
     * N1" is recorded, and C1 is removed from categoryList. A parent that does not appear in the
     * backup leaves the old parent id in place.
     */
    private static Category createCopyOfCategory(JSONObject categoryObj, Map<String, JSONObject> categoryList,
                                                 Map<String, JSONObject> attachmentsList,
                                                 Map<String, String> categoryIdList) {
        Category category = DbHelper.getInstance().buildCategoryFromJSON(categoryObj);
        if (!TextUtils.isEmpty(category.getParentId())) {
            String parentCatId = category.getParentId();
            if (categoryIdList != null && categoryIdList.get(parentCatId) != null) {
                category.setParentId(categoryIdList.get(parentCatId));
            } else {
                JSONObject newCatObj = categoryList.get(parentCatId);
                if (newCatObj != null) {
                    BaseCategory baseCategory = createCopyOfCategory(newCatObj, categoryList,
                            attachmentsList, categoryIdList);
                    if (baseCategory != null) {
                        category.setParentId(baseCategory.getId());
                        categoryIdList.put(parentCatId, baseCategory.getId());
                        categoryList.remove(parentCatId);
                    }
                }
            }
        }

        // The category image is looked up by its old attachment id and copied without a note. An
        // image id that is not in the backup leaves the image unchanged.
        if (!TextUtils.isEmpty(category.getCategoryImageId())) {
            JSONObject attachmentJson = attachmentsList.get(category.getCategoryImageId());
            if (attachmentJson != null) {
                Attachment attachment = createCopyOfAttachment(attachmentJson, attachmentsList, null);
                if (attachment != null) {
                    category.setCategoryImage(attachment);
                }
            }
        }
        // The category returned by the database carries the id that callers record as the new id.
        return DbHelper.getInstance().updateCategory(category);
    }

    /**
     * Builds an attachment from its backup JSON and stores it through the database helper, linked
     * to the given note, which may be null. The returned attachment's id is what callers record.
     */
    private static Attachment createCopyOfAttachment(JSONObject attachmentObj, Map<String, JSONObject> attachmentsList,
                                                     Note note) {
        Attachment attachment = DbHelper.getInstance().buildAttachmentFromJSON(attachmentObj);
        return DbHelper.getInstance().updateAttachment(attachment, note);
    }

    /**
     * Creates copies in dependency order: groups, event types, tags and categories first, each
     * filling a map from old id to new id, and then notes and events, whose references are
     * rewritten through those maps. Reordering these steps would leave notes and events pointing
     * at ids that do not exist yet. Only notes saved successfully add to the returned count.
     */
    private static int createCopyOfData(Map<String, JSONObject> notesList,
                                        Map<String, JSONObject> attachmentsList,
                                        Map<String, JSONObject> groupsList,
                                        Map<String, JSONObject> categoryList,
                                        Map<String, JSONObject> tagsList,
                                        Map<String, JSONObject> eventsList,
                                        Map<String, JSONObject> eventTypesList) {
        int pos = 0;

        // create copy of groups
        Map<String, String> groupIdsList = new HashMap<>();
        for (String key : groupsList.keySet()) {
            JSONObject groupObject = groupsList.get(key);
            if (groupObject != null) {
                Group group = DbHelper.getInstance().buildGroupFromJSON(groupObject);
                // The returned group replaces the local one, so the id recorded next is the one
                // assigned by the database.
                group = DbHelper.getInstance().updateGroup(group);
                groupIdsList.put(key, group.getId());
            }
        }

        // create copy of eventTypes
        Map<String, String> eventTypesIdsList = new HashMap<>();
        for (String key : eventTypesList.keySet()) {
            JSONObject eventTypeObj = eventTypesList.get(key);
            if (eventTypeObj != null) {
                EventType eventType = DbHelper.getInstance().buildEventTypeFromJSON(eventTypeObj);
                eventType = DbHelper.getInstance().updateEventType(eventType);
                eventTypesIdsList.put(key, eventType.getId());
            }
        }

        // create copy of tags
        Map<String, String> tagsIdsList = new HashMap<>();
        for (String key : tagsList.keySet()) {
            JSONObject tagObject = tagsList.get(key);
            if (tagObject != null) {
                Tag tag = DbHelper.getInstance().buildTagFromJSON(tagObject);
                tag = DbHelper.getInstance().updateTag(tag, null);
                // Tags record their database id (getDbId); notes later list these ids in their
                // "tags" field.
                tagsIdsList.put(key, tag.getDbId());
            }
        }

        // create a copy of categories
        Map<String, String> categoryIdList = new HashMap<>();
        // The keys are copied into a list first because createCopyOfCategory removes parent
        // entries from categoryList while this loop runs. Iterating the key set directly would
        // fail during that removal.
        List<String> categoryOldIds = new ArrayList<>(categoryList.keySet());
        for (String key : categoryOldIds) {
            JSONObject categoryObj = categoryList.get(key);
            // The entry is null when an earlier call already copied this category as a parent and
            // removed it.
            if (categoryObj != null) {
                Category category = createCopyOfCategory(categoryObj, categoryList, attachmentsList,
                        categoryIdList);
                // For a category that was first copied as a parent, this entry was already set
                // during the recursion, so the map ends with one new id per old id.
                categoryIdList.put(key, category.getId());
            }
        }

        for (String key : notesList.keySet()) {
            JSONObject jsonObject = notesList.get(key);
            Type dataType = (new TypeToken<HashMap<String, Object>>() { }).getType();
            Map<String, Object> dataMap = gson.fromJson(jsonObject.toString(), dataType);
            if (dataMap != null) {
                // The document is built from the whole backup map but without an explicit id, so
                // Couchbase Lite assigns it a fresh id.
                MutableDocument document = new MutableDocument(dataMap);
                List<String> attachmentIdList = new ArrayList<>();
                List<String> tagIdList = new ArrayList<>();
                // tempNote is never saved; it only carries the new group id so that attachments
                // copied below are linked to that group.
                Note tempNote = new Note();

                String groupId = jsonObject.optString("group_id");
                if (!TextUtils.isEmpty(groupId)) {
                    String newGroupId = groupIdsList.get(groupId);
                    // A missing mapping is reported only if the group was in the backup. In both
                    // cases "group_id" is set to null; for example, a note whose group "g1" is
                    // absent from the backup ends up with no group.
                    if (newGroupId == null && groupsList.containsKey(groupId)) {
                        Utilities.handleException(new Exception("New Group id Null for old group id "
                                + groupId + " " + Utilities.getUserId()));
                    }
                    document.setString("group_id", newGroupId);
                    BaseGroup group = new Group();
                    group.setId(newGroupId);
                    tempNote.setGroup(group);
                }

                String categoryId = jsonObject.optString("category_id");
                if (!TextUtils.isEmpty(categoryId)) {
                    String newCatId = categoryIdList.get(categoryId);
                    // Same rule as for groups: the new "category_id" is null when no copy exists,
                    // and a report is made only if the category was in the backup.
                    if (newCatId == null && categoryList.containsKey(categoryId)) {
                        Utilities.handleException(new Exception("New cat id Null for old cat id "
                                + categoryId + " " + Utilities.getUserId()));
                    }
                    document.setString("category_id", newCatId);
                }

                // create copy of attachments
                if (jsonObject.optJSONArray("attachments") != null) {
                    JSONArray jsonArray = jsonObject.optJSONArray("attachments");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String id = jsonArray.optString(i);
                            if (id != null) {
                                JSONObject attachmentObj = attachmentsList.get(id);
                                if (attachmentObj != null) {
                                    Attachment attachment = createCopyOfAttachment(attachmentObj, attachmentsList, tempNote);
                                    if (attachment.getDbId() != null) {
                                        attachmentIdList.add(attachment.getDbId());
                                    }

                                }
                            }
                        }
                    }
                }

                // create copy of tags
                if (jsonObject.optJSONArray("tags") != null) {
                    JSONArray jsonArray = jsonObject.optJSONArray("tags");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String id = jsonArray.optString(i);
                            if (id != null) {
                                String newTagId = tagsIdsList.get(id);
                                if (newTagId == null && tagsList.containsKey(id)) {
                                    Utilities.handleException(new Exception("New Tag id Null for old tag id "
                                            + id + " " + Utilities.getUserId()));
                                } else if (newTagId != null) {
                                    tagIdList.add(newTagId);
                                }
                            }
                        }
                    }
                }

                // Both fields are always replaced, even with empty lists, so no old ids remain in
                // the saved note.
                document.setValue("attachments", attachmentIdList);
                document.setValue("tags", tagIdList);

                // Only notes are counted here; a failed save is skipped and not reported.
                boolean dataSaved = DbHelper.getInstance().saveDocToDB(document);
                if (dataSaved) {
                    pos++;
                }
            }
        }

        // Events are copied after event types so that their type can be remapped. An event type
        // that was not copied leaves the event pointing at its old type id. Events do not add to
        // the returned count.
        for (String key : eventsList.keySet()) {
            JSONObject jsonObject = eventsList.get(key);
            Event event = DbHelper.getInstance().buildEventFromJson(jsonObject);
            if (!TextUtils.isEmpty(event.getEventType())) {
                if(eventTypesIdsList.containsKey(event.getEventType())
                        && eventTypesIdsList.get(event.getEventType()) != null) {
                    String newEventTypeId = eventTypesIdsList.get(event.getEventType());
                    // The event type object is read back from the database by its new id and
                    // attached to the event along with the id.
                    EventType eventType = DbHelper.getInstance().getEventType(newEventTypeId);
                    event.setEventType(newEventTypeId);
                    event.setEventTypeObj(eventType);
                }
            }
            DbHelper.getInstance().updateEvent(event, null);
        }

        return pos;
    }

    /**
     * Reads one backup file, decrypts it with the app key and parses it as JSON. It returns null
     * for an empty file and for any read, decryption or parse failure; the failure is logged, and
     * callers skip a null result.
     */
    public static JSONObject getDataObject(File file) {
        try {
            String fileContent = FileUtils.readFileToString(file);
            if (!TextUtils.isEmpty(fileContent)) {
                String key = ObsaVan.getInstance().getKey();
                String decryptJson = EncryptionUtils.decrypt(fileContent, key);
                return new JSONObject(decryptJson);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Error parsing note json");
            Utilities.handleException(e);
        }
        return null;
    }

    /**
     * Same read-and-decrypt steps as getDataObject, but returns the plain text without parsing it.
     * It returns null on an empty file or on failure.
     */
    public static String getFileContent(File file) {
        try {
            String fileContent = FileUtils.readFileToString(file);
            if (!TextUtils.isEmpty(fileContent)) {
                String key = ObsaVan.getInstance().getKey();
                return EncryptionUtils.decrypt(fileContent, key);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Error parsing note json");
            Utilities.handleException(e);
        }
        return null;
    }

    /**
     * Copies every file from the backup's attachment subfolder into the local attachment folder,
     * keeping each file's modified date. A backup with no such subfolder has nothing to restore
     * and counts as success. A failed file is reported and sets the result to false, but copying
     * goes on with the remaining files.
     */
    public static boolean importAttachments(File backupDir, NotificationsHelper notificationsHelper) {
        File tempAttachmentDir = StorageHelper.getAttachmentDir(ObsaVan.getAppContext());
        File backupAttachmentDir = new File(backupDir, tempAttachmentDir.getName());

        if (!backupAttachmentDir.exists()) {
            // no attachment dir found
            return true;
        }

        // The listing is recursive, and copyFileToDirectory places each file directly in the
        // target folder, so files from any nested folders end up side by side.
        Collection<File> filesList = FileUtils.listFiles(backupAttachmentDir,
                FileFilterUtils.trueFileFilter(), TrueFileFilter.INSTANCE);
        int pos = 0;
        boolean status = true;
        File tempFile = null;
        for (File file : filesList) {
            try {
                tempFile = file;
                FileUtils.copyFileToDirectory(file, tempAttachmentDir, true);
                if (notificationsHelper != null) {
                    // The progress text shows the count before it is increased; with five files,
                    // the first update reads "0/5".
                    notificationsHelper.updateMessage(11113,
                            TextHelper.capitalize(ObsaVan.getAppContext().getString(R.string.attachment))
                                    + " " + pos++ + "/" + filesList.size());
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().log("Error importing the attachment " + tempFile.getName());
                Utilities.handleException(e);
                status = false;
            }
        }
        return status;
    }

    /**
     * Starts the data backup service with the export action, the password, the upload-to-Drive
     * flag and a target folder id as extras. The export itself runs in that service.
     */
    public static void startBackupService(String pass, boolean uploadToDrive, String almFolderId) {
        Intent intent = new Intent(ObsaVan.getAppContext(), DataBackupIntentService.class);
        intent.setAction("action_data_export");
        intent.putExtra("action_backup_password", pass);
        intent.putExtra("ACTION_UPLOAD_TO_DRIVE", uploadToDrive);
        intent.putExtra("ACTION_PATH", almFolderId);
        ObsaVan.getAppContext().startService(intent);
    }

    /**
     * A repeat interval of zero or less cancels all scheduled backups. Any other interval enqueues
     * one periodic job under the unique name "backupWork". With the REPLACE policy, scheduling
     * again discards the job that was there before. The job receives the backup password, and its
     * upload flag is true only when the configured save location is 1.
     */
    public static void scheduleBackupWork(BackupConfig config) {
        long interval = Utilities.getRepeatInterval(config);
        if (interval > 0) {

            Data inputData = new Data.Builder()
                    .putString("action_backup_password", config.getBackupPassword())
                    .putBoolean("ACTION_UPLOAD_TO_DRIVE", config.getSaveLocation() == 1)
                    .build();

            // The job waits while the battery is low. With the Wi-Fi-only option it also waits for
            // an unmetered network.
            Constraints.Builder constraintBuilder = new Constraints.Builder()
                    .setRequiresBatteryNotLow(true);

            if(config.isUploadOverWifiOnly())
                constraintBuilder.setRequiredNetworkType(NetworkType.UNMETERED);

            Constraints constraints = constraintBuilder.build();

            // The interval is in milliseconds. WorkManager does not run periodic work more often
            // than every 15 minutes, so a shorter interval gets that minimum.
            PeriodicWorkRequest periodicWorkRequest =
                    new PeriodicWorkRequest.Builder(BackupWorker.class, interval, TimeUnit.MILLISECONDS)
                            // Constraints
                            .setConstraints(constraints)
                            .setInputData(inputData)
                            .addTag("backupWork")
                            .build();

            WorkManager.getInstance(ObsaVan.getInstance())
                    .enqueueUniquePeriodicWork(
                            "backupWork", ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
        } else {
            // Cancels by the tag added to the request above, which covers the job enqueued under
            // the unique name.
            WorkManager.getInstance(ObsaVan.getInstance()).cancelAllWorkByTag("backupWork");
        }
    }

    /**
     * Downloads a Drive file into a new local ".zip" file and, on success, asks for its password.
     * Both the success and the failure callback hide the progress bar and then clear the app-wide
     * DriveServiceHelper, so a new one must be set before the next Drive operation. The outer
     * catch covers failures that happen before the download task is returned.
     */
    public static void readAndImportDriveFile(String fileId, Activity activity, DriveServiceHelper driveServiceHelper) {
        try {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).showProgressBar(R.string.please_wait);
            }
            File file = StorageHelper.createNewAttachmentFile(ObsaVan.getAppContext(), ".zip");
            driveServiceHelper.readFile(fileId, file)
                    .addOnSuccessListener(state -> {
                        try {
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).hideProgressBar();
                            }
                            // A false state from the download is shown as a plain error, and no
                            // password is asked for.
                            if (state) {
                                askForPassword(file, activity);
                            } else {
                                Utilities.showMessage(ObsaVan.getCurrentActivityContext(activity), R.string.error);
                            }
                        } catch (Exception e) {
                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(activity), R.string.error);
                            Utilities.handleException(e);
                        }
                        ObsaVan.getInstance().setDriveServiceHelper(null);
                    })
                    .addOnFailureListener(e -> {
                        try {
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).hideProgressBar();
                            }
                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(activity), R.string.error);
                        } catch (Exception ex) {
                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(activity), R.string.error);
                        }
                        Utilities.handleException(e);
                        ObsaVan.getInstance().setDriveServiceHelper(null);
                    });
        } catch (Exception e) {
            Utilities.showMessage(ObsaVan.getCurrentActivityContext(activity), R.string.error);
            Utilities.handleException(e);
        }
    }

    /**
     * Shows a password dialog. Auto-dismiss is off, so an empty entry keeps the dialog open with a
     * hint instead of closing it. This is also why the cancel button dismisses the dialog
     * explicitly. A non-empty password, with surrounding spaces removed, closes the dialog and
     * starts validation.
     */
    public static void askForPassword(final File backupFile, final Activity activity) {
        MaterialDialog.Builder passwordBuilder = new MaterialDialog.Builder(ObsaVan.getCurrentActivityContext(activity))
                .title(R.string.password)
                .input(activity.getResources().getString(R.string.enter_backup_password),
                        "", false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                String pass = input.toString().trim();
                                if (TextUtils.isEmpty(pass)) {
                                    Utilities.showMessage(ObsaVan.getCurrentActivityContext(activity),
                                            R.string.enter_backup_password);
                                } else {
                                    dialog.dismiss();
                                    BackupHelper.validateBackupPassword(backupFile, pass, activity);
                                }
                            }
                        }).autoDismiss(false)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel);

        passwordBuilder.build().show();
    }

    /**
     * A password is rejected in two ways: the zip cannot be opened with it, or it does not match
     * obsavan.txt. Both lead to the same dialog, which asks again. A zip with no
     * obsavan.txt entry is reported as an invalid backup file.
     */
    public static void validateBackupPassword(File backupFile, String pass, Activity activity) {
        try {
            // The password is set on the zip before any entry is read. With zip4j, a wrong
            // password is detected when an entry's stream is opened or read, which raises the
            // ZipException handled below.
            ZipFile zipFile = new ZipFile(backupFile);
            zipFile.setPassword(pass.toCharArray());

            // A null header means the zip has no "obsavan.txt", so it is treated as an invalid
            // backup file.
            FileHeader fileHeader = zipFile.getFileHeader("obsavan.txt");

            if (fileHeader != null) {
                ZipInputStream inputStream = zipFile.getInputStream(fileHeader);

                if (inputStream != null) {
                    StringBuilder passFileContent = new StringBuilder();
                    String inputStr;

                    // Closing the reader also closes the zip entry stream.
                    try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream))) {
                        while ((inputStr = streamReader.readLine()) != null)
                            passFileContent.append(inputStr);
                    }

                    String encryptPass = EncryptionUtils.encrypt(pass, ObsaVan.getInstance().getKey());

                    // Both sides are trimmed, and the file lines were joined without newlines. The
                    // check passes only if encrypting the same password with the same app key
                    // gives the same text as the stored obsavan.txt.
                    if (encryptPass != null && StringUtils.equals(encryptPass.trim(),passFileContent.toString().trim())) {
                            importBackup(backupFile, pass, activity);
                    } else {
                        // A password mismatch shows an error, and closing it reopens the password
                        // dialog, so the user can retry as often as needed.
                        MaterialDialog.Builder passwordBuilder = new MaterialDialog.Builder(activity)
                                .title(R.string.error)
                                .content(R.string.invalid_backup_password)
                                .positiveText(R.string.dialog_close)
                                .onPositive((dialog1, which1) -> {
                                    dialog1.dismiss();
                                    BackupHelper.askForPassword(backupFile, activity);
                                });
                        passwordBuilder.build().show();
                    }
                }
            } else {
                Utilities.showMessage(ObsaVan.getCurrentActivityContext(activity),
                        R.string.invalid_backup_file);
            }
        } catch (Exception ex) {
            // A wrong password is recognised only by the words "wrong password" in the exception
            // message, ignoring case. Any other failure is shown as a general error.
            if (ex instanceof ZipException
                    && ex.getMessage() != null
                    && ex.getMessage().toLowerCase().contains("wrong password")) {
                MaterialDialog.Builder passwordBuilder = new MaterialDialog.Builder(activity)
                        .title(R.string.error)
                        .content(R.string.invalid_backup_password)
                        .positiveText(R.string.dialog_close)
                        .onPositive((dialog1, which1) -> {
                            dialog1.dismiss();
                            BackupHelper.askForPassword(backupFile, activity);
                        });

                passwordBuilder.build().show();
            } else {
                // Logs the file name and size to help diagnose zip errors that are not password
                // errors.
                FirebaseCrashlytics.getInstance().log("Zip file " + backupFile + " size " +
                        (backupFile != null ? backupFile.length() : ""));
                Utilities.handleException(ex);
                Utilities.showMessage(ObsaVan.getCurrentActivityContext(activity), R.string.error);
            }
        }
    }

    /**
     * Asks the user to confirm the restore, showing the backup's file name. On confirm, it starts
     * the data backup service with the import action, the already checked password and the zip's
     * absolute path. Cancelling only closes the dialog.
     */
    private static void importBackup(File backupFile, String pass, Context context) {
        String fileName = backupFile != null ? backupFile.getName() : null;
        String dialogContent = context.getResources().getString(R.string.confirm_restore_backup) + "\n" + fileName;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.import_data)
                .content(dialogContent)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(context, DataBackupIntentService.class);
                    intent.setAction("action_data_import");
                    intent.putExtra("action_backup_password", pass);
                    intent.putExtra("backup_file", backupFile.getAbsolutePath());
                    context.startService(intent);
                    Utilities.showMessage(context, R.string.working);
                });
        builder.build().show();
    }

    /**
     * Builds a Drive client for the signed-in account with the Android HTTP transport and a Gson
     * JSON factory, using a credential limited to the single Drive file scope. The account must
     * not be null, because its underlying account is read directly.
     */
    public static DriveServiceHelper getDriveServiceHelper(GoogleSignInAccount account, Context context) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(context,
                        Collections.singleton("https://www.googleapis.com/auth/drive.file"));

        credential.setSelectedAccount(account.getAccount());
        Drive googleDriveService =
                new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .setApplicationName("Create my notes")
                        .build();
        return new DriveServiceHelper(googleDriveService);
    }
}
