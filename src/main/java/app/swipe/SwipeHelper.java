package app.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.PopupTouchListener;
import swipe.SwipeCallback;

import com.welriria.apis.BaseListFragment;
import com.welriria.apis.ResultListener;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Swipe-to-delete of a list page, as an ItemTouchHelper callback. A row that the page lets be
 * edited (BaseListFragment.canEditItem) swipes left and stays open over a Delete button. A tap on
 * that button confirms: the row goes to the page's removeItemAt (through
 * ResultListener.removeSwipedItem). A touch on the list outside the open row closes it again
 * (PopupTouchListener kind 1).
 */
public final class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    public BaseListFragment listFragment;
    public RecyclerView recyclerView;
    public final View.OnTouchListener touchListener = new PopupTouchListener(this, 1);
    public final GestureDetector gestureDetector;
    /** Adapter position of the open row, -1 when none is open. */
    public int swipedPosition = -1;
    /** Adapter position of the row last handed to the page for removal. */
    public int position = -1;
    /** Open rows waiting to be closed by resetSwipedItems. */
    public final Queue<Integer> resetPositions = new LinkedList<>();

    private final SwipeCallback callback = new ResultListener(this, 4);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float buttonWidth;

    public SwipeHelper(BaseListFragment listFragment, Context context) {
        super(0, ItemTouchHelper.LEFT);
        this.listFragment = listFragment;
        float density = context.getResources().getDisplayMetrics().density;
        buttonWidth = 88 * density;
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(swipedPosition);
                if (holder == null || event.getX() < holder.itemView.getRight() - buttonWidth)
                    return false;
                // the Delete button of the open row was tapped
                position = swipedPosition;
                swipedPosition = -1;
                callback.removeSwipedItem();
                return true;
            }
        });
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return listFragment.canEditItem(viewHolder) ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int swiped = viewHolder.getBindingAdapterPosition();
        if (swipedPosition >= 0 && swipedPosition != swiped)
            resetPositions.add(swipedPosition);
        swipedPosition = swiped;
        resetSwipedItems();
    }

    /**
     * A swiped row moves by at most the button's width, and the button is drawn in the space it
     * leaves.
     */
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View row = viewHolder.itemView;
        float shift = row.getWidth() > 0 ? dX * buttonWidth / row.getWidth() : 0;
        if (shift < 0) {
            float left = row.getRight() + shift;
            paint.setColor(Color.rgb(204, 32, 32));
            canvas.drawRect(left, row.getTop(), row.getRight(), row.getBottom(), paint);
            paint.setColor(Color.WHITE);
            float baseline = (row.getTop() + row.getBottom() - paint.ascent() - paint.descent()) / 2;
            canvas.drawText("Delete", row.getRight() - buttonWidth / 2, baseline, paint);
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, shift, dY, actionState, isCurrentlyActive);
    }

    /** Closes the rows queued in resetPositions by redrawing them. */
    public void resetSwipedItems() {
        while (!resetPositions.isEmpty()) {
            recyclerView.getAdapter().notifyItemChanged(resetPositions.poll());
        }
    }
}
