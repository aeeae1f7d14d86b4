package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.syberen.smartcall.R;

public class IconFactory {

    /**
     * Returns null for a null or empty name. Initials take the first character of each
     * space-separated word and skip the empty chunks left by repeated spaces, so "Ann  Lee" gives
     * "AL".
     */
    public static oj createInitialsIcon(String name, Context ctx) {
        oj iconDrawable = null;
        if (!TextUtils.isEmpty(name)) {
            String chunks[] = name.split(" ");

            String initials = "";

            for (int i = 0; i < chunks.length; i++) {
                if (chunks[i].length() > 0) {
                    initials = initials + chunks[i].substring(0, 1);
                }
            }

            final oj.c letterBuilder = oj.a().b();
            letterBuilder
                    .d((int) AppUtils.dpToPx(ctx, 20))
                    .a();

            iconDrawable = letterBuilder.c()
                    .a(initials, ok.b.a(initials));
        }
        return iconDrawable;
    }

    public static oj createCountIcon(int count, Context ctx) {
        String countS = String.valueOf(count);
        // Counts above 999 are shown as "999+", so the label is never longer than four characters.
        if(count > 999) {
            countS = String.valueOf(999) + "+";
        }

        final oj.c letterBuilder = oj.a().b();
        letterBuilder
                .d((int) AppUtils.dpToPx(ctx, 10))
                .c(Color.WHITE)
                .a((int) AppUtils.dpToPx(ctx, 25))
                .b((int) AppUtils.dpToPx(ctx, 25))
                .a();

        return letterBuilder.c()
                .a(countS,
                        cw.b(ctx, R.color.red)
                );
    }
}
