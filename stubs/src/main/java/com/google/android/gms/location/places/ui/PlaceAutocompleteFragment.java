// Stand-in for Google Play services' PlaceAutocompleteFragment: the real places search service is not
// served to this app, and Play services needs its app, which the Robolectric host lacks. This one is a
// plain search box (an EditText) where the user types a place as "lat,lng name", e.g.
// "13.7563,100.5018 Bangkok", and submits it (IME action or Enter). That gives onPlaceSelected with a
// place at that position with that name; any other text gives onError.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceAutocompleteFragment extends Fragment {

    /** Status code for text that names no place (Play services' generic "error" code). */
    private static final int NO_PLACE = 13;

    private static final Pattern PLACE_TEXT = Pattern.compile(
            "\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s+(\\S.*?)\\s*");

    private PlaceSelectionListener listener;
    private EditText searchBox;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a bare EditText, where Play services' fragment shows its own search bar that
        // opens an autocomplete screen with suggestions.
        searchBox = new EditText(inflater.getContext());
        searchBox.setSingleLine(true);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true; // the Enter key's release; its press already submitted
                }
                submit(view.getText().toString());
                return true;
            }
        });
        return searchBox;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        searchBox = null;
    }

    /**
     * Searches for the text as the search box's action does: "lat,lng name" selects that place
     * (and the box then shows its name), anything else reports an error. Without a listener the
     * text is ignored.
     */
    public void submit(String text) {
        Place place = parse(text);
        if (place != null && searchBox != null) {
            searchBox.setText(place.getName());
        }
        if (listener == null) {
            return;
        }
        if (place != null) {
            listener.onPlaceSelected(place);
        } else {
            listener.onError(new Status(NO_PLACE, "No place matches \"" + text + "\"; expected \"lat,lng name\""));
        }
    }

    private static Place parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PLACE_TEXT.matcher(text);
        if (!m.matches()) {
            return null;
        }
        double latitude = Double.parseDouble(m.group(1));
        double longitude = Double.parseDouble(m.group(2));
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return null;
        }
        return new TypedPlace(new LatLng(latitude, longitude), m.group(3));
    }

    private static final class TypedPlace implements Place {
        private final LatLng latLng;
        private final String name;

        TypedPlace(LatLng latLng, String name) {
            this.latLng = latLng;
            this.name = name;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public String toString() {
            return "Place{name=" + name + ", latLng=" + latLng + "}";
        }
    }
}
