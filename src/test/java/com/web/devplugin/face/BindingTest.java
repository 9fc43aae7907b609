/*
 * Checks the generated bindings of the main and liveness layouts. Each inflate call is expected to
 * fill every binding field with the view of the matching id under the root. When inflate is asked
 * to attach, the root is expected to be added to the given parent. bind on a view that lacks the
 * layout's ids is expected to throw, naming the first id it misses.
 */
package com.web.devplugin.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.web.devplugin.face.databinding.ActivityLivenessBinding;
import com.web.devplugin.face.databinding.ActivityMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    // The Toolbar inflates under an AppCompat theme, as an AppCompat activity gives.
    private final LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat));

    @Test
    public void mainInflatesWithItsViews() {
        // With no parent given, the binding's root is the top of the inflated layout.
        ActivityMainBinding binding = ActivityMainBinding.inflate(inflater);

        assertSame(binding.recyclerView, binding.getRoot().findViewById(R.id.recycler_view));
        assertSame(binding.startBtn, binding.getRoot().findViewById(R.id.start_btn));
    }

    @Test
    public void livenessInflatesWithItsViewsIntoAParent() {
        ViewGroup parent = new LinearLayout(inflater.getContext());
        // With attachToParent true the root is added to parent, which the getParent check
        // confirms.
        ActivityLivenessBinding binding = ActivityLivenessBinding.inflate(inflater, parent, true);

        assertSame(parent, binding.getRoot().getParent());
        assertSame(binding.cameraPreview, binding.getRoot().findViewById(R.id.camera_preview));
        assertSame(binding.guide, binding.getRoot().findViewById(R.id.guide));
        assertSame(binding.imageView, binding.getRoot().findViewById(R.id.imageView));
        assertSame(binding.toolbar, binding.getRoot().findViewById(R.id.toolbar));
    }

    @Test
    public void bindNamesTheFirstMissingView() {
        LinearLayout empty = new LinearLayout(inflater.getContext());

        // An empty LinearLayout has none of the layout's ids, so bind fails at the first field it
        // looks up.
        NullPointerException error = assertThrows(NullPointerException.class, () -> ActivityMainBinding.bind(empty));
        // The message names the id by its full resource name, whose package is
        // com.web.devplugin.step and not the binding's package.
        assertEquals("Missing required view with ID: com.web.devplugin.step:id/recycler_view", error.getMessage());
    }
}
