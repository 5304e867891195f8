/*
 * Frame layout the user can drag around inside its parent. Move gestures are taken away from child
 * views, and the offset between the finger and the view's corner is recorded on the first move.
 * Each later move places the view at the finger position minus that offset, clamped to the
 * parent's bounds. Lifting or cancelling the touch ends the drag.
 */
package sk.drareto.commons.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class FloatingFrameView extends FrameLayout {
    private final PointF lastMovePos = new PointF(0, 0);
    private final PointF viewMoveGrab = new PointF(0, 0);

    private boolean moving = false;

    public FloatingFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isBeingMoved() {
        return moving;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag is under way, or as soon as any move event arrives, children stop receiving
        // the gesture and it is routed to onTouchEvent.
        if (moving || ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moving = false;
                return true;

            case MotionEvent.ACTION_MOVE:

                lastMovePos.set(event.getRawX(), event.getRawY());

                if (!moving) {
                    // Grab offset example: a finger at raw (300, 500) with the view at (100, 200)
                    // gives (200, 300), so the view keeps the same position relative to the finger
                    // while it moves.
                    viewMoveGrab.set(lastMovePos.x - getX(), lastMovePos.y - getY());
                    moving = true;
                }

                lastMovePos.offset(-viewMoveGrab.x, -viewMoveGrab.y);

                ViewParent hostView = getParent();

                if (hostView instanceof ViewGroup) {
                    clampInsideViewGroup((ViewGroup) hostView, lastMovePos);
                }

                setX(lastMovePos.x);
                setY(lastMovePos.y);

                return true;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    protected void clampInsideViewGroup(ViewGroup host, PointF clamping) {
        if (clamping.x < 0)
            clamping.x = 0;

        if (clamping.y < 0)
            clamping.y = 0;

        if (clamping.x + getWidth() > host.getWidth())
            clamping.x = host.getWidth() - getWidth();

        if (clamping.y + getHeight() > host.getHeight())
            clamping.y = host.getHeight() - getHeight();
    }
}
