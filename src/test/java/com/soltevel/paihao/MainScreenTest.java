/*
 * Drives MainActivity through its buttons, zone chips and waiting list, checking the toasts,
 * dialogs, labels and store state each action leaves. Each test starts from the default store:
 * zones A, B and C with no tickets. Preferences are set before main(), so the activity reads them
 * when it opens. take adds tickets directly whenever the screen's own take button is not the
 * subject of the test. Screens started from the main screen are checked through the intent it
 * fires, and opened from that intent when their content matters.
 */
package com.soltevel.paihao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainScreenTest extends AppHarness {

    @Test public void opensWithShopNameNoCurrentTicketAndDefaultZones() {
        MainActivity a = main();
        assertEquals("我的门店", text(a, R.id.tvShop));
        assertEquals("--", text(a, R.id.tvCurrentNo));
        // One chip per zone, each showing its name and its waiting count in brackets.
        assertEquals(Arrays.asList("A区-小桌(0)", "B区-大桌(0)", "C区-包间(0)"), texts(a.findViewById(R.id.zoneRow)));
    }

    @Test public void settingsOpenFromButtonWithStoredValues() {
        // Stored before any activity starts, so the settings screen opened below shows these
        // values.
        prefs.setShopName("老王面馆"); prefs.setCallMode("seq"); prefs.setVoiceOn(false);
        prefs.setVoiceRate("fast"); prefs.setRepeatCount(2); prefs.setRepeatGapSec(5);
        prefs.setCurrentWindow(4); prefs.setQrUrl("https://q.example/1");
        MainActivity a = main();
        click(a, R.id.btnSettings);
        SettingsActivity s = open(SettingsActivity.class, started(a));
        assertEquals("老王面馆", text(s, R.id.etShop));
        assertTrue(((CompoundButton) s.findViewById(R.id.rbSeq)).isChecked());
        assertFalse(((CompoundButton) s.findViewById(R.id.swVoice)).isChecked());
        // Spinner positions are expected to follow the stored values: rate fast at 2, repeat count
        // 2 at 1, and a 5 s gap at 3.
        assertEquals(2, ((Spinner) s.findViewById(R.id.spRate)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) s.findViewById(R.id.spRepeat)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) s.findViewById(R.id.spGap)).getSelectedItemPosition());
        assertEquals("4", text(s, R.id.etWindow));
        assertEquals("https://q.example/1", text(s, R.id.etQr));
    }

    @Test public void recordsOpenFromButtonAndEachStatBox() {
        MainActivity a = main();
        click(a, R.id.btnRecords);
        assertEquals("取号记录", text(open(RecordsActivity.class, started(a)), R.id.tvTitle));
        int[] boxes = {R.id.statTaken, R.id.statWaiting, R.id.statDone};
        String[] filters = {"all", "waiting", "done"};
        // Each stat box is expected to open RecordsActivity with the filter extra matching its
        // figure. started pops one intent per click, so each loop round sees its own.
        for (int i = 0; i < 3; i++) {
            click(a, boxes[i]);
            Intent it = started(a);
            assertEquals(RecordsActivity.class.getName(), it.getComponent().getClassName());
            assertEquals(filters[i], it.getStringExtra("filter"));
        }
    }

    @Test public void takeNumbersTicketsAndShowsAnOnScreenTicketThatClosesItself() throws Exception {
        MainActivity a = main();
        click(a, R.id.btnTake);
        // Keeps the two tickets' times apart, as take does.
        Thread.sleep(2);
        click(a, R.id.btnTake);
        // The second take is A002 in the default zone A. Its on-screen ticket counts A001 ahead,
        // one table, and two tickets are waiting.
        assertEquals("取号成功：A002", toast());
        String ticket = shadowOf(dialog()).getMessage().toString();
        assertTrue(ticket, ticket.contains("A002") && ticket.contains("您前面还有 1 桌") && ticket.contains("区域: A区-小桌"));
        assertEquals("2", text(a, R.id.tvStatWaiting));
        // Four seconds of looper time is expected to be enough for the ticket dialog to close by
        // itself.
        idleFor(4000);
        assertFalse(dialog().isShowing());
    }

    @Test public void takeWithNoZoneAsksForOne() {
        // With every zone deleted there is no zone to take a number in.
        for (Db.Zone z : db.zones()) db.deleteZone(z.id);
        MainActivity a = main();
        click(a, R.id.btnTake);
        assertEquals("请先到设置里添加排队区域", toast());
    }

    @Test public void zonedCallTakesTheSelectedZonesOldestThenRepeatsIt() throws Exception {
        MainActivity a = main();
        click(a, R.id.btnCall);
        // Zoned mode calls only the selected zone, A by default, so the first press finds nothing
        // to call.
        assertEquals("A区-小桌 暂无号码", toast());
        // B001, A001 and A002 are taken in that order. The call picks A001 even though B001 is
        // older, because only zone A counts.
        take(1); take(0); take(0);
        click(a, R.id.btnCall);
        assertEquals("A001", db.currentCalled().no);
        assertEquals("请A001号顾客，到1号桌用餐", toast());
        // A second press while A001 is being served repeats A001 rather than calling A002, so two
        // tickets are still waiting.
        click(a, R.id.btnCall);
        assertEquals("A001", db.currentCalled().no);
        assertEquals(2, db.waitingCount(0));
        assertEquals("A001", text(a, R.id.tvCurrentNo));
    }

    @Test public void seqCallTakesTheOldestOfAllZones() throws Exception {
        prefs.setCallMode("seq");
        MainActivity a = main();
        click(a, R.id.btnCall);
        assertEquals("暂无等待号码", toast());
        // B001 is taken before A001, so seq mode calls B001 across zones, and no zone chips are
        // shown in this mode.
        take(1); take(0);
        click(a, R.id.btnCall);
        assertEquals("B001", db.currentCalled().no);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.zoneRow)).getChildCount());
    }

    @Test public void chipSelectsZoneAndTappingAWaitingRowCallsIt() throws Exception {
        MainActivity a = main();
        take(0); take(1);
        ViewGroup chips = a.findViewById(R.id.zoneRow);
        chips.getChildAt(1).performClick();
        idle();
        // The selected chip's text turns white, and the call button names zone B.
        assertEquals(0xFFFFFFFF, ((TextView) chips.getChildAt(1)).getCurrentTextColor());
        assertEquals("叫 B区", text(a, R.id.btnCall));
        List<String> rows = texts(a.findViewById(R.id.waitList));
        // The first row is B001, marked as next. The row at index 1, A001, is then tapped and
        // called directly.
        assertTrue(rows.get(0), rows.get(0).startsWith("B001") && rows.get(0).endsWith("← 下一个"));
        ((ViewGroup) a.findViewById(R.id.waitList)).getChildAt(1).performClick();
        idle();
        assertEquals("A001", text(a, R.id.tvCurrentNo));
    }

    @Test public void replayListsTodaysTicketsAndCallsThePickedOne() throws Exception {
        MainActivity a = main();
        click(a, R.id.btnReplay);
        assertEquals("今天还没有取号记录", toast());
        take(0); take(1);
        click(a, R.id.btnReplay);
        // Today's tickets are listed newest first with their status, so B001 comes first. Picking
        // index 1 calls A001 again.
        assertEquals("B001  （等待中）", shadowOf(dialog()).getItems()[0]);
        pick(1);
        assertEquals("请A001号顾客，到1号桌用餐", toast());
    }

    @Test public void skipFinishesTheCurrentAndCallsTheNext() throws Exception {
        MainActivity a = main();
        click(a, R.id.btnSkip);
        // With nothing being served, skip changes nothing and only shows a toast.
        assertEquals("当前没有办理中的号码", toast());
        Db.Ticket first = take(0);
        take(0);
        click(a, R.id.btnCall);
        // Skip after calling A001 is expected to mark it done, call A002 and show A001 as the
        // previous number.
        click(a, R.id.btnSkip);
        assertEquals(Db.ST_DONE, db.ticket(first.id).status);
        assertEquals("A002", db.currentCalled().no);
        assertEquals("上一位：A001（已完成）", text(a, R.id.tvPrevNo));
    }

    @Test public void resumeRunsTheDailyResetAndPurge() throws Exception {
        Db.Ticket t = take(0);
        main();
        // Opening the activity after a ticket exists is expected to run the daily reset at once,
        // skipping the ticket and zeroing zone A's sequence.
        assertEquals(Db.ST_SKIPPED, db.ticket(t.id).status);
        assertEquals(0, db.zones().get(0).currentSeq);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // The purge is not finished when main() returns, so the test polls until the stored
        // last-purge date is today in yyyy-MM-dd form.
        waitFor(() -> today.equals(prefs.lastPurgeDate()));
    }
}
