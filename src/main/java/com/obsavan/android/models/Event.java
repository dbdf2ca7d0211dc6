/*
 * Plain mutable holder of one calendar event, filled through setters and read back through
 * getters, with no check on any value. Its start and end are two final Calendar objects made with
 * the Event, so both begin at the construction instant and only move in place through the objects
 * the getters return. The epoch-millisecond start and end are read live from those calendars, so
 * they follow every in-place change.
 */
package com.obsavan.android.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A calendar event. Start and end are kept as local calendars; the event type is stored by id
 * with the loaded EventType beside it. Up to three alarms, each a time or an offset in seconds
 * before the start, and each with its own recurrence rule.
 */
public class Event {

  /**
   * Two separate identifiers, one a string and one a number; each is set and read on its own, and
   * nothing here keeps them in step.
   */
  private String dbId;
  private long id;
  private long calendarId;
  private String title;
  private String description;
  private String location;
  private boolean allDay;
  private String timeZone;
  private long creation;
  private long modification;
  private String note_id;
  /**
   * The type id and the loaded EventType are independent fields: setting one leaves the other as
   * it was, so a caller changing the type must set both.
   */
  private String eventType;
  private EventType eventTypeObj;
  /**
   * Alarms and rules pair by number; an unset alarm reads as 0 and an unset rule as null.
   */
  private long alarm1;
  private long alarm2;
  private long alarm3;
  private String recurrenceRule1;
  private String recurrenceRule2;
  private String recurrenceRule3;
  /**
   * Starts empty; the getter returns this same list, so callers can add to it in place, while the
   * setter replaces it outright.
   */
  private List<Object> channels = new ArrayList<>();
  /**
   * Final with no setter: Calendar.getInstance() fills both with the current time when the Event
   * is built, so end equals start until a caller moves one of them.
   */
  private final Calendar localStart = Calendar.getInstance();
  private final Calendar localEnd = Calendar.getInstance();

  public String getDbId() {
    return dbId;
  }

  public void setDbId(String dbId) {
    this.dbId = dbId;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getCalendarId() {
    return calendarId;
  }

  public void setCalendarId(long calendarId) {
    this.calendarId = calendarId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public boolean isAllDay() {
    return allDay;
  }

  public void setAllDay(boolean allDay) {
    this.allDay = allDay;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public long getCreation() {
    return creation;
  }

  public void setCreation(long creation) {
    this.creation = creation;
  }

  public void setModification(long modification) {
    this.modification = modification;
  }

  public String getNote_id() {
    return note_id;
  }

  public void setNote_id(String note_id) {
    this.note_id = note_id;
  }

  /**
   * Id of the event type.
   */
  public String getEventType() {
    return eventType;
  }

  public void setEventType(String eventType) {
    this.eventType = eventType;
  }

  public EventType getEventTypeObj() {
    return eventTypeObj;
  }

  public void setEventTypeObj(EventType eventTypeObj) {
    this.eventTypeObj = eventTypeObj;
  }

  public long getAlarm1() {
    return alarm1;
  }

  public void setAlarm1(long alarm1) {
    this.alarm1 = alarm1;
  }

  public long getAlarm2() {
    return alarm2;
  }

  public void setAlarm2(long alarm2) {
    this.alarm2 = alarm2;
  }

  public long getAlarm3() {
    return alarm3;
  }

  public void setAlarm3(long alarm3) {
    this.alarm3 = alarm3;
  }

  public String getRecurrenceRule1() {
    return recurrenceRule1;
  }

  public void setRecurrenceRule1(String recurrenceRule1) {
    this.recurrenceRule1 = recurrenceRule1;
  }

  public String getRecurrenceRule2() {
    return recurrenceRule2;
  }

  public void setRecurrenceRule2(String recurrenceRule2) {
    this.recurrenceRule2 = recurrenceRule2;
  }

  public String getRecurrenceRule3() {
    return recurrenceRule3;
  }

  public void setRecurrenceRule3(String recurrenceRule3) {
    this.recurrenceRule3 = recurrenceRule3;
  }

  public List<Object> getChannels() {
    return channels;
  }

  public void setChannels(List<Object> channels) {
    this.channels = channels;
  }

  /**
   * The start, changed in place by callers; it starts out as the time the event was made.
   */
  public Calendar getLocalStart() {
    return localStart;
  }

  public Calendar getLocalEnd() {
    return localEnd;
  }

  /**
   * Epoch milliseconds of the start calendar at the moment of the call; the calendar's time zone
   * does not change this number, only how its fields read.
   */
  public long getStartDateTime() {
    return localStart.getTimeInMillis();
  }

  public long getEndDateTime() {
    return localEnd.getTimeInMillis();
  }
}
