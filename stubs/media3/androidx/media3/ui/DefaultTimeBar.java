/*
 * Stand-in for media3's DefaultTimeBar, which no registry reached here serves: a plain View with
 * the Context constructor, so that the first commit's code that takes one compiles and runs.
 */
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

public class DefaultTimeBar extends View {
    public DefaultTimeBar(Context context) {
        super(context);
    }
}
