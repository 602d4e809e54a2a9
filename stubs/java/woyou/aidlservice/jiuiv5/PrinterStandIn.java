package woyou.aidlservice.jiuiv5;

import java.io.PrintStream;

/**
 * Stand-in for the Sunmi print service, a device that does not exist on these machines. It lays
 * out what it is sent on a 32-column paper slip: each line in the alignment in force when it ends,
 * with the font size after it in brackets where it is not the default 24, and a QR block as
 * [QR:content]. At lineWrap the fed slip is done and written to the paper stream.
 */
public class PrinterStandIn extends IWoyouService.Stub {
    private static final int COLUMNS = 32;
    private static final int DEFAULT_SIZE = 24;

    private final PrintStream paper;
    private final StringBuilder slip = new StringBuilder();
    private final StringBuilder line = new StringBuilder();
    private int alignment;
    private int lineSize = DEFAULT_SIZE;

    public PrinterStandIn(PrintStream paper) { this.paper = paper; }

    @Override public synchronized void printerInit(ICallback callback) {
        slip.setLength(0);
        line.setLength(0);
        alignment = 0;
        lineSize = DEFAULT_SIZE;
    }

    @Override public synchronized void setAlignment(int alignment, ICallback callback) { this.alignment = alignment; }

    @Override public void printText(String text, ICallback callback) { printTextWithFont(text, null, DEFAULT_SIZE, callback); }

    @Override public synchronized void printTextWithFont(String text, String typeface, int fontSize, ICallback callback) {
        for (char c : text.toCharArray()) {
            if (c == '\n') endLine();
            else { line.append(c); lineSize = fontSize; }
        }
    }

    @Override public synchronized void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) {
        if (line.length() > 0) endLine();
        line.append("[QR:").append(data).append(']');
        endLine();
    }

    @Override public synchronized void lineWrap(int n, ICallback callback) {
        if (line.length() > 0) { endLine(); n--; }
        for (int i = 0; i < n; i++) endLine();
        paper.print(slip);
        paper.flush();
        slip.setLength(0);
    }

    private void endLine() {
        int width = 0;
        for (int i = 0; i < line.length(); i++) width += line.charAt(i) >= 0x2E80 ? 2 : 1;
        int room = Math.max(0, COLUMNS - width);
        int pad = line.length() == 0 ? 0 : alignment == 1 ? room / 2 : alignment == 2 ? room : 0;
        for (int i = 0; i < pad; i++) slip.append(' ');
        slip.append(line);
        if (lineSize != DEFAULT_SIZE) slip.append("  [").append(lineSize).append(']');
        slip.append('\n');
        line.setLength(0);
        lineSize = DEFAULT_SIZE;
    }
}
