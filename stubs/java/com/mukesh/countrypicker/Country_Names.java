// Stand-in for the country picker library's country entry; every flag is one placeholder image.
package com.mukesh.countrypicker;

public class Country_Names {
    private final String name;

    Country_Names(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getFlag() {
        return R.drawable.flag_placeholder;
    }
}
