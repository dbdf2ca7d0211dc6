/*
 * Serializable note model that holds text, flags, timestamps, time and location reminders,
 * attachments, tags, category and group. Its setters tolerate loose input: a null title or content
 * becomes "", the int overloads turn only 1 into true, and the String overloads parse numbers,
 * falling back to null for timestamps or 0.0 for coordinates. The Boolean getters read null as
 * false. The copy constructor goes through buildFromNote, so a copy is normalized the same way.
 * equals compares content first, records a mismatch in isContentChanged, and then checks a fixed
 * list of fields, while isChanged also compares the attachments and tags.
 */
package com.obsavan.android.commons.models;

import com.obsavan.android.commons.utils.EqualityChecker;
import com.obsavan.android.utils.NotesAndNotebooksItem;
import com.obsavan.android.utils.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BaseNote implements Serializable, NotesAndNotebooksItem {

	private String _id;
	private String _deleted;
	private String _rev;
	private int selectedBgColor;
	private int selectedTextColor;
	private int selectedTextContentColor;
	private String title;
	private String content;
	private Boolean archived;
	private Boolean trashed;
	/**
	 * May be null only until getTags or setTags runs, because both of them replace null with an
	 * empty list.
	 */
	private List<? extends BaseTag> tags;
	private Boolean reminderFired;
	private BaseCategory baseCategory;
	private Boolean locked;
	private Boolean checklist;
	private String contentOldEditor;
	private List<String> tagIds = new ArrayList<>();

	public boolean isContentChanged() {
		return isContentChanged;
	}

	public void setContentChanged(boolean contentChanged) {
		isContentChanged = contentChanged;
	}

	/**
	 * Only equals ever sets this flag, and only to true; setContentChanged is the only way to
	 * clear it.
	 */
	private boolean isContentChanged = false;

	public List<String> getTagIds() {
		return tagIds;
	}

	public void setTagIds(List<String> tagIds) {
		this.tagIds = tagIds;
	}

	public String getLinkedNoteId() {
		return linkedNoteId;
	}

	public void setLinkedNoteId(String linkedNoteId) {
		this.linkedNoteId = linkedNoteId;
	}

	public List<String> getRevisions() {
		return revisions;
	}

	public boolean isRevision() {
		return isRevision;
	}

	public void setRevision(boolean revision) {
		isRevision = revision;
	}

	public void setRevisions(List<String> revisions) {
		this.revisions = revisions;
	}

	private String linkedNoteId;
	private List<String> revisions = new ArrayList<>();
	private boolean isRevision;

	public boolean isMinimizedContent() {
		return isMinimizedContent;
	}

	public void setMinimizedContent(boolean minimizedContent) {
		isMinimizedContent = minimizedContent;
	}

	private boolean isMinimizedContent;

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	private boolean saved = false;

	public boolean isSetGeofence() {
		return setGeofence;
	}

	public void setSetGeofence(boolean setGeofence) {
		this.setGeofence = setGeofence;
	}

	private boolean setGeofence = false;
	private String recurrenceRule;
	private long alarm;
	private double latitude;
	private double longitude;
	private String address;
	private double locationReminderRadius;
	private double locationReminderLatitude;
	private double locationReminderLongitude;
	private long locationReminderFiredAt;
	private String locationReminderAddress;
	private List<? extends BaseAttachment> attachmentsList = new ArrayList<>();
	private List<? extends BaseAttachment> attachmentsListWithoutEditor = new ArrayList<>();
	/**
	 * As a transient field it is skipped by Java serialization, and after deserialization it is
	 * null, since field initializers do not run for a Serializable class.
	 */
	private transient List<? extends BaseAttachment> attachmentsListOld = new ArrayList<>();
	/**
	 * Nullable, because the String setters store null when parsing fails.
	 */
	private Long creation;
	private Long lastModification;
	private Long lastAccessed;
	private long trashedOn;
	private boolean pinToTop;

	public boolean isPinToTop() {
		return pinToTop;
	}

	public void setPinToTop(boolean pinToTop) {
		this.pinToTop = pinToTop;
	}

	public String getLinkPreviewImageUrl() {
		return linkPreviewImageUrl;
	}

	public void setLinkPreviewImageUrl(String linkPreviewImageUrl) {
		this.linkPreviewImageUrl = linkPreviewImageUrl;
	}

	private String linkPreviewImageUrl;

	/**
	 * This is the only setter for _id; get_id and getId both read the value back.
	 */
	public void set_noteid(String _noteid) {
		this._id = _noteid;
	}

	public String get_deleted() {
		return _deleted;
	}

	public void set_deleted(String _deleted) {
		this._deleted = _deleted;
	}

	public String get_rev() {
		return _rev;
	}

	public void set_rev(String _rev) {
		this._rev = _rev;
	}

	public String getContentOldEditor() {
		return contentOldEditor;
	}

	public void setContentOldEditor(String contentOldEditor) {
		this.contentOldEditor = contentOldEditor;
	}

	public long getTrashedOn() {
		return trashedOn;
	}

	public void setTrashedOn(long trashedOn) {
		this.trashedOn = trashedOn;
	}

	public List<? extends BaseTag> getTags() {
		// Lazily replaces null, so callers can iterate the result without a null check.
		if (tags==null) {
			tags = new ArrayList<>();
		}
		return tags;
	}
	
	public void setTags(List<? extends BaseTag> list) {
		if (list == null) {
			list = new ArrayList<>();
		}
		this.tags = list;
	}

	public int getSelectedBgColor() {
		return selectedBgColor;
	}

	public void setSelectedBgColor(int selectedBgColor) {
		this.selectedBgColor = selectedBgColor;
	}

	public int getSelectedTextColor() {
		return selectedTextColor;
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
	}

	public int getSelectedTextContentColor() {
		return selectedTextContentColor;
	}

	public void setSelectedTextContentColor(int selectedTextContentColor) {
		this.selectedTextContentColor = selectedTextContentColor;
	}

	public long getLocationReminderFiredAt() {
		return locationReminderFiredAt;
	}

	public void setLocationReminderFiredAt(long locationReminderFiredAt) {
		this.locationReminderFiredAt = locationReminderFiredAt;
	}

	/**
	 * Type code for a note, distinct from the 3 that BaseCategory returns.
	 */
	@Override
	public int getItemType() {
		return 1;
	}

	public BaseGroup getGroup() {
		return baseGroup;
	}

	public void setGroup(BaseGroup group) {
		this.baseGroup = group;
	}

	private BaseGroup baseGroup;

	/**
	 * Copies most fields from note. The attachment and tag lists are rebuilt as new lists, so
	 * adding to or removing from the copy's lists leaves the source untouched, but the elements
	 * are shared. The category, the group and the revisions list are shared by reference.
	 * _deleted, _rev, tagIds, contentOldEditor and the saved, geofence and minimized flags are not
	 * copied.
	 */
	private void buildFromNote(BaseNote note) {

		set_noteid(note.get_id());
		setTitle(note.getTitle());
		setContent(note.getContent());
		setCreation(note.getCreation());
		setLastModification(note.getLastModification());
		setLastAccessed(note.getLastAccessed());
		// The source getters return false for a null flag, so the copy never holds a null Boolean
		// here.
		setArchived(note.isArchived());
		setTrashed(note.isTrashed());
		setAlarm(note.getAlarm());
		setRecurrenceRule(note.getRecurrenceRule());
		setReminderFired(note.isReminderFired());
		setLatitude(note.getLatitude());
		setLongitude(note.getLongitude());
		setTrashedOn(note.getTrashedOn());
		setSelectedBgColor(note.getSelectedBgColor());
		setSelectedTextColor(note.getSelectedTextColor());
		setSelectedTextContentColor(note.getSelectedTextContentColor());
		setAddress(note.getAddress());
		setCategory(note.getCategory());
		setLocked(note.isLocked());
		setGroup(note.getGroup());
		setChecklist(note.isChecklist());
		setLinkPreviewImageUrl(note.getLinkPreviewImageUrl());
		List<BaseAttachment> attachments = new ArrayList<>();
		for(BaseAttachment baseAttachment: note.getAttachmentsList()){
			attachments.add(baseAttachment);
		}
		setAttachmentsList(attachments);
		List<BaseTag> tags = new ArrayList<>();
		for(BaseTag baseTag: note.getTags()){
			tags.add(baseTag);
		}
		setTags(tags);
		setLocationReminderAddress(note.getLocationReminderAddress());
		setLocationReminderLatitude(note.getLocationReminderLatitude());
		setLocationReminderLongitude(note.getLocationReminderLongitude());
		setLocationReminderRadius(note.getLocationReminderRadius());
		setLocationReminderFiredAt(note.getLocationReminderFiredAt());
		setPinToTop(note.isPinToTop());
		setLinkedNoteId(note.getLinkedNoteId());
		setRevisions(note.getRevisions());
		setRevision(note.isRevision());
	}

	public double getLocationReminderLatitude() {
		return locationReminderLatitude;
	}

	public void setLocationReminderLatitude(double locationReminderLatitude) {
		this.locationReminderLatitude = locationReminderLatitude;
	}

	public double getLocationReminderLongitude() {
		return locationReminderLongitude;
	}

	public void setLocationReminderLongitude(double locationReminderLongitude) {
		this.locationReminderLongitude = locationReminderLongitude;
	}

	public double getLocationReminderRadius() {
		return locationReminderRadius;
	}

	public void setLocationReminderRadius(double locationReminderRadius) {
		this.locationReminderRadius = locationReminderRadius;
	}

	public String getLocationReminderAddress() {
		return locationReminderAddress;
	}

	public void setLocationReminderAddress(String locationReminderAddress) {
		this.locationReminderAddress = locationReminderAddress;
	}

	/**
	 * Gives the text fields "" and the Boolean flags false; the timestamps stay null and the
	 * numbers stay 0.
	 */
	public BaseNote() {
		title = "";
		content = "";
		archived = false;
		trashed = false;
		tags = new ArrayList<BaseTag>();
		locked = false;
		checklist = false;
	}
	
	/**
	 * Skips the default initializations and relies on buildFromNote, whose setters normalize title
	 * and content to "" and whose getters supply non-null flags.
	 */
	public BaseNote(BaseNote note) {
		buildFromNote(note);
	}

	public String get_id() {
		return _id;
	}

	public String getTitle() {
		return title==null ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public String getContent() {
		return content==null ? "" : content;
	}

	public Long getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(Long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public void setContent(String content) {
		this.content = content == null ? "" : content;
	}

	public Long getCreation() {
		return creation;
	}

	public void setCreation(Long creation) {
		this.creation = creation;
	}

	/**
	 * Long.parseLong throws NumberFormatException for null as well as for bad text, so "42" stores
	 * 42, while "abc" or null stores null.
	 */
	public void setCreation(String creation) {

		Long longValue;
		try{
			longValue = Long.parseLong(creation);
		}catch (NumberFormatException e){
			longValue = null;
		}

		this.creation = longValue;

	}

	public Long getLastModification() {
		return lastModification;
	}

	public void setLastModification(Long lastModification) {
		this.lastModification = lastModification;
	}


	public void setLastModification(String lastModification) {

		Long longValue;
		try{
			longValue = Long.parseLong(lastModification);
		}catch (NumberFormatException e){
			longValue = null;
		}

		this.lastModification = longValue;

	}

	public void setLastAccessed(String lastAccessed) {

		Long longValue;
		try{
			longValue = Long.parseLong(lastAccessed);
		}catch (NumberFormatException e){
			longValue = null;
		}

		this.lastAccessed = longValue;

	}

	public Boolean isArchived() {
		return archived != null && archived;
	}

	public void setArchived(Boolean archived) {
		this.archived = archived;
	}

	/**
	 * Only 1 means archived, so 0 or any other value gives false.
	 */
	public void setArchived(int archived) {
		this.archived = archived == 1;
	}

	public Boolean isTrashed() {
		return trashed != null && trashed;
	}

	public void setTrashed(Boolean trashed) {
		this.trashed = trashed;
	}

	public void setTrashed(int trashed) {
		this.trashed = trashed == 1;
	}

	public void setPinToTop(int pin_to_top) {
		this.pinToTop = pin_to_top == 1;
	}

	public long getAlarm() {
		return alarm;
	}

	public void setAlarm(long alarm) {
		this.alarm = alarm;
	}

	public Boolean isReminderFired() {
		return reminderFired != null && reminderFired;
	}

	public void setReminderFired(Boolean reminderFired) {
		this.reminderFired = reminderFired;
	}

	public void setReminderFired(int reminderFired) {
		this.reminderFired = reminderFired == 1;
	}

	public String getRecurrenceRule() {
		return recurrenceRule;
	}

	public void setRecurrenceRule(String recurrenceRule) {
		this.recurrenceRule = recurrenceRule;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * The argument is unboxed into a double field, so passing null throws.
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Double.parseDouble throws NullPointerException on null, which is why both exceptions are
	 * caught: "12.5" stores 12.5, while "x" or null stores 0.0.
	 */
	public void setLatitude(String latitude) {

		try {
			double latitudeValue = Double.parseDouble(latitude);
			setLatitude(latitudeValue);
		} catch (NumberFormatException | NullPointerException e) {
			this.latitude = 0.0;
		}
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setLongitude(String longitude) {

		try {
			double longitudeValue = Double.parseDouble(longitude);
			setLongitude(longitudeValue);
		} catch (NumberFormatException | NullPointerException e) {
			this.longitude = 0.0;
		}
	}

	public BaseCategory getCategory() {
		return baseCategory;
	}

	public void setCategory(BaseCategory baseCategory) {
		this.baseCategory = baseCategory;
	}

	public Boolean isLocked() {
		return locked != null && locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}
	
	public void setLocked(int locked) {
		this.locked = locked == 1;
	}

	public Boolean isChecklist() {
		return checklist != null && checklist;
	}

	public void setChecklist(Boolean checklist) {
		this.checklist = checklist;
	}

	public void setChecklist(int checklist) {
		this.checklist = checklist == 1;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public List<? extends BaseAttachment> getAttachmentsList() {
		return attachmentsList;
	}

	public void setAttachmentsList(List<? extends BaseAttachment> list) {
		this.attachmentsList = list;
	}

	public List<? extends BaseAttachment> getAttachmentsListOld() {
		return attachmentsListOld;
	}

	public void setAttachmentsListOld(List<? extends BaseAttachment> list) {
		this.attachmentsListOld = list;
	}

	/**
	 * A non-BaseNote argument fails the cast and returns false, and a null argument passes the
	 * cast but is stopped by the null check. Attachments are not part of this comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		BaseNote note;
		try {
			note = (BaseNote) obj;
		} catch (Exception e) {
			return false;
		}
		if (note == null) {
			return false;
		}
		String content1 = getContent(), content2 = note.getContent();
		try{
			// This is a side effect: a content mismatch marks this note as changed before
			// returning false.
			if (!StringUtils.equals(content1, content2)) {
				setContentChanged(true);
				return false;
			} else {
				// Once the contents are known to match, both are blanked so that EqualityChecker
				// does not compare long text a second time.
				content1 = content2 = "";
			}
		}catch(Exception e){
			// Any exception is passed to the handler and the comparison goes on with the contents
			// unchanged.
			Utilities.handleException(e);
		}
		// The two arrays are compared position by position, so a new field has to be added at the
		// same index in both.
		return EqualityChecker.check(
				new Object[] {
				this.getTitle(),
				content1,
				this.getCreation(),
				this.getLastModification(),
				this.isArchived(),
				this.isTrashed(),
				this.getAlarm(),
				this.getRecurrenceRule(),
				this.getLatitude(),
				this.getLongitude(),
				this.getAddress(),
				this.isLocked(),
				this.getCategory(),
				this.isChecklist(),
				this.getGroup(),
				this.getTags(),
				this.getSelectedBgColor(),
				this.getSelectedTextColor(),
				this.getSelectedTextContentColor(),
				this.getTrashedOn(),
				this.getLocationReminderAddress(),
				this.getLocationReminderLatitude(),
				this.getLocationReminderLongitude(),
				this.getLocationReminderRadius(),
				this.isPinToTop()
		}, new Object[] {
				note.getTitle(),
				content2,
				note.getCreation(),
				note.getLastModification(),
				note.isArchived(),
				note.isTrashed(),
				note.getAlarm(),
				note.getRecurrenceRule(),
				note.getLatitude(),
				note.getLongitude(),
				note.getAddress(),
				note.isLocked(),
				note.getCategory(),
				note.isChecklist(),
				note.getGroup(),
				note.getTags(),
				note.getSelectedBgColor(),
				note.getSelectedTextColor(),
				note.getSelectedTextContentColor(),
				note.getTrashedOn(),
				note.getLocationReminderAddress(),
				note.getLocationReminderLatitude(),
				note.getLocationReminderLongitude(),
				note.getLocationReminderRadius(),
				note.isPinToTop()
		});
	}

	/**
	 * Built from the content only, which equals always compares by value, so equal notes share a
	 * hash code.
	 */
	@Override
	public int hashCode() {
		return getContent().hashCode();
	}

	/**
	 * A null note makes equals return false, and the && stops there, so the result is true without
	 * touching the null. Because equals runs first, a content difference also sets
	 * isContentChanged on this note.
	 */
	public boolean isChanged(BaseNote note) {

		return !(equals(note) && getAttachmentsList().equals(note.getAttachmentsList()) && getTags().equals(note.getTags()));
	}

	@Override
	public String toString() {
		// Shows the title, which is "" when no title is set.
		return getTitle();
	}

	@Override
	public String getId() {
		return get_id();
	}
}
