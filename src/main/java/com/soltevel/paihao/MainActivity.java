/*
 * Drives the shop owner's queue console: each button press or list tap reads or updates tickets
 * through Db, then refresh() redraws the shop name, today's counts, the current and previous
 * number, the zone chips, the waiting list and the call button label. selectedZoneId is shared
 * state that decides which zone gets new tickets and which zone is called. It is set on first
 * resume, by chip taps, or lazily by take() and callNext(). Calls end in announce(), which speaks
 * through Speaker when voice is on and always shows a Toast. New tickets go to the Printer when it
 * reports ready, otherwise to an on-screen ticket dialog.
 */
package com.soltevel.paihao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 老板工作台：当前叫号 / 排队区域 / 操作按钮 */
public class MainActivity extends AppCompatActivity {

    private Db db;
    private Prefs prefs;
    private Printer printer;
    private Speaker speaker;

    private TextView tvShop, tvCurrentNo, tvCurrentInfo, tvStatTaken, tvStatWaiting, tvStatDone;
    private LinearLayout zoneRow;
    /**
     * take() and callNext() treat any value of 0 or less as no selection and then fall back to the
     * first zone Db returns.
     */
    private long selectedZoneId = -1L; // -1=未初始化，再默认到第一区
    /**
     * The default zone is picked only on the first onResume, so a zone the user chose is kept
     * after coming back from Settings or Records.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = Db.get(this);
        prefs = new Prefs(this);
        printer = new Printer(this);
        speaker = new Speaker(this);

        tvShop = findViewById(R.id.tvShop);
        tvCurrentNo = findViewById(R.id.tvCurrentNo);
        tvCurrentInfo = findViewById(R.id.tvCurrentInfo);
        tvStatTaken = findViewById(R.id.tvStatTaken);
        tvStatWaiting = findViewById(R.id.tvStatWaiting);
        tvStatDone = findViewById(R.id.tvStatDone);
        zoneRow = findViewById(R.id.zoneRow);

        findViewById(R.id.btnTake).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { take(); } });
        findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { callNext(); } });
        findViewById(R.id.btnReplay).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { replay(); } });
        findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { skipCurrent(); } });
        findViewById(R.id.btnRecords).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, RecordsActivity.class)); } });
        findViewById(R.id.statTaken).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openRecords("all"); } });
        findViewById(R.id.statWaiting).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openRecords("waiting"); } });
        findViewById(R.id.statDone).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openRecords("done"); } });
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); } });

        // 发现并连接打印机（无打印机也可，自动走电子票）
        printer.bind(new Printer.Callback() {
            public void onResult(boolean bound, String msg) {
                // Failing to bind does not block anything; take() checks printer.ready() each time
                // and shows the dialog ticket instead.
                if (!bound) toast("未连接打印机，将显示电子票");
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs before refresh() so the screen is drawn after any reset this call performs.
        db.dailyResetIfNeeded(prefs);
        // 后台自动清理旧记录
        new Thread(new Runnable() { public void run() { try { db.autoPurgeIfNeeded(prefs); } catch (Exception ignored) {} } }).start();
        // Voice settings are applied again on every resume, so changes made in SettingsActivity
        // take effect without restarting.
        speaker.setVoice(prefs.voiceId(), prefs.voiceRate());
        // 默认选中第一个区域
        if (firstResume) {
            java.util.List<Db.Zone> zs = db.zones();
            // With no zones the id stays -1, and take() looks the zones up again when a ticket is
            // taken.
            if (!zs.isEmpty()) selectedZoneId = zs.get(0).id;
        }
        firstResume = false;
        refresh();
    }

    @Override protected void onDestroy() { speaker.shutdown(); super.onDestroy(); }

    private void refresh() {
        tvShop.setText(prefs.shopName());
        Db.Stats st = db.todayStats();
        tvStatTaken.setText(String.valueOf(st.taken));
        tvStatWaiting.setText(String.valueOf(st.waiting));
        tvStatDone.setText(String.valueOf(st.done));

        Db.Ticket cur = db.currentCalled();
        if (cur != null) {
            tvCurrentNo.setText(cur.no);
            Db.Zone z = db.zone(cur.zoneId);
            // Example: a ticket at window 3 in a zone named X shows "3 号桌用餐中 · X"; if Db has no
            // such zone, the suffix is dropped.
            tvCurrentInfo.setText(cur.windowNo + " 号桌用餐中" + (z == null ? "" : " · " + z.name));
        } else {
            tvCurrentNo.setText("--");
            tvCurrentInfo.setText("还没有叫号");
        }

        // 上一位
        TextView tvPrev = findViewById(R.id.tvPrevNo);
        Db.Ticket prev = db.lastFinished();
        if (prev != null) tvPrev.setText("上一位：" + prev.no + "（" + prev.statusText() + "）");
        else tvPrev.setText("");

        buildZoneChips();
        buildWaitList();

        // 叫号按钮文案随模式/区域变化
        Button call = findViewById(R.id.btnCall);
        boolean zoned = "zoned".equals(prefs.callMode());
        // A zone id of 0 or less, or an id Db no longer resolves, gives the generic label.
        Db.Zone sel = (zoned && selectedZoneId > 0) ? db.zone(selectedZoneId) : null;
        // Example: zoned mode with a zone prefix A reads "叫 A区"; unified mode always reads "叫  号".
        call.setText(zoned ? "叫 " + (sel == null ? "号" : sel.prefix + "区") : "叫  号");
    }

    /** 等待列表：点号码直接叫号；选中的区域置顶、标注“下一个能叫的” */
    private void buildWaitList() {
        final LinearLayout box = findViewById(R.id.waitList);
        box.removeAllViews();
        java.util.List<Db.Ticket> waits = db.waitingTickets();

        if (waits.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("暂无等待的号码");
            empty.setTextSize(13);
            empty.setTextColor(Color.parseColor("#999999"));
            empty.setPadding(0, 6, 0, 6);
            box.addView(empty);
            ((TextView) findViewById(R.id.tvWaitTitle)).setText("等待中（点号码直接叫号）");
            return;
        }

        // 当前选中区域的票置顶
        java.util.List<Db.Ticket> list = new java.util.ArrayList<Db.Ticket>();
        boolean zonedMode = "zoned".equals(prefs.callMode());
        if (zonedMode) {
            // Two passes keep Db's order within each group, with the selected zone's tickets first
            // and all others after.
            for (Db.Ticket t : waits) if (t.zoneId == selectedZoneId) list.add(t);
            for (Db.Ticket t : waits) if (t.zoneId != selectedZoneId) list.add(t);
        } else {
            list.addAll(waits);
        }

        // This is null in unified mode, or when the id resolves to no zone, and then the title
        // shows only the total.
        Db.Zone selZone = zonedMode ? db.zone(selectedZoneId) : null;
        ((TextView) findViewById(R.id.tvWaitTitle)).setText("等待中 " + waits.size() + " 个"
            + (selZone == null ? "" : "（" + selZone.name + " " + db.waitingCount(selectedZoneId) + " 个排前）") + " · 点号码直接叫号");

        boolean markedNext = false;
        for (final Db.Ticket t : list) {
            Db.Zone z = db.zone(t.zoneId);
            boolean isSel = zonedMode && t.zoneId == selectedZoneId;
            String tag = "";
            // Only the first ticket of the selected zone is tagged, since it heads that zone's
            // group; in unified mode isSel is always false, so no row is tagged.
            if (isSel && !markedNext) { tag = "   ← 下一个"; markedNext = true; }

            TextView row = new TextView(this);
            row.setText(t.no + "    " + (z == null ? "" : z.name) + "    "
                + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(t.takenAt)) + tag);
            row.setTextSize(14);
            row.setTextColor(Color.parseColor(isSel ? "#222222" : "#888888"));
            row.setPadding(0, 8, 0, 8);
            // Tapping a row calls that exact ticket, bypassing the check in callNext() that
            // re-announces the ticket already being called.
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { callTicket(t); }
            });
            box.addView(row);
        }
    }

    /** 弹出列表选择要叫的号码 */
    private void pickToCall(final java.util.List<Db.Ticket> list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Db.Ticket t = list.get(i);
            Db.Zone zz = db.zone(t.zoneId);
            items[i] = t.no + "    " + (zz == null ? "" : zz.name) + "    "
                + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(t.takenAt));
        }
        new AlertDialog.Builder(this).setTitle("选择要叫的号码").setItems(items, new DialogInterface.OnClickListener() {
            // The tapped index maps back to the same ticket because items was filled in list
            // order.
            public void onClick(DialogInterface d, int which) { callTicket(list.get(which)); }
        }).setNegativeButton("取消", null).show();
    }

    private void openRecords(String filter) {
        Intent i = new Intent(this, RecordsActivity.class);
        // The stat tiles pass "all", "waiting" or "done" as this extra; the Records button opens
        // the screen with no extra.
        i.putExtra("filter", filter);
        startActivity(i);
    }

    /** 叫指定这一号 */
    private void callTicket(Db.Ticket t) {
        // The ticket is marked before refresh() so the redraw shows it as current, and it is
        // announced with the current window setting.
        db.markCalled(t.id, prefs.currentWindow());
        refresh();
        announce(t.no, prefs.currentWindow());
    }

    /** 就餐区按钮行：点选中区域，显示各区等待数 */
    private void buildZoneChips() {
        zoneRow.removeAllViews();
        if (!"zoned".equals(prefs.callMode())) return; // 统一模式不用显示
        java.util.List<Db.Zone> zones = db.zones();
        // 14dp converted to pixels; at density 2.0 this is 28px, giving 14px vertical padding and
        // a 14px right margin.
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        for (final Db.Zone z : zones) {
            TextView chip = new TextView(this);
            int n = db.waitingCount(z.id);
            chip.setText(z.name + "(" + n + ")");
            chip.setPadding(pad, pad / 2, pad, pad / 2);
            chip.setTextSize(14);
            chip.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = pad / 2;
            chip.setLayoutParams(lp);
            if (z.id == selectedZoneId) {
                chip.setBackgroundResource(R.drawable.bg_btn_orange);
                chip.setTextColor(Color.WHITE);
            } else {
                chip.setBackgroundResource(R.drawable.bg_btn_ghost);
                chip.setTextColor(Color.parseColor("#333333"));
            }
            chip.setOnClickListener(new View.OnClickListener() {
                // Selecting a zone only changes local state; refresh() rebuilds the chips, the
                // wait list and the call label around it.
                public void onClick(View v) { selectedZoneId = z.id; refresh(); }
            });
            zoneRow.addView(chip);
        }
    }

    /** 取号 */
    private void take() {
        // This check runs in unified mode too, because every ticket is still taken into a zone.
        if (selectedZoneId <= 0) {
            java.util.List<Db.Zone> zs = db.zones();
            if (zs.isEmpty()) { toast("请先到设置里添加排队区域"); return; }
            selectedZoneId = zs.get(0).id;
        }
        Db.Ticket t = db.takeTicket(selectedZoneId);
        // A null ticket from Db stops here, before anything is printed or shown.
        if (t == null) { toast("取号失败"); return; }

        // This is computed right after taking the ticket, and the same number goes to the printer
        // or the on-screen ticket. In zoned mode only this zone's tickets count.
        int ahead = db.waitingAhead(t, "zoned".equals(prefs.callMode()));
        Db.Zone z = db.zone(t.zoneId);
        String zoneName = z == null ? "" : z.name;
        refresh();
        toast("取号成功：" + t.no);

        if (printer.ready()) {
            Db.Ticket cur = db.currentCalled();
            // The number being called now is printed as well, or an empty string when none is
            // called; the last argument is passed as null.
            printer.printTicket(prefs.shopName(), t.no, zoneName, ahead, cur == null ? "" : cur.no, Printer.now(), prefs.qrUrl(), null);
        } else {
            final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("电子取号票")
                .setMessage("—— " + prefs.shopName() + " ——\n\n      " + t.no + "\n\n"
                    + (ahead > 0 ? "您前面还有 " + ahead + " 桌\n" : "您是当前第一桌\n")
                    + "区域: " + zoneName + "\n"
                    + "时间: " + Printer.now())
                .setPositiveButton("知道了", null)
                .create();
            dlg.show();
            // The dialog closes itself after 4000 ms if it is still showing, and any exception
            // from dismiss is swallowed.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() { try { if (dlg.isShowing()) dlg.dismiss(); } catch (Exception ignored) {} }
            }, 4000);
        }
    }

    /** 叫号 */
    private void callNext() {
        if ("zoned".equals(prefs.callMode())) {
            if (selectedZoneId <= 0) {
                java.util.List<Db.Zone> zs = db.zones();
                if (zs.isEmpty()) { toast("请先到设置里添加排队区域"); return; }
                selectedZoneId = zs.get(0).id;
                // Redraws so the chip for the zone just chosen is highlighted before the call goes
                // ahead.
                refresh();
            }
            Db.Zone z = db.zone(selectedZoneId);
            String name = z == null ? "当前区域" : z.name;
            // 若当前已在叫本区，等于“重新呼叫”当前这一桌
            Db.Ticket cur = db.currentCalled();
            // Only a current ticket from this same zone is re-announced; if the current ticket
            // belongs to another zone, this zone's next ticket is called.
            if (cur != null && cur.zoneId == selectedZoneId) { refresh(); announce(cur.no, cur.windowNo); return; }
            Db.Ticket next = db.nextWaiting(selectedZoneId);
            if (next == null) { toast(name + " 暂无号码"); return; }
            callTicket(next);
        } else {
            Db.Ticket cur = db.currentCalled();
            // In unified mode any current ticket is announced again at its own window instead of a
            // new one being called, so skipCurrent() must finish it first.
            if (cur != null) { refresh(); announce(cur.no, cur.windowNo); return; }
            // Unified mode asks Db for zone 0 rather than the selected zone.
            Db.Ticket next = db.nextWaiting(0);
            if (next == null) { toast("暂无等待号码"); return; }
            callTicket(next);
        }
    }

    /** 重播：列出今日所有号码供重叫 */
    private void replay() {
        // Replays speech only: no ticket state changes, and each ticket's stored window is used.
        final java.util.List<Db.Ticket> list = db.todayTickets();
        if (list.isEmpty()) { toast("今天还没有取号记录"); return; }
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Db.Ticket t = list.get(i);
            items[i] = t.no + "  （" + t.statusText() + "）";
        }
        new AlertDialog.Builder(this).setTitle("选择要重播的号码").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                Db.Ticket t = list.get(which);
                announce(t.no, t.windowNo);
            }
        }).setNegativeButton("取消", null).show();
    }

    /** 语音报号 + Toast */
    private void announce(String no, int window) {
        // Example: number A012 at window 2 gives "请A012号顾客，到2号桌用餐".
        String text = "请" + no + "号顾客，到" + window + "号桌用餐";
        // The gap is turned from seconds into milliseconds as a long, so a 3 second gap becomes
        // 3000.
        if (prefs.voiceOn()) speaker.announceRepeat(no, window, prefs.repeatCount(), prefs.repeatGapSec() * 1000L);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void skipCurrent() {
        Db.Ticket cur = db.currentCalled();
        if (cur == null) { toast("当前没有办理中的号码"); return; }
        // This happens before callNext(), which re-announces whatever Db still reports as current
        // instead of calling the next ticket.
        db.markDone(cur.id);
        refresh();
        toast(cur.no + " 已完成（可点叫号叫下一位）");
        callNext();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
