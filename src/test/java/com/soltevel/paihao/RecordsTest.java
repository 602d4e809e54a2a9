/*
 * Opens RecordsActivity with each filter extra and checks its list rows, totals, and tap and
 * long-press actions. records builds the intent with the filter, and list finds the ListView. row
 * builds one adapter row and reads a single field, so row checks do not depend on what is laid out
 * on screen. The store is arranged with take and direct Db calls before each screen is opened.
 */
package com.soltevel.paihao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RecordsTest extends AppHarness {

    private RecordsActivity records(String filter) {
        return open(RecordsActivity.class, new Intent(RuntimeEnvironment.getApplication(), RecordsActivity.class).putExtra("filter", filter));
    }

    private static ListView list(RecordsActivity r) { return r.findViewById(R.id.list); }

    private static String row(RecordsActivity r, int pos, int id) {
        // A null convertView makes the adapter build a fresh row for that position.
        return ((TextView) list(r).getAdapter().getView(pos, null, list(r)).findViewById(id)).getText().toString();
    }

    @Test public void listsAndFiguresForEachFilter() throws Exception {
        // With nothing done yet, the average shows "--".
        assertEquals("--", text(records("all"), R.id.tvAvg));
        Db.Ticket first = take(0);
        take(1); take(0);
        db.markCalled(first.id, 1);
        db.markDone(first.id);
        // The done ticket waited 240000 ms, four minutes, which becomes the average because it is
        // the only done ticket.
        db.getWritableDatabase().execSQL("UPDATE tickets SET takenAt=doneAt-? WHERE _id=?", new Object[]{240000, first.id});

        // all lists all three tickets. waiting holds B001 and A002 with B001 in the first row, and
        // done holds only A001.
        RecordsActivity all = records("all");
        assertEquals(3, list(all).getCount());
        assertEquals("3", text(all, R.id.tvTaken));
        assertEquals("1", text(all, R.id.tvDone));
        assertEquals("4", text(all, R.id.tvAvg));
        RecordsActivity waiting = records("waiting");
        assertEquals("等待中（点号码直接叫号）", text(waiting, R.id.tvTitle));
        assertEquals("B001", row(waiting, 0, R.id.tvNo));
        assertEquals("B区-大桌", row(waiting, 0, R.id.tvZone));
        assertEquals(2, list(waiting).getCount());
        RecordsActivity done = records("done");
        assertEquals("已完成记录", text(done, R.id.tvTitle));
        assertEquals(1, list(done).getCount());
        assertEquals("已完成", row(done, 0, R.id.tvStatus));
    }

    @Test public void tapInTheWaitingListConfirmsAndCallsThatTicket() throws Exception {
        take(0);
        Db.Ticket second = take(0);
        RecordsActivity all = records("all");
        // A tap in the all list opens no dialog; only the waiting list calls on tap.
        list(all).performItemClick(null, 0, 0);
        assertNull(dialog());
        RecordsActivity r = records("waiting");
        // The tapped row's ticket id is what the confirm dialog calls. After the call the screen
        // is expected to finish.
        list(r).performItemClick(null, 1, second.id);
        idle();
        confirm();
        assertEquals(second.id, db.currentCalled().id);
        assertEquals("请A002号顾客，到1号桌用餐", toast());
        assertTrue(r.isFinishing());
    }

    @Test public void longPressMarksDoneMarksSkippedOrDeletes() throws Exception {
        Db.Ticket t = take(0);
        RecordsActivity r = records("all");
        int[] statuses = {Db.ST_DONE, Db.ST_SKIPPED};
        for (int item = 0; item < 2; item++) {
            // A long press offers three items: 0 marks the ticket done, 1 marks it skipped and 2
            // deletes it. The list refreshes, so after the delete it is empty.
            list(r).getOnItemLongClickListener().onItemLongClick(list(r), null, 0, t.id);
            pick(item);
            assertEquals(statuses[item], db.ticket(t.id).status);
        }
        list(r).getOnItemLongClickListener().onItemLongClick(list(r), null, 0, t.id);
        pick(2);
        assertNull(db.ticket(t.id));
        assertEquals(0, list(r).getCount());
    }
}
