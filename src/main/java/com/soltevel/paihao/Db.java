/*
 * Keeps a local SQLite store for queue numbers: zones, each with its own counter, and tickets that
 * move from waiting to called and then to done or skipped, plus today's statistics. Db is one
 * shared instance obtained through get. takeTicket bumps a zone counter and inserts a waiting
 * ticket; nextWaiting, markCalled, markDone and markSkipped then move tickets through statuses
 * ordered by takenAt. Every ticket SELECT uses the same column order that fromCursor reads.
 * dailyResetIfNeeded and autoPurgeIfNeeded each run their work at most once per date string, which
 * they record in Prefs.
 */
package com.soltevel.paihao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 本地SQLite：分区、票号流水、明细与统计。
 */
public class Db extends SQLiteOpenHelper {

    /**
     * Values stored in tickets.status; several queries below use the literals 0–3 directly, so
     * these numbers must stay in step with that SQL.
     */
    public static final int ST_WAITING = 0;
    public static final int ST_CALLED = 1;   // 已叫号(办理中)
    public static final int ST_DONE = 2;     // 已完成
    public static final int ST_SKIPPED = 3;  // 已过号

    /**
     * Single shared helper; get is synchronized, so concurrent first calls still create only one
     * instance.
     */
    private static Db inst;

    public static synchronized Db get(Context c) {
        // Uses the application context so the helper holds no reference to a short-lived
        // component.
        if (inst == null) inst = new Db(c.getApplicationContext());
        return inst;
    }

    private Db(Context c) {
        // Schema version 1; onUpgrade does nothing, so raising the version would run no migration.
        super(c, "paihao.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // currentSeq holds the last number issued in the zone, which takeTicket reads and
        // increments.
        db.execSQL("CREATE TABLE zones(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "prefix TEXT NOT NULL, name TEXT NOT NULL, currentSeq INTEGER DEFAULT 0)");
        // The prefix and formatted number are copied into each ticket when it is taken. Time
        // columns hold epoch millis, and 0 means not set, because toValues writes 0 for unset
        // fields.
        db.execSQL("CREATE TABLE tickets(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "zoneId INTEGER, prefix TEXT, seq INTEGER, no TEXT, "
                + "status INTEGER DEFAULT 0, takenAt INTEGER, calledAt INTEGER, doneAt INTEGER, "
                + "windowNo INTEGER DEFAULT 1)");
        // Seeds three zones, only when the database file is first created.
        insertZone(db, "A", "A区-小桌");
        insertZone(db, "B", "B区-大桌");
        insertZone(db, "C", "C区-包间");
    }

    private void insertZone(SQLiteDatabase db, String prefix, String name) {
        ContentValues v = new ContentValues();
        v.put("prefix", prefix);
        v.put("name", name);
        v.put("currentSeq", 0);
        db.insert("zones", null, v);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // onOpen runs on every open, so databases created before this index existed also get it;
        // IF NOT EXISTS makes repeats harmless, and any failure is ignored.
        try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_tickets_taken ON tickets(takenAt)"); } catch (Exception ignore) {}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int o, int n) { }

    // ---------- 分区 ----------
    public static class Zone {
        public long id;
        public String prefix;
        public String name;
        public int currentSeq;
    }

    public List<Zone> zones() {
        List<Zone> list = new ArrayList<>();
        // Ordered by _id, which is creation order.
        Cursor c = getReadableDatabase().rawQuery("SELECT _id, prefix, name, currentSeq FROM zones ORDER BY _id", null);
        while (c.moveToNext()) {
            Zone z = new Zone();
            z.id = c.getLong(0); z.prefix = c.getString(1); z.name = c.getString(2); z.currentSeq = c.getInt(3);
            list.add(z);
        }
        c.close();
        return list;
    }

    public long addZone(String prefix, String name) {
        ContentValues v = new ContentValues();
        // The prefix is uppercased, for example "b" becomes "B"; the name is stored as given.
        v.put("prefix", prefix.toUpperCase(Locale.CHINA));
        v.put("name", name);
        v.put("currentSeq", 0);
        return getWritableDatabase().insert("zones", null, v);
    }

    public void deleteZone(long id) {
        // Removes only the zone row; tickets keep their zoneId and copied prefix.
        getWritableDatabase().delete("zones", "_id=?", new String[]{String.valueOf(id)});
    }

    /** 取号：分配下一个序号并入库 */
    public Ticket takeTicket(long zoneId) {
        // Returns null when the zone does not exist. Example: currentSeq 7 gives seq 8, the zone
        // is updated to 8, and the number is "A008"; %03d only pads, so seq 1234 gives "A1234".
        // calledAt and doneAt stay 0 until the ticket is called or finished.
        SQLiteDatabase db = getWritableDatabase();
        Zone z = zone(zoneId);
        if (z == null) return null;
        int seq = z.currentSeq + 1;
        ContentValues zv = new ContentValues();
        zv.put("currentSeq", seq);
        db.update("zones", zv, "_id=?", new String[]{String.valueOf(zoneId)});

        Ticket t = new Ticket();
        t.zoneId = zoneId; t.prefix = z.prefix; t.seq = seq;
        t.no = z.prefix + String.format(Locale.CHINA, "%03d", seq);
        t.status = ST_WAITING; t.takenAt = System.currentTimeMillis();
        t.windowNo = 1;
        // The id is the insert row id, which SQLiteDatabase.insert sets to -1 on failure.
        t.id = db.insert("tickets", null, toValues(t));
        return t;
    }

    private ContentValues toValues(Ticket t) {
        ContentValues v = new ContentValues();
        v.put("zoneId", t.zoneId); v.put("prefix", t.prefix); v.put("seq", t.seq);
        v.put("no", t.no); v.put("status", t.status); v.put("takenAt", t.takenAt);
        v.put("calledAt", t.calledAt); v.put("doneAt", t.doneAt); v.put("windowNo", t.windowNo);
        return v;
    }

    /**
     * Returns null when no zone has this id.
     */
    public Zone zone(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, prefix, name, currentSeq FROM zones WHERE _id=?", new String[]{String.valueOf(id)});
        Zone z = null;
        if (c.moveToFirst()) {
            z = new Zone();
            z.id = c.getLong(0); z.prefix = c.getString(1); z.name = c.getString(2); z.currentSeq = c.getInt(3);
        }
        c.close();
        return z;
    }

    // ---------- 票号 ----------
    public static class Ticket {
        public long id;
        public long zoneId;
        public String prefix;
        public int seq;
        public String no;
        public int status;
        public int windowNo;
        public long takenAt;
        public long calledAt;
        public long doneAt;

        /**
         * Any status other than 0, 1 or 2 falls through to the skipped label.
         */
        public String statusText() {
            switch (status) {
                case ST_WAITING: return "等待中";
                case ST_CALLED: return "办理中";
                case ST_DONE: return "已完成";
                default: return "已过号";
            }
        }
    }

    /** @param zoneId <=0 表示全部分区 */
    public Ticket nextWaiting(long zoneId) {
        // A zoneId of 0 or below drops the zone filter. The oldest takenAt comes first, so service
        // runs first come, first served across zones. The result is null when nothing is waiting.
        String sql = "SELECT _id, zoneId, prefix, seq, no, status, windowNo, takenAt, calledAt, doneAt "
                + "FROM tickets WHERE status=0" + (zoneId > 0 ? " AND zoneId=" + zoneId : "")
                + " ORDER BY takenAt ASC LIMIT 1";
        return one(sql);
    }

    public List<Ticket> waitingTickets() {
        List<Ticket> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, zoneId, prefix, seq, no, status, windowNo, takenAt, calledAt, doneAt "
                        + "FROM tickets WHERE status=0 ORDER BY takenAt ASC", null);
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    public Ticket ticket(long id) {
        return one("SELECT _id, zoneId, prefix, seq, no, status, windowNo, takenAt, calledAt, doneAt FROM tickets WHERE _id=" + id);
    }

    /** 当前正在办理的票 */
    public Ticket currentCalled() {
        // If several tickets have status 1, the most recently called one is returned; markCalled
        // normally leaves only one.
        return one("SELECT _id, zoneId, prefix, seq, no, status, windowNo, takenAt, calledAt, doneAt "
                + "FROM tickets WHERE status=1 ORDER BY calledAt DESC LIMIT 1");
    }

    /** 最近一次结束（完成或过号）的票 */
    public Ticket lastFinished() {
        // Sorts by doneAt when it is set, otherwise by calledAt. markSkipped never sets doneAt, so
        // skipped tickets rank by calledAt, and a ticket skipped without being called ranks by 0.
        return one("SELECT _id, zoneId, prefix, seq, no, status, windowNo, takenAt, calledAt, doneAt "
                + "FROM tickets WHERE status IN (2,3) ORDER BY CASE WHEN doneAt>0 THEN doneAt ELSE calledAt END DESC LIMIT 1");
    }

    /**
     * Returns the first row or null, and always closes the cursor.
     */
    private Ticket one(String sql) {
        SQLiteDatabase db = getReadableDatabase();
        Ticket t = null;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) t = fromCursor(c);
        c.close();
        return t;
    }

    /**
     * Reads columns by position in the shared SELECT order _id…doneAt; reordering any SELECT list
     * would scramble these fields.
     */
    private Ticket fromCursor(Cursor c) {
        Ticket t = new Ticket();
        t.id = c.getLong(0); t.zoneId = c.getLong(1); t.prefix = c.getString(2); t.seq = c.getInt(3);
        t.no = c.getString(4); t.status = c.getInt(5); t.windowNo = c.getInt(6);
        t.takenAt = c.getLong(7); t.calledAt = c.getLong(8); t.doneAt = c.getLong(9);
        return t;
    }

    /** 叫号：同时只允许一个"办理中"，其余的都标记已过号 */
    public void markCalled(long ticketId, int windowNo) {
        // First sets any other called ticket to skipped, then marks this one. Leaving out the
        // _id<> clause does no harm to recalling the current ticket, and the step keeps at most
        // one status 1 row.
        SQLiteDatabase db = getWritableDatabase();
        // 把旧的"办理中"标记为过号，保持单票语义
        db.execSQL("UPDATE tickets SET status=" + ST_SKIPPED + " WHERE status=" + ST_CALLED + " AND _id<>" + ticketId);
        ContentValues v = new ContentValues();
        v.put("status", ST_CALLED);
        v.put("calledAt", System.currentTimeMillis());
        v.put("windowNo", windowNo);
        getWritableDatabase().update("tickets", v, "_id=?", new String[]{String.valueOf(ticketId)});
    }

    public void markDone(long ticketId) {
        ContentValues v = new ContentValues();
        v.put("status", ST_DONE);
        // doneAt feeds the average wait in todayStats.
        v.put("doneAt", System.currentTimeMillis());
        getWritableDatabase().update("tickets", v, "_id=?", new String[]{String.valueOf(ticketId)});
    }

    public void markSkipped(long ticketId) {
        ContentValues v = new ContentValues();
        // Changes only the status; calledAt and doneAt keep their values.
        v.put("status", ST_SKIPPED);
        getWritableDatabase().update("tickets", v, "_id=?", new String[]{String.valueOf(ticketId)});
    }

    /** 某张票前面还有多少等待中（按全局/本区取前序取号时间比较） */
    public int waitingAhead(Ticket t, boolean sameZone) {
        // Counts waiting tickets taken strictly earlier. Example: waiting tickets taken at 100,
        // 200 and 300, with t taken at 300, gives 2; a ticket with an equal takenAt is not
        // counted. sameZone applies only when t.zoneId > 0.
        String sql = "SELECT COUNT(*) FROM tickets WHERE status=0 AND takenAt<" + t.takenAt
                + (sameZone && t.zoneId > 0 ? " AND zoneId=" + t.zoneId : "");
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    public int waitingCount(long zoneId) {
        // Follows the same rule: zoneId of 0 or below counts all zones.
        String sql = "SELECT COUNT(*) FROM tickets WHERE status=0" + (zoneId > 0 ? " AND zoneId=" + zoneId : "");
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    // ---------- 统计 ----------
    public static class Stats {
        /**
         * taken includes called (status 1) tickets, so it can exceed done + waiting + skipped.
         */
        public int taken, done, waiting, skipped;
        public long avgWaitMin;
    }

    /** 今天(0点起)的统计 */
    public Stats todayStats() {
        long start = dayStart();
        Stats s = new Stats();
        // The average covers only done tickets, in minutes from taking to completion. Example:
        // waits of 4 and 7 minutes give 5.5, which rounds to 6. With no matching rows the SUMs and
        // AVG are NULL, and the cursor getters read them as 0.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*), "
                        + "SUM(CASE WHEN status=2 THEN 1 ELSE 0 END), "
                        + "SUM(CASE WHEN status=0 THEN 1 ELSE 0 END), "
                        + "SUM(CASE WHEN status=3 THEN 1 ELSE 0 END), "
                        + "AVG(CASE WHEN status=2 THEN (doneAt-takenAt)/60000.0 END) "
                        + "FROM tickets WHERE takenAt>=?", new String[]{String.valueOf(start)});
        if (c.moveToFirst()) {
            s.taken = c.getInt(0);
            s.done = (int) c.getLong(1);
            s.waiting = (int) c.getLong(2);
            s.skipped = (int) c.getLong(3);
            s.avgWaitMin = Math.round(c.getDouble(4));
        }
        c.close();
        return s;
    }

    public static long dayStart() {
        // Formats today with a literal 00:00:00 time and parses it back, which gives local
        // midnight in millis. A parse failure returns 0, so every ticket would count as today.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.CHINA);
        try {
            return f.parse(f.format(new Date())).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 今天全部票（明细） */
    public List<Ticket> todayTickets() {
        List<Ticket> list = new ArrayList<>();
        // Newest first, unlike the waiting lists.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, zoneId, prefix, seq, no, status, windowNo, takenAt, calledAt, doneAt "
                        + "FROM tickets WHERE takenAt>=? ORDER BY takenAt DESC",
                new String[]{String.valueOf(dayStart())});
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    /** 跨天检测：若日期变了，按开关决定是否清零 */
    public void dailyResetIfNeeded(Prefs p) {
        // Runs once per date string. The date is recorded even when resetting is switched off.
        // After a reset, waiting and called tickets become skipped, and each zone's next ticket is
        // number 001.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        if (today.equals(p.lastResetDate())) return;
        if (p.dailyResetOn()) {
            // 未处理完的票标记为过号；历史保留在库
            getWritableDatabase().execSQL("UPDATE tickets SET status=" + ST_SKIPPED + " WHERE status IN (0,1)");
            getWritableDatabase().execSQL("UPDATE zones SET currentSeq=0");
        }
        p.setLastResetDate(today);
    }

    /** 清理：删除指定月数以前的历史工单并回收空间（只删已结束的，保留未结束工单），返回删除条数 */
    public int purgeOlderThanMonths(int months) {
        Calendar c = Calendar.getInstance();
        // Subtracts whole calendar months from the current time, for example three months when
        // called with KEEP_MONTHS.
        c.add(Calendar.MONTH, -months);
        long cutoff = c.getTimeInMillis();
        SQLiteDatabase db = getWritableDatabase();
        int n = 0;
        try {
            // Deletes only done or skipped tickets, so unfinished ones survive any age. VACUUM
            // runs only when rows were removed. Exceptions are swallowed: the result is 0 if
            // delete threw, or the deleted count if only VACUUM failed.
            n = db.delete("tickets", "takenAt<? AND status IN (2,3)",
                    new String[]{String.valueOf(cutoff)});
            if (n > 0) db.execSQL("VACUUM");
        } catch (Exception ignore) { }
        return n;
    }

    /** 自动清理：每天执行一次，保留最近3个月 */
    public int autoPurgeIfNeeded(Prefs p) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // The date is recorded even when nothing was deleted, so the purge runs at most once a
        // day.
        if (today.equals(p.lastPurgeDate())) return 0;
        int n = purgeOlderThanMonths(KEEP_MONTHS);
        p.setLastPurgeDate(today);
        return n;
    }

    /** 历史工单总条数 */
    public int ticketCount() {
        // Counts every row, whatever its status.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tickets", null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * The retention period used by autoPurgeIfNeeded.
     */
    public static final int KEEP_MONTHS = 3;
}
