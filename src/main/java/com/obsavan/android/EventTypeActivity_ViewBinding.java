/*
 * Binds the event type screen's views onto EventTypeActivity's fields and routes taps on four
 * buttons to its methods. The constructor must run after the layout is set, and it keeps each
 * clickable view in its own field so unbind can detach the listeners later. unbind clears the
 * fields and the listeners once, and throws if called again.
 */
package com.obsavan.android;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class EventTypeActivity_ViewBinding implements Unbinder {
    private EventTypeActivity target;

    /**
     * These are kept apart from the target's fields because unbind nulls those fields first and
     * still needs these views to remove the listeners.
     */
    private View deleteClickView;
    private View saveClickView;
    private View closeClickView;
    private View colorChooserClickView;

    public EventTypeActivity_ViewBinding(EventTypeActivity target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.category_title, "field 'title'", EditText.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.category_description, "field 'description'", EditText.class);
        // One lookup serves both the field and the click method, so the description names both;
        // castView then checks that the view is a Button.
        View deleteBtn = Utils.findRequiredView(source, R.id.delete, "field 'deleteBtn' and method 'deleteCategory'");
        target.deleteBtn = Utils.castView(deleteBtn, R.id.delete, "field 'deleteBtn'", Button.class);
        deleteClickView = deleteBtn;
        // DebouncingOnClickListener ignores clicks until a reset posted to the main thread has
        // run, and that flag is shared by every listener. Near-simultaneous taps on any bound
        // views therefore run only one handler.
        deleteBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.deleteCategory();
            }
        });
        View saveBtn = Utils.findRequiredView(source, R.id.save, "field 'saveBtn' and method 'saveData'");
        target.saveBtn = Utils.castView(saveBtn, R.id.save, "field 'saveBtn'", Button.class);
        saveClickView = saveBtn;
        saveBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveData();
            }
        });
        View closeBtn = Utils.findRequiredView(source, R.id.close, "field 'closeBtn' and method 'close'");
        target.closeBtn = Utils.castView(closeBtn, R.id.close, "field 'closeBtn'", Button.class);
        closeClickView = closeBtn;
        closeBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.close();
            }
        });
        View colorChooserBtn = Utils.findRequiredView(source, R.id.color_chooser, "field 'colorChooser' and method 'showColorChooserCustomColors'");
        target.colorChooser = Utils.castView(colorChooserBtn, R.id.color_chooser, "field 'colorChooser'", ImageView.class);
        colorChooserClickView = colorChooserBtn;
        colorChooserBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showColorChooserCustomColors();
            }
        });
        target.snackBarPlaceholder = Utils.findRequiredView(source, R.id.crouton_handle, "field 'snackBarPlaceholder'");
    }

    @Override
    public void unbind() {
        EventTypeActivity target = this.target;
        // Unbinding twice throws, since target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.description = null;
        target.deleteBtn = null;
        target.saveBtn = null;
        target.closeBtn = null;
        target.colorChooser = null;
        target.snackBarPlaceholder = null;

        // Removing each listener stops these views from holding anonymous listeners that reference
        // the activity through target.
        deleteClickView.setOnClickListener(null);
        deleteClickView = null;
        saveClickView.setOnClickListener(null);
        saveClickView = null;
        closeClickView.setOnClickListener(null);
        closeClickView = null;
        colorChooserClickView.setOnClickListener(null);
        colorChooserClickView = null;
    }
}
