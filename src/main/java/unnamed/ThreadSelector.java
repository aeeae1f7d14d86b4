/*
 * Binds rows exactly as ContactCursorAdapter2 does. It then copies the tag of the row's
 * pop_option_imageview onto the row view itself, so a long-press handler reading the row's tag
 * gets the same value. handleLongClick passes such a map straight on to showContactMenu.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.syberen.smartcall.R;

import java.util.HashMap;

/**
 * The contacts tab's adapter: the search result rows of ContactCursorAdapter2, with the row's
 * contact map also on the row itself, so a long press on a row opens that contact's menu. The
 * menu leaves the host screen open.
 */
public class ThreadSelector extends ContactCursorAdapter2 {

    public ThreadSelector(Context context, Cursor c, int flags) {
        super(context, null, c, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // The tag is copied after super.bindView has bound this cursor row, so a recycled row
        // takes the value for its current position rather than the previous one.
        view.setTag(view.findViewById(R.id.pop_option_imageview).getTag());
    }

    public void handleLongClick(HashMap<String, String> map) {
        showContactMenu(map);
    }
}
