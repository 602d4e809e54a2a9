/*
 * Shows one of three ticket lists, chosen by the "filter" intent extra: all of today's tickets,
 * the waiting tickets, or today's completed ones. Each view is headed by today's counts and the
 * average wait. refresh() reloads data and the stats on every onResume and after each long-press
 * action. The adapter and both click handlers read that same list by position. In the waiting
 * view, a tap calls a ticket through the Speaker and closes the screen. A long press in any view
 * marks a ticket done or skipped, or deletes it.
 */
package com.soltevel.paihao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 取号记录 / 等待列表 / 已完成。 */
public class RecordsActivity extends AppCompatActivity {

    private Db db;
    private Prefs prefs;
    private Speaker speaker;
    private ListView list;
    private TextView tvTaken, tvDone, tvAvg, tvTitle;
    /**
     * Any value other than "waiting" or "done", including a missing extra, behaves as "all".
     */
    private String filter = "all"; // all / waiting / done

    private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private final SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Replaced as a whole by refresh(). It stays null until the first onResume, so the adapter and
     * the handlers index into whatever list was loaded last.
     */
    private List<Db.Ticket> data;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_records);
        db = Db.get(this);
        prefs = new Prefs(this);
        speaker = new Speaker(this);
        // Voice settings are read once here, so preference changes made later take effect only in
        // a new instance of this activity.
        speaker.setVoice(prefs.voiceId(), prefs.voiceRate());

        list = findViewById(R.id.list);
        tvTaken = findViewById(R.id.tvTaken);
        tvDone = findViewById(R.id.tvDone);
        tvAvg = findViewById(R.id.tvAvg);
        tvTitle = findViewById(R.id.tvTitle);

        list.setAdapter(adapter);

        filter = getIntent().getStringExtra("filter");
        if (filter == null) filter = "all";
        if ("waiting".equals(filter)) tvTitle.setText("等待中（点号码直接叫号）");
        else if ("done".equals(filter)) tvTitle.setText("已完成记录");
        else tvTitle.setText("取号记录");

        // 等待页：点某行 → 叫号
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Taps do nothing outside the waiting view.
                if (!"waiting".equals(filter) || data == null) return;
                final Db.Ticket tk = data.get(pos);
                new AlertDialog.Builder(RecordsActivity.this)
                        .setTitle("叫号")
                        .setMessage("现在叫 " + tk.no + " 到 " + prefs.currentWindow() + " 号桌？")
                        .setPositiveButton("叫号", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Records the call with the current window, then repeats the
                                // announcement. The gap is converted to milliseconds, so a
                                // preference of 5 seconds gives 5000L.
                                db.markCalled(tk.id, prefs.currentWindow());
                                speaker.announceRepeat(tk.no, prefs.currentWindow(), prefs.repeatCount(), prefs.repeatGapSec() * 1000L);
                                Toast.makeText(RecordsActivity.this, "请" + tk.no + "号顾客，到" + prefs.currentWindow() + "号桌用餐", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        // 长按：标记完成 / 过号 / 删除
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                final Db.Ticket tk = data.get(pos);
                new AlertDialog.Builder(RecordsActivity.this)
                        .setTitle(tk.no + "（取于 " + full.format(new Date(tk.takenAt)) + "）")
                        .setItems(new String[]{"标记完成", "标记过号", "删除记录"}, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Item 0 marks the ticket done and item 1 marks it skipped. Any
                                // other index deletes its row from the tickets table by _id.
                                if (w == 0) db.markDone(tk.id);
                                else if (w == 1) db.markSkipped(tk.id);
                                else db.getWritableDatabase().delete("tickets", "_id=?", new String[]{String.valueOf(tk.id)});
                                refresh();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        // Reports an empty list while data is still null, before the first refresh.
        @Override public int getCount() { return data == null ? 0 : data.size(); }
        @Override public Object getItem(int i) { return data.get(i); }
        @Override public long getItemId(int i) { return data.get(i).id; }
        @Override
        public View getView(int pos, View conv, ViewGroup parent) {
            // Inflates a row only when the ListView offers no recycled view, and reuses the
            // recycled one otherwise.
            if (conv == null) conv = getLayoutInflater().inflate(R.layout.item_ticket, parent, false);
            Db.Ticket tk = data.get(pos);
            TextView tvNo = conv.findViewById(R.id.tvNo);
            TextView tvZone = conv.findViewById(R.id.tvZone);
            TextView tvTime = conv.findViewById(R.id.tvTime);
            TextView tvStatus = conv.findViewById(R.id.tvStatus);
            tvNo.setText(tk.no);
            // Looks up the zone once per row shown. An unknown zone id leaves the zone text empty.
            Db.Zone z = db.zone(tk.zoneId);
            tvZone.setText(z == null ? "" : z.name);
            tvTime.setText(hm.format(new Date(tk.takenAt)));
            tvStatus.setText(tk.statusText());
            int c;
            // ST_DONE is the one the done view filters on. Any other status, waiting included,
            // gets the default colour.
            switch (tk.status) {
                case Db.ST_CALLED: c = Color.parseColor("#FF6A00"); break;
                case Db.ST_DONE: c = Color.parseColor("#0F6E56"); break;
                case Db.ST_SKIPPED: c = Color.parseColor("#A32D2D"); break;
                default: c = Color.parseColor("#B0720B"); break;
            }
            tvStatus.setTextColor(c);
            return conv;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads here, so the list and the stats are current whenever the screen returns to the
        // foreground.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine created in onCreate.
        if (speaker != null) speaker.shutdown();
        super.onDestroy();
    }

    private void refresh() {
        if ("waiting".equals(filter)) {
            data = db.waitingTickets();
        } else if ("done".equals(filter)) {
            // The done view filters today's tickets by ST_DONE, so it never shows earlier days.
            List<Db.Ticket> all = db.todayTickets();
            List<Db.Ticket> done = new ArrayList<Db.Ticket>();
            for (Db.Ticket tk : all) if (tk.status == Db.ST_DONE) done.add(tk);
            data = done;
        } else {
            data = db.todayTickets();
        }
        // The stats always cover today, whatever the filter is.
        Db.Stats st = db.todayStats();
        tvTaken.setText(String.valueOf(st.taken));
        tvDone.setText(String.valueOf(st.done));
        // With no completed tickets, the average shows as "--" rather than a number.
        tvAvg.setText(st.done > 0 ? String.valueOf(st.avgWaitMin) : "--");
        // Tells the ListView to redraw from the newly assigned data.
        adapter.notifyDataSetChanged();
    }
}
