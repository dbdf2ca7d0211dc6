package com.obsavan.android.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the open or closed state of the swipe rows of a list by item id, so a recycled row shows
 * the state of the item it is bound to. With openOnlyOne, opening a row closes the others.
 */
public class ViewBinderHelper {
  private final Set<String> openIds = new HashSet<>();
  private final Map<String, SwipeRevealLayout> layoutsById = new HashMap<>();
  private boolean openOnlyOne;

  public void setOpenOnlyOne(boolean openOnlyOne) {
    this.openOnlyOne = openOnlyOne;
  }

  /**
   * Binds a row to the item id and restores the item's state without animation.
   */
  public void bind(SwipeRevealLayout layout, String id) {
    // A recycled row no longer shows the item it was bound to before.
    layoutsById.values().remove(layout);
    layoutsById.put(id, layout);
    layout.setOpen(openIds.contains(id), false);
    layout.setOnStateChangeListener((swipeLayout, open) -> {
      if (!open) {
        openIds.remove(id);
        return;
      }
      if (openOnlyOne) {
        for (String openId : openIds) {
          SwipeRevealLayout other = layoutsById.get(openId);
          if (other != null && other != swipeLayout) {
            other.setOpen(false, true);
          }
        }
        openIds.clear();
      }
      openIds.add(id);
    });
  }
}
