package sk.drareto.globalfinance.classes;

public final class Consts {

    /** what tag do we use for logging */
    public static final String APP_TAG = "GF";

    public static final String ESTIMATE_APP_NAME ="sk.sotec.winnersreality";

    /** server root; the system property sk.drareto.globalfinance.url overrides this default */
    public static final String URL = System.getProperty("sk.drareto.globalfinance.url", "https://app.portal.example/");
    /**
     * URL must keep its trailing slash so the appended paths join into one valid address.
     */
    public static final String API_URL = URL + "api/gfinance/v1/";
    public static final String HOTLINE_NUMBER = "+421 900 000 000";

    /** shared preferences file */
    public static final String SHARED_PREFERENCES = "sk.drareto.globalfinance_preferences";


    /**
     * Built on URL, so changing the host moves this address too.
     */
    public static final String PRIVACY_FORM_URL  = URL + "policy/form_popup_gf";

    public static final String DEFAULT_FORM_URL = "https://forms.insurer.example/formularint/ostatne/";


    /**
     * Same value as URL, kept under the old name.
     */
    @Deprecated
    public static final String IMAGE_URL = URL;

    /** SD card folder */
    public static final String SD_CARD_FOLDER_NAME = "globalFinance";

}
