/*
 * Tells EventBus, when the class loads, which subscriber classes handle which event types, so the
 * bus can resolve handler methods from a table instead of scanning each class by reflection. The
 * static block builds one SimpleSubscriberInfo per subscriber class. Each one lists that class's
 * handlers by method name, event type and delivery thread, and putIndex stores it keyed by the
 * class. EventBus calls getSubscriberInfo when an object registers. A listed class gets its entry
 * back and any other class gets null.
 */
package com.obsavan.android;

import com.obsavan.android.async.bus.AttachmentDownloadedEvent;
import com.obsavan.android.async.bus.CategoriesUpdatedEvent;
import com.obsavan.android.async.bus.LinkPreviewsLoadedEvent;
import com.obsavan.android.async.bus.NavigationUpdatedEvent;
import com.obsavan.android.async.bus.NavigationUpdatedNavDrawerClosedEvent;
import com.obsavan.android.async.bus.NewIntentReceivedEvent;
import com.obsavan.android.async.bus.NotebooksLoadedEvent;
import com.obsavan.android.async.bus.NotesListUpdatedEvent;
import com.obsavan.android.async.bus.NotesLoadedEvent;
import com.obsavan.android.async.bus.NotesMergeEvent;
import com.obsavan.android.async.bus.NotificationRemovedEvent;
import com.obsavan.android.async.bus.PasswordRemovedEvent;
import com.obsavan.android.async.bus.RevisionsLoadedEvent;
import com.obsavan.android.async.bus.TempNavigationUpdatedEvent;
import com.obsavan.android.async.bus.UpdateNavigationEvent;
import com.obsavan.android.async.bus.WidgetConfigurationNotesLoadedEvent;
import com.obsavan.android.calendar.EventEditActivity;
import com.obsavan.android.events.PickReminderEvent;
import com.obsavan.android.events.ShowAdEvent;
import com.obsavan.android.services.NotificationListener;
import com.obsavan.android.widget.NoteWidgetConfigurationActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;
import org.wordpress.aztec.util.LinkClickedEvent;

/**
 * EventBus uses this index only if it is added to the bus builder; the class itself holds no
 * per-instance state.
 */
public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Written only during class initialization and only read afterwards; keyed by subscriber
     * class, so each class has at most one entry.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true flag makes EventBus also walk the superclass chain for inherited handlers.
        // Every handler here is an overload named "onEvent", told apart only by its event type,
        // and the name string must match the real method or registration fails to find it.
        // NotesMergeEvent is delivered on a background thread, so that handler must not touch
        // views directly.
        putIndex(new SimpleSubscriberInfo(ListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", NavigationUpdatedNavDrawerClosedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", NewIntentReceivedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", CategoriesUpdatedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", TempNavigationUpdatedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", NotesLoadedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", NotesMergeEvent.class, ThreadMode.ASYNC),
        }));

        // MAIN_ORDERED queues delivery on the main thread in post order, so the posting thread
        // never blocks on the handler.
        putIndex(new SimpleSubscriberInfo(EventEditActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", PickReminderEvent.class, ThreadMode.MAIN_ORDERED),
        }));

        // CategoriesUpdatedEvent is also listed for ListFragment, CategoryListFragment and
        // DetailFragment, so one post reaches every registered instance of those classes.
        putIndex(new SimpleSubscriberInfo(MainActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", PasswordRemovedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", ShowAdEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", CategoriesUpdatedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", UpdateNavigationEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", NotesListUpdatedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", NavigationUpdatedEvent.class, ThreadMode.MAIN_ORDERED),
        }));

        // The event type here is what ties this handler to the widget configuration screen's note
        // loading; adding or removing an onEvent overload in a subscriber needs a matching change
        // in this table.
        putIndex(new SimpleSubscriberInfo(NoteWidgetConfigurationActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", WidgetConfigurationNotesLoadedEvent.class, ThreadMode.MAIN_ORDERED),
        }));

        // NewIntentReceivedEvent and NavigationUpdatedNavDrawerClosedEvent are subscribed both
        // here and in ListFragment.
        putIndex(new SimpleSubscriberInfo(CategoryListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", NewIntentReceivedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", NavigationUpdatedNavDrawerClosedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", CategoriesUpdatedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", NotebooksLoadedEvent.class, ThreadMode.MAIN_ORDERED),
        }));

        // LinkClickedEvent comes from the Aztec editor library rather than the app's own bus
        // package, yet it is dispatched through the same bus.
        putIndex(new SimpleSubscriberInfo(DetailFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", CategoriesUpdatedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", LinkClickedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", RevisionsLoadedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", NewIntentReceivedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", LinkPreviewsLoadedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onEvent", AttachmentDownloadedEvent.class, ThreadMode.MAIN_ORDERED),
        }));

        // PasswordRemovedEvent is handled both here and in MainActivity.
        putIndex(new SimpleSubscriberInfo(PasswordActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", PasswordRemovedEvent.class, ThreadMode.MAIN_ORDERED),
        }));

        // ASYNC runs the handler on a bus worker thread, separate from both the poster and the
        // main thread.
        putIndex(new SimpleSubscriberInfo(NotificationListener.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", NotificationRemovedEvent.class, ThreadMode.ASYNC),
        }));

    }

    /**
     * A second call with the same subscriber class would replace the earlier entry, because
     * HashMap.put overwrites.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A null return for an unlisted class makes EventBus fall back to finding that class's
        // handlers by reflection.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
