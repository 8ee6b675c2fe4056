/*
 * Keeps a day's high and low as the strings given, so readers parse the leading number themselves;
 * nothing here checks that low is below high.
 */
package co.altaria.cocoalink.model.Weather;

/**
 * Daily high and low, each a whole number followed by a space and a unit, e.g. "30 C".
 */
public class Temperature {
    private String high;
    private String low;

    public Temperature() {
    }

    public Temperature(String high, String low) {
        this.high = high;
        this.low = low;
    }

    public String getHigh() {
        return high;
    }

    public void setHigh(String high) {
        this.high = high;
    }

    public String getLow() {
        return low;
    }

    public void setLow(String low) {
        this.low = low;
    }
}
