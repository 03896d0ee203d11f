// Stand-in for the country picker library: the country list comes from the JDK's ISO codes and
// English names.
package com.mukesh.countrypicker;

import android.content.Context;

import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Country_Flag_Picker {
    private final List<Country_Names> countries = new ArrayList<>();

    private Country_Flag_Picker() {
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country_Names(new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
        }
    }

    public Country_Names getCountryByName(String name) {
        for (Country_Names country : countries) {
            if (country.getName().equalsIgnoreCase(name)) {
                return country;
            }
        }
        return null;
    }

    public static class Builder {
        // the picker shows no dialog here, so it needs neither the context nor the listener
        public Builder with(Context context) {
            return this;
        }

        public Builder listener(Country_Picker_Listener_Interface listener) {
            return this;
        }

        public Country_Flag_Picker build() {
            return new Country_Flag_Picker();
        }
    }
}
