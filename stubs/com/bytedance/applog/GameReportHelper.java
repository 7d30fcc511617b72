/* Stand-in for the Toutiao (Ocean Engine) game events (stubs/: not served). It sends nothing; each call is kept in AppLog.calls. */
package com.bytedance.applog;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean success) {
        AppLog.calls.add("onEventRegister " + method + " " + success);
    }

    public static void onEventLogin(String method, boolean success) {
        AppLog.calls.add("onEventLogin " + method + " " + success);
    }

    public static void onEventUpdateLevel(int level) {
        AppLog.calls.add("onEventUpdateLevel " + level);
    }

    public static void onEventPurchase(String orderId, String productId, String category, int quantity, String productName, String currency, boolean success, int price) {
        // The kept record drops orderId, category and productName, which the real SDK's purchase
        // event carries.
        AppLog.calls.add("onEventPurchase " + productId + " " + quantity + " " + currency + " " + success + " " + price);
    }

    public static void onEventQuest(String questId, String questType, String questName, int number, boolean success, String description) {
        AppLog.calls.add("onEventQuest " + questId + " " + success);
    }
}
