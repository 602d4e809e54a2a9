/*
 * Binds to the SUNMI printing service over AIDL and prints queue-number tickets through it. bind()
 * starts a chain of attempts through PKGS, one at a time: each attempt either fails at once or
 * gets 1500 ms on the main handler before the next entry is tried. The chain ends with the
 * callback stored in pendingCb. The fields service, binding, bindIndex and pendingCb are shared by
 * that chain, by the connection callbacks and by the timeout runnable. printTicket needs a prior
 * successful bind. It runs the blocking AIDL calls on a new thread and posts the outcome back to
 * the main looper.
 */
package com.soltevel.paihao;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * 商米（SUNMI）热敏打印对接（AIDL）。
 *
 * 通过系统绑定本机自带的商米打印服务
 * （woyou.aidlservice.jiuiv5 / woyou.printerservice）打印一张取号小票。
 */
public class Printer {

    /**
     * Reports a result as a success flag plus a message. printTicket delivers it on the main
     * thread, except when it fails at once because no service is connected.
     */
    public interface Callback {
        void onResult(boolean ok, String msg);
    }

    private static final String ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    // 依次尝试的服务包名；末位 null 表示不指定包名按 action 查找
    private static final String[] PKGS = {"woyou.aidlservice.jiuiv5", "woyou.printerservice", null};

    private final Context ctx;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. ready() and printTicket use
     * it being non-null as the only test of a usable connection.
     */
    private IWoyouService service;
    /**
     * Holds the connection of the latest attempt, so the timeout can unbind exactly that one.
     */
    private ServiceConnection conn;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True while an attempt chain runs, so repeated bind() calls do not start parallel chains.
     */
    private boolean binding;
    private int bindIndex = 0;
    /**
     * Only the most recent caller is kept. A bind() made during a running chain replaces the
     * earlier callback, and the earlier callback is never invoked.
     */
    private Callback pendingCb;

    /**
     * Keeps the application context, so this object does not hold a reference to the activity that
     * created it.
     */
    public Printer(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /**
     * Every callback ignores the service's reports. A ticket counts as printed when none of the
     * calls throws RemoteException.
     */
    private ICallback noop() {
        return new ICallback.Stub() {
            @Override public void onRunResult(boolean b) {}
            @Override public void onReturnString(String s) {}
            @Override public void onRaiseException(int i, String s) {}
            @Override public void onPrintResult(int i, String s) {}
        };
    }

    /** 连接打印服务（可重复调用，已连接则直接回调成功）。遍历多个包名直到连上，全失败回调失败。 */
    public void bind(final Callback cb) {
        if (service != null) { cb.onResult(true, "已连接"); return; }
        pendingCb = cb;
        // Once the callback is stored, a chain already in progress will answer it.
        if (binding) return;
        binding = true;
        bindIndex = 0;
        tryNextBind();
    }

    private void tryNextBind() {
        // After index 2, the entry with no package, bindIndex becomes 3, which equals PKGS.length,
        // so the chain stops and reports failure.
        if (bindIndex >= PKGS.length) {
            binding = false;
            if (pendingCb != null) { pendingCb.onResult(false, "本机未找到商米打印服务"); pendingCb = null; }
            return;
        }
        // Captures this attempt's index, so the delayed runnable advances from the right entry.
        final int idx = bindIndex;
        Intent it = new Intent(ACTION);
        if (PKGS[idx] != null) it.setPackage(PKGS[idx]);
        conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder b) {
                service = IWoyouService.Stub.asInterface(b);
                binding = false;
                if (pendingCb != null) { pendingCb.onResult(true, "打印服务已连接"); pendingCb = null; }
            }
            @Override public void onServiceDisconnected(ComponentName name) { service = null; }
        };
        boolean ok;
        // Both a false return and an exception from bindService skip to the next entry at once,
        // without waiting for the timeout.
        try { ok = ctx.bindService(it, conn, Context.BIND_AUTO_CREATE); } catch (Exception e) { ok = false; }
        if (!ok) { bindIndex = idx + 1; tryNextBind(); return; }
        // 本包超时仍未连上则试下一个
        main.postDelayed(new Runnable() {
            @Override public void run() {
                // If service is still null after 1500 ms, this attempt is unbound and the next one
                // starts. With all three attempts bound but silent, failure is reported after
                // about 4.5 s.
                if (service == null && binding) {
                    try { ctx.unbindService(conn); } catch (Exception ignored) {}
                    bindIndex = idx + 1;
                    tryNextBind();
                } else {
                    binding = false;
                }
            }
        }, 1500);
    }

    public boolean ready() { return service != null; }

    /** 打印一张取号小票。 */
    public void printTicket(final String shopName, final String no, final String zoneName,
                            final int waitingAhead, final String nowServing, final String timeText,
                            final String qrUrl, final Callback cb) {
        // Fails synchronously on the caller's thread, without starting the worker.
        if (service == null) { cb.onResult(false, "打印服务未连接"); return; }
        // The worker keeps the service it was started with: a disconnect clears the field, and the
        // dead service then fails its calls with a RemoteException.
        final IWoyouService service = this.service;
        // Starts one new thread per ticket, because each AIDL call blocks until the service
        // answers.
        new Thread(new Runnable() {
            @Override public void run() {
                String msg = "小票已打印";
                boolean ok = true;
                try {
                    service.printerInit(noop());
                    service.setAlignment(1, noop());
                    service.printTextWithFont(shopName + "\n", null, 28, noop());
                    service.setAlignment(0, noop());
                    service.printText("--------------------------------\n", noop());
                    service.setAlignment(1, noop());
                    // Prints the ticket number at size 72, the largest font on the ticket.
                    service.printTextWithFont(no + "\n", null, 72, noop());
                    // A count of zero or less prints the first-table line. For example,
                    // waitingAhead = 3 prints "您前面还有 3 桌".
                    if (waitingAhead > 0) {
                        service.printTextWithFont("您前面还有 " + waitingAhead + " 桌\n", null, 32, noop());
                    } else {
                        service.printTextWithFont("您是当前第一桌\n", null, 32, noop());
                    }
                    // The "now serving" line is left out when nowServing is null or empty.
                    if (nowServing != null && !nowServing.isEmpty()) {
                        service.printTextWithFont("当前叫到: " + nowServing + "\n", null, 24, noop());
                    }
                    service.setAlignment(0, noop());
                    service.printText("--------------------------------\n", noop());
                    service.printTextWithFont("区域: " + zoneName + "\n", null, 22, noop());
                    service.printTextWithFont("时间: " + timeText + "\n", null, 22, noop());
                    service.printText("请留意语音叫号，过号请重新取号\n", noop());
                    // A null or whitespace-only qrUrl skips the whole QR block. Otherwise the
                    // trimmed URL is encoded.
                    if (qrUrl != null && !qrUrl.trim().isEmpty()) {
                        service.printText("\n", noop());
                        service.setAlignment(1, noop());
                        service.printQRCode(qrUrl.trim(), 6, 3, noop());
                        service.printText("扫码绑定微信，接收叫号提醒\n", noop());
                    }
                    service.lineWrap(3, noop());
                } catch (RemoteException e) {
                    ok = false;
                    msg = "打印失败: " + e.getMessage();
                }
                final boolean finalOk = ok;
                final String finalMsg = msg;
                // Posts to the main looper because the Toast and the caller's callback expect the
                // UI thread. A failure shows a Toast and also calls cb, while a success only calls
                // cb.
                main.post(new Runnable() {
                    @Override public void run() {
                        if (!finalOk) {
                            Toast.makeText(ctx, finalMsg, Toast.LENGTH_SHORT).show();
                        }
                        if (cb != null) cb.onResult(finalOk, finalMsg);
                    }
                });
            }
        }).start();
    }

    /**
     * Creates a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads. The result has minute precision.
     */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }
}
