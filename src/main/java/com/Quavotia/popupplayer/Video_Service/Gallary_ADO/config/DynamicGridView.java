/*
 * A GridView that takes over touch handling once startEditMode names a cell. Each move over a
 * different cell reports the old and new positions to the drag listener, and the new cell becomes
 * the dragged one. Lifting or cancelling ends edit mode and then calls the drop listener. Outside
 * edit mode, touches go to GridView as usual.
 */
package com.Quavotia.popupplayer.Video_Service.Gallary_ADO.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid whose cells can be reordered: after startEditMode, dragging over another cell reports
 * the move to the drag listener, and lifting the finger calls the drop listener.
 */
public class DynamicGridView extends GridView {

    public interface GridDropListener {
        void onDropComplete();
    }

    public interface OnDragListener {
        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public GridDropListener dropListener;
    public OnDragListener dragListener;
    public boolean editMode = false;
    /**
     * Follows where the dragged item now sits, so the reports chain: 0 to 1, then 1 to 2.
     */
    public int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(GridDropListener listener) {
        dropListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void startEditMode(int position) {
        editMode = true;
        dragPosition = position;
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                // Moves over gaps or over the same cell are ignored, so each change of cell is
                // reported once.
                if (position != INVALID_POSITION && position != dragPosition) {
                    // dragListener must be set before edit mode starts, or the first move throws.
                    dragListener.onDragPositionsChanged(dragPosition, position);
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Edit mode ends before the listener runs, so the listener sees the grid back in
                // normal mode.
                stopEditMode();
                dropListener.onDropComplete();
                break;
        }
        // All events are consumed in edit mode, so the grid neither scrolls nor clicks during a
        // drag.
        return true;
    }
}
