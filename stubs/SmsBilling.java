// Stand-in for the operator's SMS billing (SEND_SMS_EVENT), which can't be had here.
// It sends nothing and answers unpaid; only a test's own call to setPaid makes it answer paid.
public final class SmsBilling {
    private static boolean paid;

    static boolean send(int price, String text) {
        return paid;
    }

    static void setPaid(boolean answer) {
        paid = answer;
    }
}
