/*
 * Plain holder for city, street and three house-number parts, with explicit Gson key names for the
 * house fields.
 */
package ru.rentenix.bean.server.other;

import com.google.gson.annotations.SerializedName;

public class MinimumAddress {

    private String city;
    /**
     * Gson writes and reads these three fields under snake_case keys (house_no, house_korp,
     * house_str). City and street keep their field names as keys.
     */
    @SerializedName("house_no")
    private String houseNo;
    @SerializedName("house_korp")
    private String houseKorp;
    @SerializedName("house_str")
    private String houseStr;
    private String street;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHouseNo() {
        return houseNo;
    }

    public void setHouseNo(String houseNo) {
        this.houseNo = houseNo;
    }

    public String getHouseKorp() {
        return houseKorp;
    }

    public void setHouseKorp(String houseKorp) {
        this.houseKorp = houseKorp;
    }

    public String getHouseStr() {
        return houseStr;
    }

    public void setHouseStr(String houseStr) {
        this.houseStr = houseStr;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

}
