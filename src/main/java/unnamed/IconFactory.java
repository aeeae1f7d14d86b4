/*
 * Builds round letter-avatar drawables. One shows a person's initials, with the background taken
 * from LetterAvatarDrawable.colorFor; the other shows a count in white on red. Sizes are given in
 * dp and truncated to whole pixels.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.syberen.smartcall.R;

public class IconFactory {

    public static LetterAvatarDrawable createInitialsIcon(String name, Context ctx) {
        LetterAvatarDrawable iconDrawable = null;
        // A null or empty name yields null. A name of only spaces passes this test but splits into
        // no chunks, so its avatar gets empty text.
        if (!TextUtils.isEmpty(name)) {
            String chunks[] = name.split(" ");

            String initials = "";

            // Empty chunks from repeated spaces are skipped, and each word adds its first
            // character with no cap. So "Ada  Lovelace" gives "AL" and "a b c d" gives "abcd".
            for (int i = 0; i < chunks.length; i++) {
                if (chunks[i].length() > 0) {
                    initials = initials + chunks[i].substring(0, 1);
                }
            }

            final LetterAvatarDrawable.Builder letterBuilder = LetterAvatarDrawable.builder().beginConfig();
            letterBuilder
                    .fontSize((int) AppUtils.dpToPx(ctx, 20))
                    .endConfig();

            iconDrawable = letterBuilder.round()
                    .build(initials, LetterAvatarDrawable.colorFor(initials));
        }
        return iconDrawable;
    }

    public static LetterAvatarDrawable createCountIcon(int count, Context ctx) {
        String countS = String.valueOf(count);
        // Anything above 999 shows as "999+", so 1500 gives "999+"; zero and negative counts are
        // shown as they are.
        if(count > 999) {
            countS = String.valueOf(999) + "+";
        }

        final LetterAvatarDrawable.Builder letterBuilder = LetterAvatarDrawable.builder().beginConfig();
        letterBuilder
                .fontSize((int) AppUtils.dpToPx(ctx, 10))
                .textColor(Color.WHITE)
                .width((int) AppUtils.dpToPx(ctx, 25))
                .height((int) AppUtils.dpToPx(ctx, 25))
                .endConfig();

        return letterBuilder.round()
                .build(countS,
                        ContextCompat.getColor(ctx, R.color.red)
                );
    }
}
