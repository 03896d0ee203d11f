// Stand-in for the country picker library's country entry; every flag is one placeholder image.
package com.mukesh.countrypicker;

public class Country_Names {
    private final String name;
    private final String code;

    Country_Names(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getFlag() {
        return R.drawable.flag_placeholder;
    }
}
