package com.obsavan.android.services;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.obsavan.android.async.bus.NotificationRemovedEvent;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.utils.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Watches this app's notifications being removed. A note reminder counts as fired once its
 * notification is dismissed (while this service runs, the alarm receiver leaves that to us).
 * Note reminder notifications are tagged with the note id.
 */
public class NotificationListener extends NotificationListenerService {

  private static volatile boolean running;

  public static boolean isRunning() {
    return running;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    EventBus.getDefault().register(this);
    running = true;
  }

  @Override
  public void onDestroy() {
    running = false;
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    EventBus.getDefault().post(new NotificationRemovedEvent(sbn));
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(NotificationRemovedEvent event) {
    StatusBarNotification sbn = event.statusBarNotification;
    if (sbn == null || !getPackageName().equals(sbn.getPackageName()) || sbn.getTag() == null) {
      return;
    }
    try {
      // Event reminders and progress notifications have tags that are not note ids.
      if (DbHelper.getInstance().getNote(sbn.getTag()) != null) {
        DbHelper.getInstance().setReminderFired(sbn.getTag(), true);
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }
}
