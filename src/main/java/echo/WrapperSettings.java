package echo;

public interface WrapperSettings {
    Boolean isJailbroken();
    void selectState(String stateName);
    String getWrapperName();
    Boolean isSideloaded();
    String getModelName();
    void requestAppRating();
    void hideSplashScreen();
    void showSplash();


    void setLanguage(String languageCode);

    String getApplicationName();
}
