/*
 * Helpers that walk a view tree depth-first, root before its children, to collect views of a type,
 * and that render a view into a PNG file under the target folder.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Finds views as a user sees them and saves screens as PNG files. */
public class TestViews {
    /**
     * Pre-order: the root, then each child's subtree in child order, so find() returns the first
     * match in that order; hidden views are included.
     */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        List<T> found = findAll(root, type);
        assertTrue("no " + type.getSimpleName(), !found.isEmpty());
        return found.get(0);
    }

    /**
     * The view needs a nonzero size or createBitmap throws; a file of that name already in target
     * is overwritten.
     */
    public static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
