/*
 * Adds a divider band below one row of a RecyclerView, the row at adapter position itemCount - 3.
 * getItemOffsets gives that row extra bottom space of dp_14 and remembers its view, and onDraw
 * fills that space white and draws a four-pixel white_beta line across its middle. itemCount is
 * fixed at construction, so the target row does not follow later changes in the adapter's size.
 */
package me.zallefen.go.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import me.zallefen.go.R;

public class ServerItemDecoration extends RecyclerView.ItemDecoration {
    private Paint bgPaint = new Paint();
    private Paint linePaint = new Paint();

    private int dividerHeight;

    /**
     * Example: with 10 items, position 7, the third from last, gets the band.
     */
    private int itemCount;

    private View lastDecoratedView;

    public ServerItemDecoration(Context context, int itemCount) {
        bgPaint.setColor(context.getResources().getColor(R.color.white));
        linePaint.setColor(context.getResources().getColor(R.color.white_beta));
        dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.dp_14);
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position reports -1, which matches only when itemCount is 2.
        if (position == itemCount - 3) {
            outRect.bottom = dividerHeight;
            lastDecoratedView = view;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Draw the separator band below the item that received the extra bottom offset
        for (int i = 0; i < itemCount - 1; i++) {
            // Indexes attached children in on-screen order, not adapter position; getChildAt
            // returns null past the attached count.
            View child = parent.getChildAt(i);
            if (child == lastDecoratedView) {
                // The saved view may since have been rebound to another position, so its position
                // is checked again before drawing.
                if (child != null && parent.getChildAdapterPosition(child) == itemCount - 3) {
                    float top = child.getBottom();
                    float bottom = child.getBottom() + dividerHeight;
                    // Example: a row bottom at 500 with dividerHeight 42 gives a band from 500 to
                    // 542 and a line from 519 to 523.
                    float center = (top + bottom) / 2;
                    c.drawRect(left, top, right, bottom, bgPaint);
                    c.drawRect(left, center - 2, right, center + 2, linePaint);
                }
                // Stops at the first matching view whether or not it drew.
                break;
            }
        }

    }
}
