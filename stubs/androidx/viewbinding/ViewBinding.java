// Stand-in for androidx.viewbinding:viewbinding, which no registry reached here serves.
package androidx.viewbinding;

import android.view.View;

/**
 * A generated class that holds the views of one layout.
 */
public interface ViewBinding {
    View getRoot();
}
