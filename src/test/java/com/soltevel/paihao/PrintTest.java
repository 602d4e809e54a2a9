/*
 * Checks printed slips by registering PrinterStandIn with an in-memory stream and reading what it
 * writes, and checks the on-screen ticket when printing is unavailable. printed waits for output,
 * decodes the slip as UTF-8 and clears the stream, so the next call sees only the next slip. The
 * tests cover the ticket printed on take, the sample from the settings test-print button, and the
 * fallback when the print action cannot be bound.
 */
package com.soltevel.paihao;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class PrintTest extends AppHarness {
    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();

    private String printed() throws InterruptedException {
        waitFor(() -> paper.size() > 0);
        String slip = paper.toString(UTF_8);
        // Without the reset, a later printed() would return at once with the old slip still in the
        // stream.
        paper.reset();
        return slip;
    }

    @Test public void takePrintsTheTicketWhenThePrinterIsBound() throws Exception {
        // Registered before main() so the activity's bind at startup finds the service.
        Start.registerPrinter(new PrintStream(paper, true, UTF_8));
        MainActivity a = main();
        click(a, R.id.btnTake);
        // The number prints with a "[72]" suffix, its font size. The first ticket has nobody ahead
        // and nothing called yet, and with no QR url stored there is no QR block.
        String slip = printed();
        assertTrue(slip, slip.contains("我的门店") && slip.contains("A001  [72]") && slip.contains("您是当前第一桌")
                && slip.contains("区域: A区-小桌") && slip.contains("时间: "));
        assertFalse(slip, slip.contains("当前叫到") || slip.contains("[QR:"));
        // A printed ticket is expected to replace the on-screen dialog.
        assertNull(dialog());

        Thread.sleep(2);
        click(a, R.id.btnTake);
        printed();
        click(a, R.id.btnCall);
        // Stored with surrounding spaces; the slip is expected to carry the url trimmed. A003 then
        // has A002 ahead and shows A001 as the current call.
        prefs.setQrUrl(" https://q.example/1 ");
        Thread.sleep(2);
        click(a, R.id.btnTake);
        slip = printed();
        assertTrue(slip, slip.contains("A003  [72]") && slip.contains("您前面还有 1 桌")
                && slip.contains("当前叫到: A001") && slip.contains("[QR:https://q.example/1]"));
    }

    @Test public void testPrintBindsFirstThenPrintsTheSample() throws Exception {
        Start.registerPrinter(new PrintStream(paper, true, UTF_8));
        SettingsActivity s = open(SettingsActivity.class, null);
        // The first press only binds the service and asks for another press; the sample slip comes
        // from the second press.
        click(s, R.id.btnPrintTest);
        assertEquals("打印服务已连接，请再点一次测试打印", toast());
        click(s, R.id.btnPrintTest);
        String slip = printed();
        assertTrue(slip, slip.contains("A001") && slip.contains("您前面还有 2 桌") && slip.contains("当前叫到: A000"));
        // The success toast appears only after printing finishes, so the test polls for it.
        waitFor(() -> "小票已打印".equals(toast()));
    }

    @Test public void withoutThePrintServiceTicketsGoOnScreen() {
        // Makes binding to the print action fail. The screen is then expected to announce
        // electronic tickets, and take shows the ticket dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        MainActivity a = main();
        assertEquals("未连接打印机，将显示电子票", toast());
        click(a, R.id.btnTake);
        assertTrue(dialog().isShowing());
    }
}
