/*
 * Declares what a host wrapper exposes: device checks, state and language selection, UI requests
 * and name queries.
 */
package echo;

public interface WrapperSettings {
    Boolean isJailbroken();
    void selectState(String stateName);
    String getWrapperName();
    Boolean isSideloaded();
    String getModelName();
    void requestAppRating();
    void hideSplashScreen();
    void showStatePicker();


    void setLanguage(String languageCode);

    String getApplicationName();
}
