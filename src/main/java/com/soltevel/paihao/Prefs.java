/*
 * Wraps the private SharedPreferences file "paihao" in typed getters and setters, and each getter
 * supplies its own default when the key is absent. Setters use apply(), so a later read in the
 * same process sees the new value at once while the disk write finishes in the background. Only
 * the repeat settings clamp their input: values below 1 become 1 for the count and 3 for the gap.
 */
package com.soltevel.paihao;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private final SharedPreferences sp;

    public Prefs(Context c) {
        // Using the application context avoids holding on to an Activity, and all Prefs instances
        // read and write the same stored data.
        this.sp = c.getApplicationContext().getSharedPreferences("paihao", Context.MODE_PRIVATE);
    }

    public String shopName() { return sp.getString("shopName", "我的门店"); }
    public void setShopName(String v) { sp.edit().putString("shopName", v).apply(); }

    /** zoned=就餐分区叫号 */
    public String callMode() { return sp.getString("callMode", "zoned"); }
    public void setCallMode(String v) { sp.edit().putString("callMode", v).apply(); }

    public boolean voiceOn() { return sp.getBoolean("voiceOn", true); }
    public void setVoiceOn(boolean v) { sp.edit().putBoolean("voiceOn", v).apply(); }

    public boolean dailyResetOn() { return sp.getBoolean("dailyReset", true); }
    public void setDailyResetOn(boolean v) { sp.edit().putBoolean("dailyReset", v).apply(); }

    public int windowCount() { return sp.getInt("windowCount", 1); }
    public void setWindowCount(int v) { sp.edit().putInt("windowCount", v).apply(); }

    public int currentWindow() { return sp.getInt("currentWindow", 1); }
    public void setCurrentWindow(int v) { sp.edit().putInt("currentWindow", v).apply(); }

    public String lastResetDate() { return sp.getString("lastResetDate", ""); }
    public void setLastResetDate(String v) { sp.edit().putString("lastResetDate", v).apply(); }

    /** 上次自动清理的日期 */
    public String lastPurgeDate() { return sp.getString("lastPurgeDate", ""); }
    public void setLastPurgeDate(String v) { sp.edit().putString("lastPurgeDate", v).apply(); }

    /** 语音音色 id */
    public String voiceId() { return sp.getString("voiceId", "xiaoxiao"); }
    public void setVoiceId(String v) { sp.edit().putString("voiceId", v).apply(); }

    /** 语速，默认 normal */
    public String voiceRate() { return sp.getString("voiceRate", "normal"); }
    public void setVoiceRate(String v) { sp.edit().putString("voiceRate", v).apply(); }

    /** 每次叫号播报几遍（至少 1） */
    public int repeatCount() { return sp.getInt("repeatCount", 1); }
    /**
     * Clamped on write only, so repeatCount() returns whatever value is stored; 0 or -2 are saved
     * as 1.
     */
    public void setRepeatCount(int v) { sp.edit().putInt("repeatCount", v < 1 ? 1 : v).apply(); }
    /** 多次播报间隔秒（小于 1 时按 3） */
    public int repeatGapSec() { int v = sp.getInt("repeatGapSec", 3); return v < 1 ? 3 : v; }
    /**
     * Clamped on write and again on read, so a stored 0 still plays with a 3 second gap rather
     * than 1.
     */
    public void setRepeatGapSec(int v) { sp.edit().putInt("repeatGapSec", v < 1 ? 3 : v).apply(); }

    /** 小票二维码内容 */
    public String qrUrl() { return sp.getString("qrUrl", ""); }
    public void setQrUrl(String v) { sp.edit().putString("qrUrl", v).apply(); }
}
