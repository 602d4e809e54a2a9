// Stand-in: the callback interface of the Sunmi print service, which no registry serves.
// Only the members that Printer implements.
package woyou.aidlservice.jiuiv5;

interface ICallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
    void onRaiseException(int code, String msg);
    void onPrintResult(int code, String msg);
}
