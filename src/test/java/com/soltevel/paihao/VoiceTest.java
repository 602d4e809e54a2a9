/*
 * Tests the spoken call: the announcement is expected to be the chosen voice's mp3 clips joined
 * byte for byte into announce_1.mp3 in the cache directory, then played through a MediaPlayer.
 * ShadowMediaPlayer is told each source lasts one second and reports every player created, so the
 * tests can count plays and follow repeats through looper time. callA003 sets zone sequences to 2
 * so the next ticket is A003. heardA003AtTable1 rebuilds the expected bytes from the assets and
 * compares them with the file.
 */
package com.soltevel.paihao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VoiceTest extends AppHarness {
    /**
     * Filled by the create listener in creation order, so a second entry means a second play.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Where the tests expect the joined announcement to be written.
     */
    private final File announce = new File(RuntimeEnvironment.getApplication().getCacheDir(), "announce_1.mp3");

    @Before public void player() {
        // As the device's player would decode the joined clips: one second of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private MainActivity callA003() throws Exception {
        MainActivity a = main();
        // With no WHERE clause every zone's sequence becomes 2, so zone A's next ticket is A003.
        db.getWritableDatabase().execSQL("UPDATE zones SET currentSeq=?", new Object[]{2});
        take(0);
        click(a, R.id.btnCall);
        return a;
    }

    /** Waits for the announcement to play and checks it is A003 at table 1 made of the clips. */
    private void heardA003AtTable1() throws Exception {
        // The announcement is not ready when the click returns, so the test polls until exactly
        // one player exists and is playing.
        waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // The clips in spoken order: the letter clip for A, one digit clip for each digit of 003
        // and of window 1, and fixed clips between them.
        for (String clip : new String[]{"v_qing", "v_l_A", "v_d_0", "v_d_0", "v_d_3", "v_haoke", "v_guke_dao", "v_d_1", "v_zhuo"}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("voice/xiaoxiao/" + clip + ".mp3")) {
                joined.write(in.readAllBytes());
            }
        }
        // The file must equal the clips concatenated exactly, with nothing between or around them.
        assertArrayEquals(joined.toByteArray(), Files.readAllBytes(announce.toPath()));
    }

    @Test public void callAnnouncesTheJoinedClips() throws Exception {
        callA003();
        heardA003AtTable1();
    }

    @Test public void voiceOffWritesNothingButStillToasts() throws Exception {
        prefs.setVoiceOn(false);
        callA003();
        assertEquals("请A003号顾客，到1号桌用餐", toast());
        // Gives a late writer time to run; with voice off, no file is expected.
        Thread.sleep(200);
        assertFalse(announce.exists());
    }

    @Test public void repeatPlaysAgainAfterTheGap() throws Exception {
        prefs.setRepeatCount(2);
        prefs.setRepeatGapSec(3);
        callA003();
        heardA003AtTable1();
        // Playback lasts 1000 ms and the gap is 3 s. At 3999 ms past the start there is still one
        // player; at 4000 ms a second is created and playing.
        idleFor(1000 + 2999);
        assertEquals(1, players.size());
        idleFor(1);
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
    }

    @Test public void testVoiceStoresChoicesAndAnnouncesA003() throws Exception {
        SettingsActivity s = open(SettingsActivity.class, null);
        ((Spinner) s.findViewById(R.id.spRate)).setSelection(0);
        ((Spinner) s.findViewById(R.id.spRepeat)).setSelection(2);
        ((Spinner) s.findViewById(R.id.spGap)).setSelection(1);
        // Pressing the test button is expected to store positions 0, 2 and 1 as rate slow, three
        // repeats and a 2 s gap, and to play A003 at table 1.
        click(s, R.id.btnTestVoice);
        assertEquals("xiaoxiao", prefs.voiceId());
        assertEquals("slow", prefs.voiceRate());
        assertEquals(3, prefs.repeatCount());
        assertEquals(2, prefs.repeatGapSec());
        heardA003AtTable1();
    }

    @Test public void aSecondCallBeforeTheFirstIsWrittenPlaysAlone() throws Exception {
        SettingsActivity s = open(SettingsActivity.class, null);
        // Holding the main queue keeps the first writer's post back until the second call has
        // begun, as a slow writer would.
        synchronized (Looper.getMainLooper().getQueue()) {
            s.findViewById(R.id.btnTestVoice).performClick();
            s.findViewById(R.id.btnTestVoice).performClick();
        }
        // After the first player starts, the extra sleep and idle give any player from the first
        // press time to appear; only one is expected.
        waitFor(() -> !players.isEmpty() && players.get(0).isPlaying());
        Thread.sleep(200);
        idle();
        assertEquals(1, players.size());
    }
}
