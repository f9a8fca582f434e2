/*
 * Stand-in for the phone's own deletable list row, which android-all does not hold: a horizontal
 * row that, in delete mode, shows a delete control at its end. Only the members that SideKick
 * calls.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SimpleDeletableListItem extends LinearLayout {

    public interface OnConfirmDeleteListener {
        void confirmDelete(boolean need);
    }

    private Button mDeleteButton;

    public SimpleDeletableListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enterDeleteMode(final OnConfirmDeleteListener listener) {
        if (mDeleteButton == null) {
            mDeleteButton = new Button(getContext());
            mDeleteButton.setText("删除");
            mDeleteButton.setFocusable(false);
            addView(mDeleteButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.confirmDelete(true);
            }
        });
        mDeleteButton.setVisibility(View.VISIBLE);
    }

    public void leaveDeleteMode() {
        if (mDeleteButton != null) {
            mDeleteButton.setVisibility(View.GONE);
        }
    }
}
