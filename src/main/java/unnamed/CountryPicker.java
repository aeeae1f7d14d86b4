/*
 * Offers a tappable list of countries built from a fixed table, plus a lookup of the device's
 * likely country. newInstance puts the title in the fragment arguments. onCreateView reads the
 * title back, wraps every table row in a Country and shows them in a plain ListView; each tap
 * hands that row's name, ISO code and dial code to the listener given to setListener.
 * getDefaultCountry and findCountry use the same table but need no shown dialog, so a caller can
 * prefill a field before the picker ever opens.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog listing the countries with their dial codes; a tap tells the listener. The default
 * country is the SIM's country, else the one of the phone's language settings, else Indonesia.
 */
public class CountryPicker extends AppCompatDialogFragment {

    /**
     * Key under which newInstance stores the title and onCreateView reads it back; both sides must
     * use the same key.
     */
    private static final String ARG_TITLE = "dialog_title";
    /**
     * Last resort of getDefaultCountry. It must stay a code present in COUNTRIES, or the lookup
     * chain can end in null.
     */
    private static final String FALLBACK_COUNTRY = "ID";

    /**
     * ISO 3166 code, name, dial code. Countries of the North American Numbering Plan share +1
     * (their area code is part of the number).
     */
    private static final String[][] COUNTRIES = {
            {"AF", "Afghanistan", "+93"},
            {"AL", "Albania", "+355"},
            {"DZ", "Algeria", "+213"},
            {"AS", "American Samoa", "+1"},
            {"AD", "Andorra", "+376"},
            {"AO", "Angola", "+244"},
            {"AI", "Anguilla", "+1"},
            {"AG", "Antigua and Barbuda", "+1"},
            {"AR", "Argentina", "+54"},
            {"AM", "Armenia", "+374"},
            {"AW", "Aruba", "+297"},
            {"AU", "Australia", "+61"},
            {"AT", "Austria", "+43"},
            {"AZ", "Azerbaijan", "+994"},
            {"BS", "Bahamas", "+1"},
            {"BH", "Bahrain", "+973"},
            {"BD", "Bangladesh", "+880"},
            {"BB", "Barbados", "+1"},
            {"BY", "Belarus", "+375"},
            {"BE", "Belgium", "+32"},
            {"BZ", "Belize", "+501"},
            {"BJ", "Benin", "+229"},
            {"BM", "Bermuda", "+1"},
            {"BT", "Bhutan", "+975"},
            {"BO", "Bolivia", "+591"},
            {"BA", "Bosnia and Herzegovina", "+387"},
            {"BW", "Botswana", "+267"},
            {"BR", "Brazil", "+55"},
            {"IO", "British Indian Ocean Territory", "+246"},
            {"VG", "British Virgin Islands", "+1"},
            {"BN", "Brunei", "+673"},
            {"BG", "Bulgaria", "+359"},
            {"BF", "Burkina Faso", "+226"},
            {"BI", "Burundi", "+257"},
            {"KH", "Cambodia", "+855"},
            {"CM", "Cameroon", "+237"},
            {"CA", "Canada", "+1"},
            {"CV", "Cape Verde", "+238"},
            {"KY", "Cayman Islands", "+1"},
            {"CF", "Central African Republic", "+236"},
            {"TD", "Chad", "+235"},
            {"CL", "Chile", "+56"},
            {"CN", "China", "+86"},
            {"CO", "Colombia", "+57"},
            {"KM", "Comoros", "+269"},
            {"CG", "Congo", "+242"},
            {"CD", "Congo, Democratic Republic", "+243"},
            {"CK", "Cook Islands", "+682"},
            {"CR", "Costa Rica", "+506"},
            {"CI", "Côte d'Ivoire", "+225"},
            {"HR", "Croatia", "+385"},
            {"CU", "Cuba", "+53"},
            {"CW", "Curaçao", "+599"},
            {"CY", "Cyprus", "+357"},
            {"CZ", "Czech Republic", "+420"},
            {"DK", "Denmark", "+45"},
            {"DJ", "Djibouti", "+253"},
            {"DM", "Dominica", "+1"},
            {"DO", "Dominican Republic", "+1"},
            {"TL", "East Timor", "+670"},
            {"EC", "Ecuador", "+593"},
            {"EG", "Egypt", "+20"},
            {"SV", "El Salvador", "+503"},
            {"GQ", "Equatorial Guinea", "+240"},
            {"ER", "Eritrea", "+291"},
            {"EE", "Estonia", "+372"},
            {"SZ", "Eswatini", "+268"},
            {"ET", "Ethiopia", "+251"},
            {"FK", "Falkland Islands", "+500"},
            {"FO", "Faroe Islands", "+298"},
            {"FJ", "Fiji", "+679"},
            {"FI", "Finland", "+358"},
            {"FR", "France", "+33"},
            {"GF", "French Guiana", "+594"},
            {"PF", "French Polynesia", "+689"},
            {"GA", "Gabon", "+241"},
            {"GM", "Gambia", "+220"},
            {"GE", "Georgia", "+995"},
            {"DE", "Germany", "+49"},
            {"GH", "Ghana", "+233"},
            {"GI", "Gibraltar", "+350"},
            {"GR", "Greece", "+30"},
            {"GL", "Greenland", "+299"},
            {"GD", "Grenada", "+1"},
            {"GP", "Guadeloupe", "+590"},
            {"GU", "Guam", "+1"},
            {"GT", "Guatemala", "+502"},
            {"GN", "Guinea", "+224"},
            {"GW", "Guinea-Bissau", "+245"},
            {"GY", "Guyana", "+592"},
            {"HT", "Haiti", "+509"},
            {"HN", "Honduras", "+504"},
            {"HK", "Hong Kong", "+852"},
            {"HU", "Hungary", "+36"},
            {"IS", "Iceland", "+354"},
            {"IN", "India", "+91"},
            {"ID", "Indonesia", "+62"},
            {"IR", "Iran", "+98"},
            {"IQ", "Iraq", "+964"},
            {"IE", "Ireland", "+353"},
            {"IL", "Israel", "+972"},
            {"IT", "Italy", "+39"},
            {"JM", "Jamaica", "+1"},
            {"JP", "Japan", "+81"},
            {"JO", "Jordan", "+962"},
            {"KZ", "Kazakhstan", "+7"},
            {"KE", "Kenya", "+254"},
            {"KI", "Kiribati", "+686"},
            {"XK", "Kosovo", "+383"},
            {"KW", "Kuwait", "+965"},
            {"KG", "Kyrgyzstan", "+996"},
            {"LA", "Laos", "+856"},
            {"LV", "Latvia", "+371"},
            {"LB", "Lebanon", "+961"},
            {"LS", "Lesotho", "+266"},
            {"LR", "Liberia", "+231"},
            {"LY", "Libya", "+218"},
            {"LI", "Liechtenstein", "+423"},
            {"LT", "Lithuania", "+370"},
            {"LU", "Luxembourg", "+352"},
            {"MO", "Macau", "+853"},
            {"MG", "Madagascar", "+261"},
            {"MW", "Malawi", "+265"},
            {"MY", "Malaysia", "+60"},
            {"MV", "Maldives", "+960"},
            {"ML", "Mali", "+223"},
            {"MT", "Malta", "+356"},
            {"MH", "Marshall Islands", "+692"},
            {"MQ", "Martinique", "+596"},
            {"MR", "Mauritania", "+222"},
            {"MU", "Mauritius", "+230"},
            {"YT", "Mayotte", "+262"},
            {"MX", "Mexico", "+52"},
            {"FM", "Micronesia", "+691"},
            {"MD", "Moldova", "+373"},
            {"MC", "Monaco", "+377"},
            {"MN", "Mongolia", "+976"},
            {"ME", "Montenegro", "+382"},
            {"MS", "Montserrat", "+1"},
            {"MA", "Morocco", "+212"},
            {"MZ", "Mozambique", "+258"},
            {"MM", "Myanmar", "+95"},
            {"NA", "Namibia", "+264"},
            {"NR", "Nauru", "+674"},
            {"NP", "Nepal", "+977"},
            {"NL", "Netherlands", "+31"},
            {"NC", "New Caledonia", "+687"},
            {"NZ", "New Zealand", "+64"},
            {"NI", "Nicaragua", "+505"},
            {"NE", "Niger", "+227"},
            {"NG", "Nigeria", "+234"},
            {"NU", "Niue", "+683"},
            {"KP", "North Korea", "+850"},
            {"MK", "North Macedonia", "+389"},
            {"MP", "Northern Mariana Islands", "+1"},
            {"NO", "Norway", "+47"},
            {"OM", "Oman", "+968"},
            {"PK", "Pakistan", "+92"},
            {"PW", "Palau", "+680"},
            {"PS", "Palestine", "+970"},
            {"PA", "Panama", "+507"},
            {"PG", "Papua New Guinea", "+675"},
            {"PY", "Paraguay", "+595"},
            {"PE", "Peru", "+51"},
            {"PH", "Philippines", "+63"},
            {"PL", "Poland", "+48"},
            {"PT", "Portugal", "+351"},
            {"PR", "Puerto Rico", "+1"},
            {"QA", "Qatar", "+974"},
            {"RE", "Réunion", "+262"},
            {"RO", "Romania", "+40"},
            {"RU", "Russia", "+7"},
            {"RW", "Rwanda", "+250"},
            {"KN", "Saint Kitts and Nevis", "+1"},
            {"LC", "Saint Lucia", "+1"},
            {"PM", "Saint Pierre and Miquelon", "+508"},
            {"VC", "Saint Vincent and the Grenadines", "+1"},
            {"WS", "Samoa", "+685"},
            {"SM", "San Marino", "+378"},
            {"ST", "São Tomé and Príncipe", "+239"},
            {"SA", "Saudi Arabia", "+966"},
            {"SN", "Senegal", "+221"},
            {"RS", "Serbia", "+381"},
            {"SC", "Seychelles", "+248"},
            {"SL", "Sierra Leone", "+232"},
            {"SG", "Singapore", "+65"},
            {"SX", "Sint Maarten", "+1"},
            {"SK", "Slovakia", "+421"},
            {"SI", "Slovenia", "+386"},
            {"SB", "Solomon Islands", "+677"},
            {"SO", "Somalia", "+252"},
            {"ZA", "South Africa", "+27"},
            {"KR", "South Korea", "+82"},
            {"SS", "South Sudan", "+211"},
            {"ES", "Spain", "+34"},
            {"LK", "Sri Lanka", "+94"},
            {"SD", "Sudan", "+249"},
            {"SR", "Suriname", "+597"},
            {"SE", "Sweden", "+46"},
            {"CH", "Switzerland", "+41"},
            {"SY", "Syria", "+963"},
            {"TW", "Taiwan", "+886"},
            {"TJ", "Tajikistan", "+992"},
            {"TZ", "Tanzania", "+255"},
            {"TH", "Thailand", "+66"},
            {"TG", "Togo", "+228"},
            {"TK", "Tokelau", "+690"},
            {"TO", "Tonga", "+676"},
            {"TT", "Trinidad and Tobago", "+1"},
            {"TN", "Tunisia", "+216"},
            {"TR", "Turkey", "+90"},
            {"TM", "Turkmenistan", "+993"},
            {"TC", "Turks and Caicos Islands", "+1"},
            {"TV", "Tuvalu", "+688"},
            {"VI", "U.S. Virgin Islands", "+1"},
            {"UG", "Uganda", "+256"},
            {"UA", "Ukraine", "+380"},
            {"AE", "United Arab Emirates", "+971"},
            {"GB", "United Kingdom", "+44"},
            {"US", "United States", "+1"},
            {"UY", "Uruguay", "+598"},
            {"UZ", "Uzbekistan", "+998"},
            {"VU", "Vanuatu", "+678"},
            {"VA", "Vatican City", "+39"},
            {"VE", "Venezuela", "+58"},
            {"VN", "Vietnam", "+84"},
            {"WF", "Wallis and Futuna", "+681"},
            {"YE", "Yemen", "+967"},
            {"ZM", "Zambia", "+260"},
            {"ZW", "Zimbabwe", "+263"},
    };

    /**
     * Set through setListener and kept only in this field, not in the arguments bundle. While it
     * is null, taps on the list are ignored.
     */
    private CountryPickerListener listener;

    /**
     * The title goes into the arguments rather than a field, so it survives when the fragment is
     * recreated from its saved arguments.
     */
    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    /**
     * May be called before or after the picker is shown, because onItemClick reads the field at
     * the moment of the tap.
     */
    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Tries three sources in order, each through findCountry, and stops at the first one that
     * names a country in the table. The result is a new Country object on every call.
     */
    public Country getDefaultCountry(Context context) {
        // getSystemService can return null where no telephony service exists, which is why the SIM
        // step is guarded.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Country country = null;
        if (telephonyManager != null) {
            // getSimCountryIso gives a lowercase code such as "id", or an empty string when there
            // is no SIM; empty falls through to the locale.
            country = findCountry(telephonyManager.getSimCountryIso());
        }
        if (country == null) {
            // The locale's country is uppercase, e.g. "ID" for an Indonesian locale. It is empty
            // for a language-only locale such as plain English, which again falls through.
            country = findCountry(Locale.getDefault().getCountry());
        }
        if (country == null) {
            // Reached when neither the SIM nor the locale names a listed country, for example a
            // SIM code absent from the table.
            country = findCountry(FALLBACK_COUNTRY);
        }
        return country;
    }

    /**
     * Scans the table linearly by ISO code, ignoring case so both the SIM's lowercase and the
     * locale's uppercase codes match; e.g. "id" hits {"ID", "Indonesia", "+62"}. Dial codes shared
     * by several rows, such as +1 or +7, play no part, since the match is on the code alone.
     * Returns null for a null, empty or unlisted code.
     */
    private static Country findCountry(String isoCode) {
        if (TextUtils.isEmpty(isoCode)) {
            return null;
        }
        for (String[] row : COUNTRIES) {
            if (row[0].equalsIgnoreCase(isoCode)) {
                // The object carries the table's uppercase code, not the caller's spelling of it.
                return new Country(row[0], row[1], row[2]);
            }
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // title is only set in dialog mode.
        if (getArguments() != null && getDialog() != null) {
            getDialog().setTitle(getArguments().getString(ARG_TITLE));
        }

        // Rebuilt on every view creation. It is final so the click listener can index it, and it
        // keeps the table's order.
        final List<Country> countries = new ArrayList<>();
        for (String[] row : COUNTRIES) {
            countries.add(new Country(row[0], row[1], row[2]));
        }

        // The list is built in code with the activity as its context; the inflater and container
        // are not used.
        ListView listView = new ListView(getActivity());
        // ArrayAdapter labels each row with Country.toString(), e.g. "Afghanistan (+93)" at
        // position 0.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, countries));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the very list the adapter shows, since that list is neither
                // filtered nor sorted.
                Country country = countries.get(position);
                if (listener != null) {
                    // The flag argument is always 0 here, and the tap does not close the picker
                    // itself.
                    listener.onCountrySelected(country.getName(), country.getCode(), country.getDialCode(), 0);
                }
            }
        });
        // The list is the fragment's entire view, with no wrapping layout around it.
        return listView;
    }
}
