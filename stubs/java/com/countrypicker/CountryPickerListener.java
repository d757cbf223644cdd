// Stand-in for the CountryPicker library (not served by any registry): selection callback.
package com.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
