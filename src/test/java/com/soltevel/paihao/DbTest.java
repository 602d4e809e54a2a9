/*
 * Exercises the Db store directly, without screens: ticket numbering, calling and skipping, queue
 * position, today's figures, the daily reset and the purge of old records. Tickets come from
 * AppHarness.take, which spaces them in time so their order is fixed. set and raw UPDATE
 * statements move columns such as takenAt or status into states that would otherwise need days or
 * months to pass.
 */
package com.soltevel.paihao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DbTest extends AppHarness {

    /**
     * Writes one numeric column of one ticket row; the column name is joined into the SQL text,
     * and the value and id are bound.
     */
    private void set(String column, long value, Db.Ticket t) {
        db.getWritableDatabase().execSQL("UPDATE tickets SET " + column + "=? WHERE _id=?", new Object[]{value, t.id});
    }

    @Test public void numbersArePaddedToThreeDigitsAndNeverCut() throws Exception {
        long a = db.zones().get(0).id;
        // Starting zone A at 6 makes the next ticket 7, padded to "A007". At 1233 the next is
        // 1234, which is expected in full as "A1234".
        db.getWritableDatabase().execSQL("UPDATE zones SET currentSeq=? WHERE _id=?", new Object[]{6, a});
        assertEquals("A007", take(0).no);
        db.getWritableDatabase().execSQL("UPDATE zones SET currentSeq=? WHERE _id=?", new Object[]{1233, a});
        assertEquals("A1234", take(0).no);
        assertEquals(1234, db.zone(a).currentSeq);
    }

    @Test public void callingAnotherTicketSkipsTheOneBeingServed() throws Exception {
        Db.Ticket first = take(0), second = take(1);
        // With first called at window 2, calling second at window 3 is expected to mark first
        // skipped and make second the current call at window 3.
        db.markCalled(first.id, 2);
        db.markCalled(second.id, 3);
        assertEquals(Db.ST_SKIPPED, db.ticket(first.id).status);
        assertEquals(second.id, db.currentCalled().id);
        assertEquals(3, db.currentCalled().windowNo);
    }

    @Test public void waitingAheadCountsEarlierWaitingTicketsByZoneOrAll() throws Exception {
        take(0); take(1);
        Db.Ticket called = take(0);
        db.markCalled(called.id, 1);
        Db.Ticket t = take(0);
        // The queue is A001 waiting, B001 waiting, A002 called and A003 (t) waiting. Counting
        // within t's zone finds only A001, giving 1. Counting all zones adds B001, giving 2. The
        // oldest waiting ticket has nobody before it, giving 0.
        assertEquals(1, db.waitingAhead(t, true));
        assertEquals(2, db.waitingAhead(t, false));
        assertEquals(0, db.waitingAhead(db.nextWaiting(0), false));
    }

    @Test public void todayStatsCountOnlyTodayAndAverageTheDoneWait() throws Exception {
        Db.Ticket yesterday = take(0), done = take(0), skipped = take(1);
        // Of the four tickets, yesterday is moved one ms before the start of today on the next
        // line. Today's counts therefore see three: one done, one skipped and the zone C ticket
        // still waiting.
        take(2);
        set("takenAt", Db.dayStart() - 1, yesterday);
        db.markDone(done.id);
        // takenAt is placed 120000 ms before doneAt, so the single done ticket waited two minutes
        // and the average is expected to be 2.
        db.getWritableDatabase().execSQL("UPDATE tickets SET takenAt=doneAt-? WHERE _id=?", new Object[]{120000, done.id});
        db.markSkipped(skipped.id);
        Db.Stats s = db.todayStats();
        assertEquals(3, s.taken);
        assertEquals(1, s.done);
        assertEquals(1, s.waiting);
        assertEquals(1, s.skipped);
        assertEquals(2, s.avgWaitMin);
        assertEquals(3, db.todayTickets().size());
    }

    @Test public void dailyResetRunsOnceADayAndOnlyWhenSwitchedOn() throws Exception {
        Db.Ticket t = take(0);
        prefs.setDailyResetOn(false);
        db.dailyResetIfNeeded(prefs);
        assertEquals(Db.ST_WAITING, db.ticket(t.id).status);
        prefs.setDailyResetOn(true);
        db.dailyResetIfNeeded(prefs);
        assertEquals(Db.ST_WAITING, db.ticket(t.id).status);
        // A stored last-reset date in the past makes the reset due. It is expected to skip the
        // waiting ticket and set zone A's sequence back to 0.
        prefs.setLastResetDate("2000-01-01");
        db.dailyResetIfNeeded(prefs);
        assertEquals(Db.ST_SKIPPED, db.ticket(t.id).status);
        assertEquals(0, db.zones().get(0).currentSeq);
    }

    @Test public void purgeRemovesOnlyFinishedTicketsOlderThanTheCutoff() throws Exception {
        Calendar c = Calendar.getInstance();
        // The cutoff is KEEP_MONTHS months back, and the extra minute puts the two moved tickets
        // just past it.
        c.add(Calendar.MONTH, -Db.KEEP_MONTHS);
        c.add(Calendar.MINUTE, -1);
        Db.Ticket oldWaiting = take(0), oldSkipped = take(0), recentDone = take(0);
        set("takenAt", c.getTimeInMillis(), oldWaiting);
        set("takenAt", c.getTimeInMillis(), oldSkipped);
        db.markSkipped(oldSkipped.id);
        db.markDone(recentDone.id);
        // Only oldSkipped is both finished and past the cutoff, so one row goes and two remain;
        // oldWaiting is old but not finished.
        assertEquals(1, db.autoPurgeIfNeeded(prefs));
        assertEquals(2, db.ticketCount());
        set("status", Db.ST_DONE, oldWaiting);
        // Once oldWaiting is marked done it qualifies. The automatic purge, having already run
        // once through prefs, is expected to remove nothing, while purgeOlderThanMonths, which
        // takes no prefs, removes it.
        assertEquals(0, db.autoPurgeIfNeeded(prefs));
        assertEquals(1, db.purgeOlderThanMonths(Db.KEEP_MONTHS));
    }
}
