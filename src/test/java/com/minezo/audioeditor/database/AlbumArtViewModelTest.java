/*
 * Checks that AlbumArtViewModel's insert and deleteAllAlbumArt both show up in the LiveData from
 * getAllAlbumArt. An observer registered forever copies each list it receives into an
 * AtomicReference. The test polls that reference until the expected list arrives, and removes the
 * observer at the end.
 */
package com.minezo.audioeditor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Observer;

import com.minezo.audioeditor.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtViewModelTest {

    @Test
    public void insertThenDeleteAllIsSeenThroughAllAlbumArt() {
        AlbumArtViewModel model = new AlbumArtViewModel(RuntimeEnvironment.getApplication());
        AtomicReference<List<AlbumArtEntity>> seen = new AtomicReference<>();
        // An AtomicReference lets the list set by the observer be read from the polling lambda.
        Observer<List<AlbumArtEntity>> observer = seen::set;
        model.getAllAlbumArt().observeForever(observer);

        model.insert(new AlbumArtEntity("cover", "background_3"));
        // The first list may arrive empty before the insert lands, so the test waits for size 1
        // instead of reading once.
        AppRun.waitUntil(() -> seen.get() != null && seen.get().size() == 1);
        assertEquals("cover", seen.get().get(0).getTitle());
        // A positive id shows the database assigned the key on insert.
        assertTrue(seen.get().get(0).getId() > 0);

        model.deleteAllAlbumArt();
        AppRun.waitUntil(() -> seen.get().isEmpty());
        model.getAllAlbumArt().removeObserver(observer);
    }
}
