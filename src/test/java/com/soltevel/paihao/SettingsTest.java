/*
 * Drives SettingsActivity: saving every field, adding, restarting and deleting zones, clearing all
 * zones and purging old records. Each test checks what lands in Prefs and Db and which toast is
 * shown. Text fields are filled with type, and compound buttons and spinners are set directly,
 * before the action button is clicked. confirm answers the dialog that restarting, deleting,
 * clearing and purging raise before anything changes.
 */
package com.soltevel.paihao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

import java.util.Calendar;

public class SettingsTest extends AppHarness {

    private static SettingsActivity settings() { return open(SettingsActivity.class, null); }
    private static void type(SettingsActivity s, int id, String v) { ((EditText) s.findViewById(id)).setText(v); }
    private static ViewGroup zones(SettingsActivity s) { return s.findViewById(R.id.zoneList); }

    @Test public void saveWritesEveryFieldAndCloses() {
        SettingsActivity s = settings();
        // A blank shop name is expected to fall back to the default name, window 0 to be saved as
        // 1, and the QR url to be trimmed.
        type(s, R.id.etShop, "  ");
        type(s, R.id.etWindow, "0");
        type(s, R.id.etQr, " https://q.example/2 ");
        ((CompoundButton) s.findViewById(R.id.rbSeq)).setChecked(true);
        ((CompoundButton) s.findViewById(R.id.swVoice)).setChecked(false);
        ((CompoundButton) s.findViewById(R.id.swReset)).setChecked(false);
        ((Spinner) s.findViewById(R.id.spRate)).setSelection(2);
        ((Spinner) s.findViewById(R.id.spRepeat)).setSelection(1);
        ((Spinner) s.findViewById(R.id.spGap)).setSelection(3);
        // Spinner positions 2, 1 and 3 are expected to be saved as rate fast, repeat count 2 and a
        // 5 s gap.
        click(s, R.id.btnSave);
        assertEquals("我的门店", prefs.shopName());
        assertEquals(1, prefs.currentWindow());
        assertEquals("https://q.example/2", prefs.qrUrl());
        assertEquals("seq", prefs.callMode());
        assertFalse(prefs.voiceOn());
        assertFalse(prefs.dailyResetOn());
        assertEquals("fast", prefs.voiceRate());
        assertEquals(2, prefs.repeatCount());
        assertEquals(5, prefs.repeatGapSec());
        assertEquals("已保存", toast());
        // Saving also finishes the screen.
        assertTrue(s.isFinishing());
    }

    @Test public void addZoneUpperCasesThePrefixAndNeedsBothFields() {
        SettingsActivity s = settings();
        // The prefix has spaces and a lower-case letter, and the zone name is still empty, so the
        // first add is refused.
        type(s, R.id.etPrefix, " d ");
        click(s, R.id.btnAddZone);
        assertEquals("请填写前缀和区域名称", toast());
        type(s, R.id.etZoneName, "D区-吧台");
        click(s, R.id.btnAddZone);
        // The new zone comes fourth, after the defaults, and its row shows the prefix, the name
        // and its sequence padded to 000.
        assertEquals("D", db.zones().get(3).prefix);
        assertEquals("D · D区-吧台   （当前已到 000）", texts(zones(s)).get(3));
    }

    @Test public void tapRestartsAZoneAndLongPressDeletesIt() throws Exception {
        Db.Ticket open = take(0);
        take(1);
        SettingsActivity s = settings();
        // Tapping zone A's row asks to restart it. Once confirmed, its open ticket is skipped and
        // numbering starts again at A001, while zone B keeps its sequence of 1.
        zones(s).getChildAt(0).performClick();
        confirm();
        assertEquals(Db.ST_SKIPPED, db.ticket(open.id).status);
        assertEquals("A001", take(0).no);
        assertEquals(1, db.zones().get(1).currentSeq);
        // Long-pressing zone B's row asks to delete it. performLongClick returns true because the
        // press was handled, and after the delete C moves to index 1.
        assertTrue(zones(s).getChildAt(1).performLongClick());
        confirm();
        assertEquals(2, db.zones().size());
        assertEquals("C", db.zones().get(1).prefix);
    }

    @Test public void clearAllRestartsEveryZone() throws Exception {
        Db.Ticket a = take(0);
        take(1);
        SettingsActivity s = settings();
        // Once confirmed, clear all zeroes every zone's sequence and skips the open tickets.
        click(s, R.id.btnClear);
        confirm();
        for (Db.Zone z : db.zones()) assertEquals(0, z.currentSeq);
        assertEquals(Db.ST_SKIPPED, db.ticket(a.id).status);
        assertEquals("已全部清零", toast());
    }

    @Test public void purgeRemovesOldFinishedRecordsAndShowsTheCount() throws Exception {
        // Only old is done and moved four months back, past the three months kept. The second
        // ticket is recent and still waiting, so it stays.
        Db.Ticket old = take(0);
        take(0);
        db.markDone(old.id);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -4);
        db.getWritableDatabase().execSQL("UPDATE tickets SET takenAt=? WHERE _id=?", new Object[]{c.getTimeInMillis(), old.id});
        SettingsActivity s = settings();
        assertEquals("当前记录数：2 条（自动保留最近 3 个月）", text(s, R.id.tvDbInfo));
        // The first purge removes one row and the count label refreshes; a second purge finds
        // nothing to remove.
        click(s, R.id.btnPurge);
        confirm();
        assertEquals("已清理 1 条旧记录", toast());
        assertEquals("当前记录数：1 条（自动保留最近 3 个月）", text(s, R.id.tvDbInfo));
        click(s, R.id.btnPurge);
        confirm();
        assertEquals("没有需要清理的旧记录", toast());
    }
}
