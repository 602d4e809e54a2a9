// Stand-in: the Sunmi print service interface, which no registry serves.
// Only the members that Printer calls.
package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    void printerInit(ICallback callback);
    void setAlignment(int alignment, ICallback callback);
    void printText(String text, ICallback callback);
    void printTextWithFont(String text, String typeface, int fontSize, ICallback callback);
    void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback);
    void lineWrap(int n, ICallback callback);
}
