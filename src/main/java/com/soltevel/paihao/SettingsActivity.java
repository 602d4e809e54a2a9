/*
 * Settings screen for a queue-ticket program. onCreate loads stored preferences into the form
 * fields and spinners, wires the buttons and draws the zone list from the database. Zone changes
 * (add, reset, delete) go straight to Db and are redrawn by buildZoneList. The other form values
 * reach Prefs only when save or the voice test runs. Spinner positions map to stored values
 * through parallel string arrays, so each names array must match its ids or values array in length
 * and order.
 */
package com.soltevel.paihao;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Helpers are created once in onCreate; the speaker is shut down in onDestroy.
     */
    private Db db; private Prefs prefs; private Speaker speaker; private Printer printer;
    private LinearLayout zoneList;
    private EditText etShop, etPrefix, etZoneName, etWindow, etQr;
    private Switch swVoice, swReset;
    private RadioButton rbZoned, rbSeq;
    private Spinner spVoice, spRate, spRepeat, spGap;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        db = Db.get(this); prefs = new Prefs(this); speaker = new Speaker(this); printer = new Printer(this);
        zoneList = findViewById(R.id.zoneList);

        etShop = findViewById(R.id.etShop);
        rbZoned = findViewById(R.id.rbZoned);
        rbSeq = findViewById(R.id.rbSeq);
        etPrefix = findViewById(R.id.etPrefix);
        etZoneName = findViewById(R.id.etZoneName);
        etWindow = findViewById(R.id.etWindow);
        etQr = findViewById(R.id.etQr);
        swVoice = findViewById(R.id.swVoice);
        swReset = findViewById(R.id.swReset);
        spVoice = findViewById(R.id.spVoice);
        spRate = findViewById(R.id.spRate);
        spRepeat = findViewById(R.id.spRepeat);
        spGap = findViewById(R.id.spGap);

        // Spinners display the names arrays but stand for the entry at the same index in the ids
        // arrays. Each loop selects the first index whose id equals the stored value; if none
        // matches, the spinner stays at position 0.
        String[] voiceIds = getResources().getStringArray(R.array.voice_ids);
        String[] rateIds = getResources().getStringArray(R.array.rate_ids);
        spVoice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.voice_names)));
        spRate.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.rate_names)));
        for (int i = 0; i < voiceIds.length; i++) if (voiceIds[i].equals(prefs.voiceId())) { spVoice.setSelection(i); break; }
        for (int i = 0; i < rateIds.length; i++) if (rateIds[i].equals(prefs.voiceRate())) { spRate.setSelection(i); break; }

        // 重复播报下拉：读多少遍 + 间隔多少秒
        String[] repeatVals = getResources().getStringArray(R.array.repeat_values);
        spRepeat.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.repeat_names)));
        // Repeat and gap entries are stored as text, so they are parsed to int before being
        // compared with the stored numbers. A non-numeric entry would throw NumberFormatException
        // here.
        for (int i = 0; i < repeatVals.length; i++)
            if (Integer.parseInt(repeatVals[i]) == prefs.repeatCount()) { spRepeat.setSelection(i); break; }
        String[] gapVals = getResources().getStringArray(R.array.gap_values);
        spGap.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.gap_names)));
        for (int i = 0; i < gapVals.length; i++)
            if (Integer.parseInt(gapVals[i]) == prefs.repeatGapSec()) { spGap.setSelection(i); break; }

        etShop.setText(prefs.shopName());
        // Any call mode other than "seq", including an unset one, is shown as zoned.
        if ("seq".equals(prefs.callMode())) rbSeq.setChecked(true); else rbZoned.setChecked(true);
        swVoice.setChecked(prefs.voiceOn());
        swReset.setChecked(prefs.dailyResetOn());
        etWindow.setText(String.valueOf(prefs.currentWindow()));
        etQr.setText(prefs.qrUrl());

        findViewById(R.id.btnAddZone).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { addZone(); } });
        // The voice, rate, repeat and gap choices are written to prefs before the sample is
        // spoken, so they persist even if the user leaves without saving. The gap in seconds is
        // turned into milliseconds, for example 2 becomes 2000.
        findViewById(R.id.btnTestVoice).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String[] vIds = getResources().getStringArray(R.array.voice_ids);
            String[] rIds = getResources().getStringArray(R.array.rate_ids);
            prefs.setVoiceId(vIds[spVoice.getSelectedItemPosition()]);
            prefs.setVoiceRate(rIds[spRate.getSelectedItemPosition()]);
            prefs.setRepeatCount(Integer.parseInt(getResources().getStringArray(R.array.repeat_values)[spRepeat.getSelectedItemPosition()]));
            prefs.setRepeatGapSec(Integer.parseInt(getResources().getStringArray(R.array.gap_values)[spGap.getSelectedItemPosition()]));
            speaker.setVoice(prefs.voiceId(), prefs.voiceRate());
            speaker.announceRepeat("A003", 1, prefs.repeatCount(), prefs.repeatGapSec() * 1000L);
        }});
        // Printing needs a bound print service. When it is not ready, a tap only binds and asks
        // the user to tap again. When ready, a ticket with fixed sample values is printed and the
        // result message is toasted.
        findViewById(R.id.btnPrintTest).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (printer.ready()) {
                printer.printTicket(prefs.shopName(), "A001", "A区-小桌", 2, "A000", Printer.now(), prefs.qrUrl(),
                    new Printer.Callback() { public void onResult(boolean ok, String m) { toast(m); } });
            } else {
                printer.bind(new Printer.Callback() { public void onResult(boolean ok, String m) {
                    if (ok) toast("打印服务已连接，请再点一次测试打印");
                    else toast("未找到商米打印服务：" + m);
                }});
            }
        }});
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { clearAll(); } });
        findViewById(R.id.btnPurge).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { purgeOld(); } });
        // The ticket count is shown before the zone rows are built; both read from db.
        updateDbInfo();
        buildZoneList();
    }

    @Override protected void onDestroy() { speaker.shutdown(); super.onDestroy(); }

    /**
     * Clears and rebuilds every row on each call, which is why each zone change calls it again
     * afterwards.
     */
    private void buildZoneList() {
        zoneList.removeAllViews();
        List<Db.Zone> zones = db.zones();
        for (final Db.Zone z : zones) {
            TextView row = new TextView(this);
            // currentSeq is zero-padded to three digits, so 7 shows as "007".
            row.setText(z.prefix + " · " + z.name + "   （当前已到 " + String.format(Locale.CHINA, "%03d", z.currentSeq) + "）");
            row.setTextSize(14); row.setPadding(12, 12, 12, 12);
            row.setTextColor(0xFF333333);
            // After confirmation, a tap resets only this zone. Its currentSeq becomes 0, and its
            // tickets in status 0 or 1 move to status 3; other tickets are untouched.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this).setTitle("重置 " + z.name)
                    .setMessage("将该区号码清零，重新从 001 开始？")
                    .setPositiveButton("清零", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        ContentValues cv = new ContentValues();
                        cv.put("currentSeq", 0);
                        db.getWritableDatabase().update("zones", cv, "_id=?", new String[]{String.valueOf(z.id)});
                        db.getWritableDatabase().execSQL("UPDATE tickets SET status=3 WHERE status IN (0,1) AND zoneId=" + z.id);
                        buildZoneList(); toast(z.name + " 已清零");
                    } }).setNegativeButton("取消", null).show();
            } });
            // Returning true consumes the long press, so the tap's reset dialog does not open as
            // well.
            row.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this).setTitle("删除区域")
                    .setMessage("删除区域 " + z.name + "？（已取号码记录保留）")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        // The list is redrawn after deletion so the removed zone's row disappears.
                        db.deleteZone(z.id); buildZoneList();
                    } }).setNegativeButton("取消", null).show();
                return true;
            } });
            zoneList.addView(row);
        }
        // With no zones, a centred hint row replaces the empty list.
        if (zones.isEmpty()) {
            TextView t = new TextView(this); t.setText("还没有区域，请在下方添加");
            t.setTextSize(13); t.setTextColor(0xFF999999); t.setGravity(Gravity.CENTER); t.setPadding(12,12,12,12);
            zoneList.addView(t);
        }
    }

    private void addZone() {
        // The prefix is trimmed and upper-cased, so " a " becomes "A". Nothing here checks whether
        // the prefix is already in use before db.addZone is called.
        String p = etPrefix.getText().toString().trim().toUpperCase(Locale.CHINA);
        String n = etZoneName.getText().toString().trim();
        // Both fields are required; on failure the inputs keep their text.
        if (p.isEmpty() || n.isEmpty()) { toast("请填写前缀和区域名称"); return; }
        db.addZone(p, n); etPrefix.setText(""); etZoneName.setText(""); buildZoneList();
    }

    private void save() {
        String shop = etShop.getText().toString().trim();
        // A blank shop name falls back to the default name.
        prefs.setShopName(shop.isEmpty() ? "我的门店" : shop);
        prefs.setCallMode(rbSeq.isChecked() ? "seq" : "zoned");
        prefs.setVoiceOn(swVoice.isChecked());
        prefs.setDailyResetOn(swReset.isChecked());
        prefs.setQrUrl(etQr.getText().toString().trim());
        String[] vIds = getResources().getStringArray(R.array.voice_ids);
        String[] rIds = getResources().getStringArray(R.array.rate_ids);
        prefs.setVoiceId(vIds[spVoice.getSelectedItemPosition()]);
        prefs.setVoiceRate(rIds[spRate.getSelectedItemPosition()]);
        prefs.setRepeatCount(Integer.parseInt(getResources().getStringArray(R.array.repeat_values)[spRepeat.getSelectedItemPosition()]));
        prefs.setRepeatGapSec(Integer.parseInt(getResources().getStringArray(R.array.gap_values)[spGap.getSelectedItemPosition()]));
        // The window number is clamped to at least 1, so 0 or -2 is saved as 1. Text that does not
        // parse leaves the stored window unchanged, and save still completes.
        try {
            int w = Integer.parseInt(etWindow.getText().toString().trim());
            prefs.setCurrentWindow(Math.max(1, w));
        } catch (Exception e) {}
        // The screen closes after saving, returning to whatever launched it.
        toast("已保存"); finish();
    }

    private void clearAll() {
        new AlertDialog.Builder(this).setTitle("号码清零")
            .setMessage("所有区域号码清零，重新从 001 开始？（历史记录保留）")
            .setPositiveButton("清零", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Zeroes the counter of every zone and moves tickets in status 0 or 1 to status 3
                // across all zones; no ticket rows are deleted.
                db.getWritableDatabase().execSQL("UPDATE zones SET currentSeq=0");
                db.getWritableDatabase().execSQL("UPDATE tickets SET status=3 WHERE status IN (0,1)");
                buildZoneList(); toast("已全部清零");
            } }).setNegativeButton("取消", null).show();
    }

    private void purgeOld() {
        new AlertDialog.Builder(this).setTitle("清理旧记录")
            .setMessage("删除 3 个月前的已完成/已过号记录，最近 3 个月照常可查。继续？")
            .setPositiveButton("清理", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // The count returned by purgeOlderThanMonths picks the toast text. Today's date is
                // stored as yyyy-MM-dd text whether or not anything was removed.
                int n = db.purgeOlderThanMonths(Db.KEEP_MONTHS);
                prefs.setLastPurgeDate(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
                // The record count is refreshed so the info line reflects the purge.
                updateDbInfo(); toast(n > 0 ? "已清理 " + n + " 条旧记录" : "没有需要清理的旧记录");
            } }).setNegativeButton("取消", null).show();
    }

    private void updateDbInfo() {
        // The null check lets a layout without tvDbInfo still work.
        TextView t = findViewById(R.id.tvDbInfo);
        if (t != null) t.setText("当前记录数：" + db.ticketCount() + " 条（自动保留最近 3 个月）");
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
