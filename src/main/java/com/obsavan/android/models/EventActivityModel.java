/*
 * Holds event screen state in a ViewModel. One mutable EventDataModel is created with the
 * LiveData, and getDataModel hands out that same instance, so callers edit it in place through its
 * setters.
 */
package com.obsavan.android.models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class EventActivityModel extends ViewModel {
  public static final class EventDataModel {
    private long existingEventStartDate;
    private long existingEventEndDate;
    private Event event;
    /**
     * -1 until set, while the start and end dates default to 0.
     */
    private int recurrenceReminderType = -1;

    public EventDataModel() {}

    public int getRecurrenceReminderType() {
      return recurrenceReminderType;
    }

    public void setRecurrenceReminderType(int recurrenceReminderType) {
      this.recurrenceReminderType = recurrenceReminderType;
    }

    public long getExistingEventStartDate() {
      return existingEventStartDate;
    }

    public void setExistingEventStartDate(long existingEventStartDate) {
      this.existingEventStartDate = existingEventStartDate;
    }

    public long getExistingEventEndDate() {
      return existingEventEndDate;
    }

    public void setExistingEventEndDate(long existingEventEndDate) {
      this.existingEventEndDate = existingEventEndDate;
    }

    public Event getEvent() {
      return event;
    }

    public void setEvent(Event event) {
      this.event = event;
    }
  }

  private final MutableLiveData<EventDataModel> uiState =
      new MutableLiveData<>(new EventDataModel());

  /**
   * Changes made through the returned object do not reach uiState observers, because uiState is
   * never given a new value.
   */
  public EventDataModel getDataModel() {
    return uiState.getValue();
  }

  public EventActivityModel() {}
}
