package com.minezo.audioeditor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.lifecycle.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtViewModelTest {

    @Test
    public void insertThenDeleteAllIsSeenThroughAllNotes() throws Exception {
        AlbumArtViewModel model = new AlbumArtViewModel(RuntimeEnvironment.getApplication());
        AtomicReference<List<AlbumArtEntity>> seen = new AtomicReference<>();
        Observer<List<AlbumArtEntity>> observer = seen::set;
        model.getAllNotes().observeForever(observer);

        model.insert(new AlbumArtEntity("cover", "background_3"));
        waitFor(seen, 1);
        assertEquals("cover", seen.get().get(0).getTitle());
        assertTrue(seen.get().get(0).getId() > 0);

        model.deleteAllNotes();
        waitFor(seen, 0);
        model.getAllNotes().removeObserver(observer);
    }

    private static void waitFor(AtomicReference<List<AlbumArtEntity>> seen, int size) throws InterruptedException {
        for (int i = 0; i < 200 && (seen.get() == null || seen.get().size() != size); i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(size, seen.get().size());
    }
}
