// A small replacement written for this project for the checklistview library, which no registry serves.
package it.feio.android.checklistview.interfaces;

/**
 * Told when items of a checklist are added, removed, checked or unchecked.
 */
public interface CheckListChangedListener {
  void onCheckListChanged();
}
