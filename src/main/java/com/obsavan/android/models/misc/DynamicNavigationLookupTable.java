package com.obsavan.android.models.misc;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.async.bus.DynamicNavigationReadyEvent;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.utils.Utilities;

import org.greenrobot.eventbus.EventBus;

/**
 * Note counts of the fixed navigation sections (archived, reminders, checklists, trashed,
 * uncategorized), used to hide empty sections from the dynamic menu and show counters. The
 * counts are read from DbHelper, which uses the same queries as the section lists.
 */
public class DynamicNavigationLookupTable {

  private static DynamicNavigationLookupTable instance;

  private volatile boolean initialized;
  private int archived;
  private int reminders;
  private int checklists;
  private int trashed;
  private int uncategorized;

  private DynamicNavigationLookupTable() {
  }

  public static synchronized DynamicNavigationLookupTable getInstance() {
    if (instance == null) {
      instance = new DynamicNavigationLookupTable();
    }
    return instance;
  }

  /**
   * Reads all counts on the calling thread, then posts DynamicNavigationReadyEvent.
   */
  public synchronized void update() {
    DbHelper db = DbHelper.getInstance();
    archived = db.getAllNotesCount(1);
    reminders = db.getAllNotesCount(2);
    checklists = db.getAllNotesCount(3);
    trashed = db.getAllNotesCount(4);
    uncategorized = db.getAllNotesCount(5);
    initialized = true;
    EventBus.getDefault().post(new DynamicNavigationReadyEvent());
  }

  /**
   * Runs update on the app's background scheduler; failures are reported, not thrown.
   */
  public void updateInBackground() {
    ObsaVan.getInstance().getBackgroundScheduler().scheduleDirect(() -> {
      try {
        update();
      } catch (Exception e) {
        Utilities.handleException(e);
      }
    });
  }

  public boolean isInitialized() {
    return initialized;
  }

  public int getArchived() {
    return archived;
  }

  public int getReminders() {
    return reminders;
  }

  public int getChecklists() {
    return checklists;
  }

  public int getTrashed() {
    return trashed;
  }

  public int getUncategorized() {
    return uncategorized;
  }
}
