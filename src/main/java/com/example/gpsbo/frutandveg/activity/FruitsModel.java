/*
 * Immutable carrier for one row of the item table: FruitvegDataSource.getDataItems builds one per
 * row, and callers only read the five values back. Every value, price and quantity included, stays
 * the text stored in the table.
 */
package com.example.gpsbo.frutandveg.activity;

/**
 * One stored item, as FruitvegDataSource reads it back from the item table.
 */
public class FruitsModel {

    private final String itemimage;
    private final String itemname;
    private final String itemprice;
    private final String baseqty;
    private final String baseunit;

    /**
     * Argument order matches FruitvegDataSource.COLUMNS; since all five are String, a swap would
     * still compile and would silently mix the fields.
     */
    public FruitsModel(String itemimage, String itemname, String itemprice,
                       String baseqty, String baseunit) {
        this.itemimage = itemimage;
        this.itemname = itemname;
        this.itemprice = itemprice;
        this.baseqty = baseqty;
        this.baseunit = baseunit;
    }

    public String getItemimage() {
        return itemimage;
    }

    public String getItemname() {
        return itemname;
    }

    public String getItemprice() {
        return itemprice;
    }

    public String getBaseqty() {
        return baseqty;
    }

    public String getBaseunit() {
        return baseunit;
    }
}
