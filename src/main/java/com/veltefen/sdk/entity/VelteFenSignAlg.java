/*
 * Plain holder that pairs a signing algorithm's name with its integer value; getSignList fills one
 * of these for each algorithm the card reports.
 */
package com.veltefen.sdk.entity;

public class VelteFenSignAlg {
    private String signAlgName;
    private int signAlgValue;

    public String getSignAlgName() {
        return signAlgName;
    }

    public void setSignAlgName(String signAlg) {
        this.signAlgName = signAlg;
    }

    public int getSignAlgValue() {
        return signAlgValue;
    }

    public void setSignAlgValue(int signAlgValue) {
        this.signAlgValue = signAlgValue;
    }

}
