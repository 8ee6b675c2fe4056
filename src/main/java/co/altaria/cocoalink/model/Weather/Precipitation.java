/*
 * Mutable holder for a precipitation chance and total, both kept as strings; the no-argument
 * constructor leaves both null until the setters fill them.
 */
package co.altaria.cocoalink.model.Weather;

public class Precipitation {
    String chance;
    String total;

    public Precipitation() {
    }

    public Precipitation(String chance, String total) {
        this.chance = chance;
        this.total = total;
    }

    public String getChance() {
        return chance;
    }

    public void setChance(String chance) {
        this.chance = chance;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
