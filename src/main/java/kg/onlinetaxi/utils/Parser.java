package kg.onlinetaxi.utils;

/**
 * Lenient number parsing for values that come as text from the server or the orders provider.
 */
public class Parser {
    /**
     * The number in the text, or 0 when there is none.
     */
    public static double dbl(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
